/*
 * Prepares a push conversion for a record strategy. It adds the strategy's query filters to a
 * conversion rule's source filter, and it hands the push record to the two row-building actions
 * through their custom maps. Without that map entry, CreateLinkEntityRowsAction cannot stamp entry
 * rows, so pushActionIntercept must run before those actions execute.
 */
package kd.fi.dcm.business.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FilterPolicy;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.actions.AbstractConvertAction;
import kd.fi.dcm.common.enums.CompareTypeEnum;
import kd.fi.dcm.common.task.model.PushRecordDO;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.StrategyFilterUtils;
import kd.fi.dcm.common.util.StringUtils;

/**
 * Holds only static helpers and keeps no state.
 */
public class PushHelper {
    /**
     * 按照下推策略设置过滤查询条件
     * @param  rule             botp规则
     * @param  recordStrategy   下推策略单据
     */
    public static void setFilterPolicy(ConvertRuleElement rule, DynamicObject recordStrategy){
        // New rows are added to the list taken from the rule's current filter, so the rule's
        // existing conditions stay and the strategy's conditions are appended after them.
        List<SimpleFilterRow> srcFilterRow = rule.getFilterPolicy().getCondition().getFilterCondition().getFilterRow();
        List<QFilter> billFilters = StrategyFilterUtils.buildStrategyFilters(recordStrategy);
        // When the strategy yields no filters, the rule is left exactly as it was.
        if (CollectionUtils.isEmpty(billFilters)) {
            return;
        }

        for (QFilter billFilter : billFilters) {
            // Each QFilter becomes one row, with its value turned into a string and its operator
            // name mapped through CompareTypeEnum.
            srcFilterRow.add(buildSimpleFilterRow(StringUtils.toSafeString(billFilter.getValue()),billFilter.getProperty(),CompareTypeEnum.getValueByName(billFilter.getCP())));
        }
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.setFilterRow(srcFilterRow);
        CRCondition crCondition = new CRCondition();
        crCondition.setFilterCondition(filterCondition);
        FilterPolicy filterPolicy = new FilterPolicy();
        filterPolicy.setCondition(crCondition);
        rule.setFilterPolicy(filterPolicy);
        rule.setCacheVersion(null);
    }

    /**
     * A dotted property path keeps only its last segment, so "a.b.name" becomes "name". A field
     * without a dot is used as it is.
     */
    private static SimpleFilterRow buildSimpleFilterRow(String val, String field,String compareType){
        if(field.contains(".")){
            String[] split = field.split("\\.");
            field = split[split.length -1];
        }
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(val);
        List<FilterValue> filterValueList = new ArrayList<>(1);
        filterValueList.add(filterValue);
        return new SimpleFilterRow("",compareType,field,"", "0",filterValueList);
    }

    /**
     * Each matching action gets its own new map with "merge" set to true and the push record; any
     * other action type is left unchanged.
     */
    public static void pushActionIntercept(AbstractConvertAction action, PushRecordDO pushRecordDO) {
        // 生成目标单据的动作
        if(action instanceof  CreateTargetBillAction){
            Map<Object,Object> customMap = new HashMap<>(2);
            customMap.put("merge", true);
            customMap.put("pushRecordDO",pushRecordDO);
            ((CreateTargetBillAction) action).setCustomMap(customMap);
        }
        // 将源单据的分录数据转换生成到目标单据的分录中
        if(action instanceof   CreateLinkEntityRowsAction){
            Map<Object,Object> customMap = new HashMap<>(2);
            customMap.put("merge", true);
            customMap.put("pushRecordDO",pushRecordDO);
            ((CreateLinkEntityRowsAction) action).setCustomMap(customMap);
        }
    }
}
