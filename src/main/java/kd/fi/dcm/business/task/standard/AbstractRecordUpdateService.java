/*
 * Refreshes open collection record entries from their source bills. It shares the candidate query,
 * the grouping by strategy, the record loading and the saving with the close service: the
 * candidates are the open entries of the task's strategies. For each strategy its conversion rule
 * is loaded, the source bills behind the candidates are read again in full, and every field that the
 * rule maps onto the record entry ("entryentity.x") is written onto the entry when the source value
 * differs. Only the records that changed are saved.
 */
package kd.fi.dcm.business.task.standard;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMap;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.DynamicObjectUtils;
import kd.fi.dcm.common.util.StringUtils;

/**
 * Only the close-flag logic is replaced: matchSrcBill here collects whole changed records, so
 * updateCollRecords saves them directly instead of setting e_isclose.
 */
public abstract class AbstractRecordUpdateService extends AbstractRecordIsCloseService {

    /**
     * 目标字段键以此开头的为催收档案分录字段
     */
    private static final String RECORD_ENTRY_PREFIX = "entryentity.";

    /**
     * 候选分录所属的催收档案，按主键索引
     */
    private Map<Object, DynamicObject> records = new HashMap<>(16);

    /**
     * 当前策略的转换规则
     */
    private ConvertRuleElement rule;

    /**
     * 构造函数
     *
     * @param taskContext 任务上下文
     * @param taskResult  任务结果集
     */
    public AbstractRecordUpdateService(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * 获取归集仓库未关账的档案分录
     */
    @Override
    public void getCollRecordBills() {
        // State 2 selects open entries, limited to the task's own strategies.
        recordIsCloseDO.setRecordBills(getCollRecordBills(2, false));
    }

    /**
     * 逐个策略重新读取源单，匹配到档案分录
     */
    @Override
    public void matchSrcData() {
        // 没有候选分录时什么也不做
        if (CollectionUtils.isEmpty(recordIsCloseDO.getRecordBills())) {
            // This also keeps loadRecords from being called with no ids.
            return;
        }
        // Records for all candidates are loaded once before the loop. Entries of one record
        // matched under different strategies are therefore written on the same object and saved
        // once.
        records = loadRecords(recordIsCloseDO.getRecordBills());
        for (DynamicObject recordStrategy : taskContext.getRecordStrategys()) {
            Long strategyId = (Long) recordStrategy.getPkValue();
            List<DynamicObject> recordBills = recordIsCloseDO.getGroupRecordBills().get(strategyId);
            DynamicObject ruleObj = recordStrategy.getDynamicObject("ruleid");
            // Unlike the close service, a strategy here needs a conversion rule with a number
            // rather than a write-back field.
            if (CollectionUtils.isEmpty(recordBills) || ruleObj == null || StringUtils.isBlank(ruleObj.getString("number"))) {
                continue;
            }
            recordStrategyId = strategyId;
            // The rule is kept in a field because loadSrcBills, matchSrcBill and writeMappedValues
            // all read the rule of the current strategy.
            rule = ConvertMetaServiceHelper.loadRule(ruleObj.getString("number"));
            recordIsCloseDO.setRecordBillMap(buildRecordBillMap(recordBills));
            recordIsCloseDO.setSrcBills(loadSrcBills(recordBills));
            matchSrcBill();
        }
    }

    /**
     * 按规则源单加载档案分录对应的源单(引用字段为对象)
     */
    protected List<DynamicObject> loadSrcBills(List<DynamicObject> recordBills) {
        Set<Object> srcBillIds = new LinkedHashSet<>(recordBills.size());
        for (DynamicObject recordBill : recordBills) {
            srcBillIds.add(recordBill.getLong("srcBillId"));
        }
        // The source entity comes from the rule, not from the context, so strategies on different
        // bill types each load their own bills.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcBillIds.toArray(), EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber()));
        return Arrays.asList(srcBills);
    }

    /**
     * 把规则映射到档案分录的字段值写到当前策略的档案分录上，有变化的档案待保存
     */
    @Override
    public void matchSrcBill() {
        // An empty list means none of this strategy's source bills loaded.
        if (CollectionUtils.isEmpty(recordIsCloseDO.getSrcBills())) {
            return;
        }
        Map<Object, DynamicObject> srcBillMap = DynamicObjectUtils.toMap(recordIsCloseDO.getSrcBills().toArray(new DynamicObject[0]));
        String srcEntryKey = rule.getSourceEntryKey();
        List<DynamicObject> updateRecordBills = recordIsCloseDO.getUpdateRecordBills();
        for (DynamicObject recordRow : recordIsCloseDO.getRecordBillMap().values()) {
            DynamicObject srcBill = srcBillMap.get(recordRow.getLong("srcBillId"));
            // 源单已不存在的分录不更新
            if (srcBill == null) {
                continue;
            }
            DynamicObject srcEntry = null;
            // When the rule has a source entry key, the candidate must still find its source entry
            // line. With a blank key, srcEntry stays null and every value comes from the header.
            if (StringUtils.isNotBlank(srcEntryKey)) {
                srcEntry = getSrcEntryRow(srcBill, srcEntryKey, recordRow.getLong("srcEntryId"));
                if (srcEntry == null) {
                    continue;
                }
            }
            DynamicObject record = records.get(recordRow.get("id"));
            DynamicObject entryRow = getEntryRow(record, recordRow.getLong("entryId"));
            if (entryRow == null) {
                continue;
            }
            // The contains check keeps a record once even when several of its entries change or
            // several strategies touch it.
            if (writeMappedValues(srcBill, srcEntryKey, srcEntry, entryRow) && !updateRecordBills.contains(record)) {
                updateRecordBills.add(record);
            }
        }
        recordIsCloseDO.setUpdateRecordBills(updateRecordBills);
    }

    /**
     * 保存有变化的催收档案
     */
    @Override
    public void updateCollRecords() {
        // Close flags are left alone; the records collected by matchSrcBill are saved as they are.
        updateIsCloseRecordData();
    }

    private DynamicObject getSrcEntryRow(DynamicObject srcBill, String srcEntryKey, long srcEntryId) {
        // This is a linear scan of the rule's source entry by line id.
        for (DynamicObject srcEntry : srcBill.getDynamicObjectCollection(srcEntryKey)) {
            if (srcEntry.getLong("id") == srcEntryId) {
                return srcEntry;
            }
        }
        return null;
    }

    /**
     * 写入映射字段值，返回是否有变化
     */
    private boolean writeMappedValues(DynamicObject srcBill, String srcEntryKey, DynamicObject srcEntry, DynamicObject entryRow) {
        boolean changed = false;
        // Every field map is walked, even after a change, so all mapped fields are brought up to
        // date in one pass.
        for (FieldMap fieldMap : rule.getFieldMapPolicy().getFieldMaps()) {
            String sourceKey = fieldMap.getSourceFieldKey();
            String targetKey = fieldMap.getTargetFieldKey();
            // Only maps that target "entryentity." fields are used. Header targets and maps
            // without a source key are skipped.
            if (StringUtils.isBlank(sourceKey) || targetKey == null || !targetKey.startsWith(RECORD_ENTRY_PREFIX)) {
                continue;
            }
            // 源字段a.b中a为规则的源单分录时取分录行的值，否则取源单表头(可经过引用)的值
            Object value;
            // The trailing dot stops "entryx.f" from matching entry "entry". With entry "entry",
            // "entry.amount" reads "amount" from the entry line, while "org.name" reads that path
            // from the header.
            if (srcEntry != null && sourceKey.startsWith(srcEntryKey + ".")) {
                value = srcEntry.get(sourceKey.substring(srcEntryKey.length() + 1));
            } else {
                value = srcBill.get(sourceKey);
            }
            // Target "entryentity.e_amount" writes field "e_amount" on the record entry.
            String targetField = targetKey.substring(RECORD_ENTRY_PREFIX.length());
            if (!isSameValue(entryRow.get(targetField), value)) {
                entryRow.set(targetField, value);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * 基础资料按主键比较，数值按大小比较
     */
    private boolean isSameValue(Object oldValue, Object newValue) {
        // Reference values compare by primary key, so a reloaded object with the same id counts as
        // no change.
        Object a = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getPkValue() : oldValue;
        Object b = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getPkValue() : newValue;
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by value through BigDecimal: Integer 5 equals Long 5, and 10 equals
            // 10.00. Null against 0 is still a change, since Objects.equals is false for them.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }
}
