/*
 * Working state of the bill-to-record push. The rule filter cache, the strategy filter lists and
 * the rule merge fields build up over the run; the current strategy, its source rows, source entry
 * name and target records are replaced on each strategy pass.
 */
package kd.fi.dcm.common.task.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class PushRecordDO {

    /**
     * 当前档案抽取策略
     */
    private DynamicObject recordStrategy;

    /**
     * 当前策略查询到的源单(分录)行
     */
    private DynamicObjectCollection srcEntryBills;

    /**
     * 回写字段所在的源单分录名，表头回写时为空
     */
    private String srcEntryName;

    /**
     * 下推生成的目标催收档案
     */
    private List<DynamicObject> targetBills;

    /**
     * 策略id -> 策略过滤条件
     */
    private Map<Long, List<QFilter>> strategyFilterMap = new HashMap<>(8);

    /**
     * 规则编码 -> 规则过滤条件
     */
    private Map<String, QFilter> ruleQfilterMap = new HashMap<>(8);

    /**
     * 规则分组(合并)字段
     */
    private List<String> ruleMergeFields = new ArrayList<>(8);

    public DynamicObject getRecordStrategy() {
        return recordStrategy;
    }

    public void setRecordStrategy(DynamicObject recordStrategy) {
        this.recordStrategy = recordStrategy;
    }

    public DynamicObjectCollection getSrcEntryBills() {
        return srcEntryBills;
    }

    public void setSrcEntryBills(DynamicObjectCollection srcEntryBills) {
        this.srcEntryBills = srcEntryBills;
    }

    public String getSrcEntryName() {
        return srcEntryName;
    }

    public void setSrcEntryName(String srcEntryName) {
        this.srcEntryName = srcEntryName;
    }

    public List<DynamicObject> getTargetBills() {
        return targetBills;
    }

    public void setTargetBills(List<DynamicObject> targetBills) {
        this.targetBills = targetBills;
    }

    public Map<Long, List<QFilter>> getStrategyFilterMap() {
        return strategyFilterMap;
    }

    public Map<String, QFilter> getRuleQfilterMap() {
        return ruleQfilterMap;
    }

    public void setRuleQfilterMap(Map<String, QFilter> ruleQfilterMap) {
        this.ruleQfilterMap = ruleQfilterMap;
    }

    public List<String> getRuleMergeFields() {
        return ruleMergeFields;
    }
}
