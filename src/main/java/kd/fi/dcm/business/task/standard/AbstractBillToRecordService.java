/*
 * Pushes source bill entries into collection records (dcm_collrecord), once for each record
 * strategy. initializeTaskArgs must run first. It loads the strategies and the source entity, then
 * builds a filter list for each strategy id from the strategy's conversion rule, its bill filters,
 * the task start date and its write-back field. batchPushRecords then queries the source rows for
 * each strategy, converts them through ConvertEngine using the strategy's rule, and saves the
 * resulting records in a new transaction. All working state lives in the shared pushRecordDO,
 * which each strategy pass overwrites.
 */
package kd.fi.dcm.business.task.standard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.dcm.business.botp.convert.ConvertEngine;
import kd.fi.dcm.common.task.AbstractTaskService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;
import kd.fi.dcm.common.task.model.PushRecordDO;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.ConditionUtils;
import kd.fi.dcm.common.util.EmptyUtils;
import kd.fi.dcm.common.util.StrategyFilterUtils;
import kd.fi.dcm.common.util.StringUtils;

public abstract class AbstractBillToRecordService extends AbstractTaskService {
    /**
     * Working state shared by every strategy pass: the rule filter cache and the merge fields
     * accumulate, while the current strategy, source rows and targets are replaced on each pass.
     */
    protected PushRecordDO pushRecordDO =new PushRecordDO();


    /**
     * @param taskContext 任务上下文
     * @param taskResult  任务结果集
     */
    public AbstractBillToRecordService(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    public void initializeTaskArgs() {
        // The true argument is passed through to the inherited strategy loader. Strategies and the
        // source entity must be in the context before any filters are built.
        getRecordStrategys(true);
        getSrcBillEntity();
        initRecordStrategy();
    }

    protected void initRecordStrategy() {
        // Without a source entity there is nothing to query, so no filter lists are built.
        if (StringUtils.isBlank(taskContext.getSrcBillEntity())) {
            return;
        }
        // 缓存策略过滤条件项
        Map<Long, List<QFilter>> strategyFilterMap = pushRecordDO.getStrategyFilterMap();
        for (DynamicObject recordStrategy : taskContext.getRecordStrategys()) {
            List<QFilter> filters = new ArrayList<>(10);
            // 策略规则筛选
            DynamicObject botpRule = recordStrategy.getDynamicObject("ruleid");
            // The rule filter goes first in the list, followed by the strategy's own filters. A
            // missing rule, or one without a number, adds nothing.
            QFilter ruleFilterPolicy = getRuleFilter(botpRule);
            if (EmptyUtils.isNotEmpty(ruleFilterPolicy)) {
                filters.add(ruleFilterPolicy);
            }
            List<QFilter> buildFilters = buildQFilter(recordStrategy);
            if (EmptyUtils.isNotEmpty(buildFilters)) {
                filters.addAll(buildFilters);
            }
            // Keyed by the strategy's primary key as a Long, the same key getSrcBills uses for the
            // lookup.
            strategyFilterMap.put((Long)recordStrategy.getPkValue(), filters);
        }
    }

    public void batchPushRecords() {
        if (EmptyUtils.isEmpty(taskContext.getRecordStrategys())) {
            return;
        }
        // Each iteration overwrites the current strategy and its source rows in pushRecordDO, so
        // the steps below only ever work on this strategy.
        for (DynamicObject recordStrategy : taskContext.getRecordStrategys()) {
            pushRecordDO.setRecordStrategy(recordStrategy);
            getSrcBills();
            // A strategy whose query returns no rows is skipped without changing the task result.
            if (!CollectionUtils.isEmpty(pushRecordDO.getSrcEntryBills())) {
                batchPushSrcBills();
            }
        }
    }

    protected void batchPushSrcBills() {
        batchPush();
        // An empty target list marks the whole task as not fully successful. That happens when the
        // push fails, when nothing is converted or when no records load. A save that only reports
        // failure leaves the target list set, so it does not change this flag.
        if (CollectionUtils.isEmpty(pushRecordDO.getTargetBills())) {
            taskResult.setAllSuccess(false);
        }
    }

    protected void batchPush() {
        // Cleared first so that targets left over from the previous strategy are never taken as
        // this push's output.
        pushRecordDO.setTargetBills(null);
        ConvertOperationResult result = push();
        if (result == null) {
            return;
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("dcm_collrecord");
        // Targets are loaded with the collection record metadata so that they can be saved as that
        // entity.
        List<DynamicObject> targetBills = result.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if (CollectionUtils.isEmpty(targetBills)) {
            return;
        }
        pushRecordDO.setTargetBills(targetBills);
        saveRecords();
    }

    protected ConvertOperationResult push() {
        List<ListSelectedRow> selectedRows = new ArrayList<>(1);
        DynamicObjectCollection bills = pushRecordDO.getSrcEntryBills();
        for (DynamicObject bill : bills) {
            // Each source row becomes one selected row. When the write-back field lives on an
            // entry, the row also names that entry and its id: for an entry named a, the id is
            // read from column a.id.
            ListSelectedRow row = new ListSelectedRow(bill.getLong("id"));
            String srcEntryName = pushRecordDO.getSrcEntryName();
            if (EmptyUtils.isNotEmpty(srcEntryName)) {
                row.setEntryEntityKey(srcEntryName);
                row.setEntryPrimaryKeyValue(bill.getLong(srcEntryName + ".id"));
            }
            selectedRows.add(row);
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(taskContext.getSrcBillEntity());
        args.setTargetEntityNumber("dcm_collrecord");
        args.setHasRight(true);
        args.setSelectedRows(selectedRows);
        // 设置转换规则编码. A strategy without a rule leaves it blank, as a rule without a number
        // does, and the engine then takes the enabled rules from the source to the target.
        DynamicObject rule = pushRecordDO.getRecordStrategy().getDynamicObject("ruleid");
        args.setRuleId(rule == null ? null : rule.getString("number"));
        ConvertEngine convertEngine = new ConvertEngine();
        ConvertOperationResult result = convertEngine.push(args, pushRecordDO);
        // On failure, the top-level message and each failing bill report are joined with newlines.
        // They are logged together with the list of source bill numbers, and null is returned so
        // that batchPush stops.
        if (result.isSuccess()) {
            return result;
        } else {
            StringBuilder errMessage = new StringBuilder();
            errMessage.append(result.getMessage());
            for (SourceBillReport billReport : result.getBillReports()) {
                if (!billReport.isSuccess()) {
                    String billMessage = billReport.getFailMessage();
                    errMessage.append('\n').append(billMessage);
                }
            }
            String msg = String.format(ResManager.loadKDString("下推[失败],失败原因[%s],源单编号[%s]", "BillToRecordHelper_0", "fi-dcm-business"), errMessage.toString(), bills.stream().map(dynamicObject -> dynamicObject.get("billno")).collect(Collectors.toList()));
            printErrorLog(msg);
        }
        return null;
    }

    private void saveRecords() {
        // The save runs in a new transaction of its own, so it commits or rolls back apart from
        // any surrounding transaction.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                OperationResult saveRes = OperationServiceHelper.executeOperate("save", "dcm_collrecord", pushRecordDO.getTargetBills().toArray(new DynamicObject[0]), OperateOption.create());
                if (saveRes.isSuccess()) {
                    String msg = String.format(ResManager.loadKDString("档案抽取规则[%s],下推源单分录数量[%s],下推成功[%s],目标单ID[%s]", "BillToRecordHelper_1", "fi-dcm-business"), pushRecordDO.getRecordStrategy().get("number"), pushRecordDO.getSrcEntryBills().size(), saveRes.getSuccessPkIds().size(), StringUtils.toSafeString(saveRes.getSuccessPkIds()));
                    printInfoLog(msg);
                } else {
                    String msg = String.format(ResManager.loadKDString("档案抽取规则[%s],保存[%s]条催收档案失败，失败原因为[%s]", "BillToRecordHelper_2", "fi-dcm-business"), pushRecordDO.getRecordStrategy().get("number"), pushRecordDO.getTargetBills().size(), saveRes.getMessage());
                    printErrorLog(msg);
                }
            } catch (Exception ex) {
                // An exception marks this transaction for rollback and is then rethrown. A save
                // that only reports failure is logged, with no rollback.
                handle.markRollback();
                throw ex;
            }
        }
    }

    protected void getSrcBills() {
        DynamicObject recordStrategy = pushRecordDO.getRecordStrategy();
        List<QFilter> filters = pushRecordDO.getStrategyFilterMap().get(recordStrategy.getPkValue());
        // The write-back field decides both the columns queried and whether the push works on
        // entry rows or on header rows.
        String writeBackField = recordStrategy.getString("writebackfield");
        List<String> list = new ArrayList<>(3);
        list.add("id"); list.add("billno");
        // A dotted value such as a.b means entry level. Spaces are removed, the part before the
        // first dot becomes the entry name (a), and column a.id is added to the query.
        if (writeBackField.contains(".")) {
            String[] splitParts = writeBackField.replaceAll(" ", "").split("\\.");
            list.add(splitParts[0] + ".id");
            pushRecordDO.setSrcEntryName(splitParts[0]);
        } else {
            // Reset to null so that an entry name left by a previous strategy cannot carry over
            // into a header-level push.
            pushRecordDO.setSrcEntryName(null);
        }
        ORM orm = ORM.create();
        DataSet ds = orm.queryDataSet("kd.fi.dcm.business.helper.BillToRecordHelper", taskContext.getSrcBillEntity(), String.join(",", list), filters.toArray(new QFilter[0]));
        // Rows come back as plain objects, one per entry whenever an entry id column is selected.
        DynamicObjectCollection srcEntryBills = orm.toPlainDynamicObjectCollection(ds);
        if (CollectionUtils.isEmpty(srcEntryBills)) {
            String msg = String.format(ResManager.loadKDString("档案抽取规则[%s]未过滤到源单[%s]数据,使用条件[%s]", "BillToRecordHelper_3", "fi-dcm-business"), pushRecordDO.getRecordStrategy().get("number"), taskContext.getSrcBillEntity(), filters.toString());
            printErrorLog(msg);
        }
        // Stored even when empty, because batchPushRecords checks for emptiness and skips the
        // push.
        pushRecordDO.setSrcEntryBills(srcEntryBills);
    }

    private List<QFilter> buildQFilter(DynamicObject recordStrategy) {
        // A strategy without a bill entity gets no strategy filters at all, including no
        // start-date filter and no write-back filter.
        if (recordStrategy.getDynamicObject("billentity") == null || StringUtils.isBlank(StringUtils.toSafeString(recordStrategy.getDynamicObject("billentity").getPkValue()))) {
            return null;
        }
        List<QFilter> result = new ArrayList<>(3);
        List<QFilter> billFilters = StrategyFilterUtils.buildStrategyFilters(recordStrategy);
        if(EmptyUtils.isNotEmpty(billFilters)){
            result.addAll(billFilters);
        }
        // Only source rows created on or after the task start date are selected.
        if(EmptyUtils.isNotEmpty(taskContext.getStartDate())){
            result.add(new QFilter("createtime", ">=", taskContext.getStartDate()));
        }
        if (StringUtils.isNotBlank(recordStrategy.getString("writebackfield"))) {
            // Only source rows whose write-back field is false are selected.
            result.add(new QFilter(recordStrategy.getString("writebackfield"), "=", Boolean.FALSE));
        }
        return result;
    }

    private QFilter getRuleFilter(DynamicObject rule) {
        if(rule == null){
            return null;
        }
        String ruleId = rule.getString("number");
        if(StringUtils.isBlank(ruleId)){
            return null;
        }
        Map<String, QFilter> ruleQfilterMap = pushRecordDO.getRuleQfilterMap();
        // Filters are cached by rule number, so strategies that share a rule load and build it
        // only once. A cached null is returned as it is.
        if (ruleQfilterMap.containsKey(rule.getString("number"))) {
            return ruleQfilterMap.get(rule.get("number"));
        }
        ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);
        // Merge fields are collected only when the rule is loaded, not on a cache hit.
        getRuleMergeField(convertRuleElement);
        // build filter by rule
        ConditionUtils conditionUtils = new ConditionUtils();
        // The rule's filter condition, and its run condition if one exists, are turned into
        // QFilters against the rule's source entity and joined with AND. When the condition yields
        // no filter, the run-condition filter is used alone.
        CRCondition condition = convertRuleElement.getFilterPolicy().getCondition();
        String sourceEntityNumber = convertRuleElement.getSourceEntityNumber();
        QFilter qFilter = conditionUtils.buildQFilter(SerializationUtils.toJsonString(condition), sourceEntityNumber);
        if (convertRuleElement.getRunCondition() != null) {
            QFilter runQFilter = conditionUtils.buildQFilter(SerializationUtils.toJsonString(convertRuleElement.getRunCondition()), sourceEntityNumber);
            if (qFilter == null) {
                qFilter = runQFilter;
            } else {
                qFilter.and(runQFilter);
            }
        }
        ruleQfilterMap.put(ruleId, qFilter);
        pushRecordDO.setRuleQfilterMap(ruleQfilterMap);
        return qFilter;
    }

    private void getRuleMergeField(ConvertRuleElement convertRuleElement) {
        GroupByPolicy groupByPolicy = convertRuleElement.getGroupByPolicy();
        // Only rules that group by field contribute merge fields; any other group mode returns
        // here.
        if(groupByPolicy.getGroupByMode().getValue()!=GroupByMode.GroupByField.getValue()){
            return;
        }
        // The group-by field string is split on commas, so a,b adds both a and b to the merge
        // fields.
        String[] fields = groupByPolicy.getGroupByField().split(",");
        if(EmptyUtils.isNotEmpty(fields)) {
            pushRecordDO.getRuleMergeFields().addAll(Arrays.asList(fields));
        }
    }

    public PushRecordDO getPushRecordDO() {
        return pushRecordDO;
    }
}
