/*
 * Closes or reopens collection record entries (dcm_collrecord, entry "entryentity") against their
 * source bills. initializeTaskArgs loads the enabled record strategies and the source entity, takes
 * the subclass's candidate entries and groups them by strategy. matchSrcData then, strategy by
 * strategy, keys the candidates by source bill and entry, queries the source rows behind them whose
 * write-back field is true, and lets the subclass pick the entries to change. updateCollRecords
 * sets e_isclose to the close flag on the picked entries, and updateIsCloseRecordData saves the
 * records that changed.
 */
package kd.fi.dcm.business.task.standard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dcm.common.task.AbstractTaskService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;
import kd.fi.dcm.common.task.model.RecordIsCloseDO;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.StringUtils;

/**
 * Subclasses supply the candidate rows and the matching; the steps run as initializeTaskArgs,
 * matchSrcData, updateCollRecords and then updateIsCloseRecordData, because each step reads what
 * the one before it left in recordIsCloseDO. While matchSrcBill runs, recordStrategyId holds the
 * strategy whose rows are being matched.
 */
public abstract class AbstractRecordIsCloseService extends AbstractTaskService {

    /**
     * 候选档案分录行的查询字段，别名即行上的键：档案id、分录id、源单id、源单分录id、档案抽取策略id
     */
    protected static final String RECORD_SELECTOR = "id, entryentity.id entryId, entryentity.e_srcbillid srcBillId, "
            + "entryentity.e_srcentryid srcEntryId, entryentity.e_recordstrategy strategyId";

    /**
     * 关闭/反关闭的工作数据，close标识由子类在执行前设置
     */
    protected RecordIsCloseDO recordIsCloseDO = new RecordIsCloseDO();

    /**
     * 当前匹配的档案抽取策略id
     */
    protected Long recordStrategyId;

    /**
     * 构造函数
     *
     * @param taskContext 任务上下文
     * @param taskResult  任务结果集
     */
    public AbstractRecordIsCloseService(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * 获取候选的档案分录行，存入recordIsCloseDO.recordBills
     */
    public abstract void getCollRecordBills();

    /**
     * 匹配当前策略的源单行与档案分录行，选出需要更新的分录行
     */
    public abstract void matchSrcBill();

    /**
     * 初始化任务参数：启用的策略、源单实体、候选档案分录行及其按策略的分组
     */
    public void initializeTaskArgs() {
        // Strategies are loaded first because getSrcBillEntity reads the first of them and the
        // subclass query filters by them. Grouping comes last because it needs the candidates.
        getRecordStrategys(true);
        getSrcBillEntity();
        getCollRecordBills();
        groupRecordBills();
    }

    /**
     * 查询本任务策略下的档案分录行(普通行)
     *
     * @param closeState   1已关闭的分录，2未关闭的分录
     * @param allStrategys true不限策略，false只取本任务的策略
     * @return 档案分录行，键见RECORD_SELECTOR
     */
    public DynamicObjectCollection getCollRecordBills(int closeState, boolean allStrategys) {
        List<QFilter> filters = new ArrayList<>(2);
        // closeState 1 selects closed entries; any other value, not only 2, selects open ones.
        filters.add(new QFilter("entryentity.e_isclose", "=", closeState == 1));
        // With allStrategys true no strategy filter is added, so entries of every strategy are
        // read.
        if (!allStrategys) {
            List<Object> strategyIds = new ArrayList<>(8);
            for (DynamicObject recordStrategy : taskContext.getRecordStrategys()) {
                strategyIds.add(recordStrategy.getPkValue());
            }
            // 没有策略时没有候选分录
            if (strategyIds.isEmpty()) {
                // With no candidates, groupRecordBills builds an empty map and matchSrcData then
                // skips every strategy.
                return new DynamicObjectCollection();
            }
            filters.add(new QFilter("entryentity.e_recordstrategy", "in", strategyIds));
        }
        // Each row is one entry line, flat, under the aliases of RECORD_SELECTOR. A record with
        // three matching entries therefore gives three rows that share the same id.
        return QueryServiceHelper.query("dcm_collrecord", RECORD_SELECTOR, filters.toArray(new QFilter[0]));
    }

    /**
     * 候选分录行按策略分组
     */
    protected void groupRecordBills() {
        // The LinkedHashMap keeps strategies in first-seen order. A strategy with no candidates
        // gets no key, so get returns null for it and matchSrcData skips it.
        Map<Long, List<DynamicObject>> groupRecordBills = new LinkedHashMap<>(8);
        if (recordIsCloseDO.getRecordBills() != null) {
            for (DynamicObject recordBill : recordIsCloseDO.getRecordBills()) {
                groupRecordBills.computeIfAbsent(recordBill.getLong("strategyId"), k -> new ArrayList<>(16)).add(recordBill);
            }
        }
        recordIsCloseDO.setGroupRecordBills(groupRecordBills);
    }

    /**
     * 逐个策略匹配源单数据
     */
    public void matchSrcData() {
        // The loop follows the loaded strategy order, not the order of the grouping.
        for (DynamicObject recordStrategy : taskContext.getRecordStrategys()) {
            Long strategyId = (Long) recordStrategy.getPkValue();
            List<DynamicObject> recordBills = recordIsCloseDO.getGroupRecordBills().get(strategyId);
            // Spaces are stripped, so "entry . flag" becomes "entry.flag".
            String writeBackField = StringUtils.toSafeString(recordStrategy.getString("writebackfield")).replaceAll(" ", "");
            // 没有候选分录或未配置回写字段的策略不匹配
            if (CollectionUtils.isEmpty(recordBills) || StringUtils.isBlank(writeBackField)) {
                continue;
            }
            // This is set before matchSrcBill so the subclass knows which strategy the current
            // recordBillMap and srcBills belong to. Both are replaced on every pass, so
            // matchSrcBill sees the data of one strategy only.
            recordStrategyId = strategyId;
            recordIsCloseDO.setRecordBillMap(buildRecordBillMap(recordBills));
            recordIsCloseDO.setSrcBills(querySrcBills(recordBills, writeBackField));
            matchSrcBill();
        }
    }

    /**
     * 档案分录行按 源单id_源单分录id 建索引
     */
    protected Map<String, DynamicObject> buildRecordBillMap(List<DynamicObject> recordBills) {
        Map<String, DynamicObject> recordBillMap = new LinkedHashMap<>(recordBills.size());
        for (DynamicObject recordBill : recordBills) {
            // Source bill 100 with entry 200 gives the key "100_200". Two candidates with the same
            // pair keep only the later one.
            recordBillMap.put(recordBill.getString("srcBillId") + "_" + recordBill.getString("srcEntryId"), recordBill);
        }
        return recordBillMap;
    }

    /**
     * 查询档案分录行对应的、回写字段为true的源单行：id为源单id，entryId为源单分录id(表头回写时无此列)
     */
    protected DynamicObjectCollection querySrcBills(List<DynamicObject> recordBills, String writeBackField) {
        // The sets drop duplicate ids, so a bill behind many candidates appears once in the in
        // filter.
        Set<Object> srcBillIds = new LinkedHashSet<>(recordBills.size());
        Set<Object> srcEntryIds = new LinkedHashSet<>(recordBills.size());
        for (DynamicObject recordBill : recordBills) {
            srcBillIds.add(recordBill.get("srcBillId"));
            srcEntryIds.add(recordBill.get("srcEntryId"));
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("id", "in", srcBillIds));
        String selector = "id";
        // 回写字段a.b在分录a上，按分录查询
        if (writeBackField.contains(".")) {
            // For "entry.flag" the entry name is "entry": the selector adds "entry.id entryId" and
            // the entry ids filter applies. A header field such as "flag" selects and filters by
            // bill id only, so each bill gives one row.
            String srcEntryName = writeBackField.split("\\.")[0];
            selector = "id, " + srcEntryName + ".id entryId";
            filters.add(new QFilter(srcEntryName + ".id", "in", srcEntryIds));
        }
        // Only source rows whose write-back field is true come back; the subclass decides what an
        // absent row means.
        filters.add(new QFilter(writeBackField, "=", Boolean.TRUE));
        return QueryServiceHelper.query(taskContext.getSrcBillEntity(), selector, filters.toArray(new QFilter[0]));
    }

    /**
     * 选中的分录行写入关闭标识，只保留有变化的档案待保存
     */
    public void updateCollRecords() {
        // After matchSrcBill this list holds flat query rows. The method replaces it with whole
        // records, which is what updateIsCloseRecordData saves.
        List<DynamicObject> updateRows = recordIsCloseDO.getUpdateRecordBills();
        if (CollectionUtils.isEmpty(updateRows)) {
            return;
        }
        boolean close = recordIsCloseDO.isClose();
        // Query rows can't be saved, so the full records are loaded once for all rows and then
        // looked up by id.
        Map<Object, DynamicObject> records = loadRecords(updateRows);
        Map<Object, DynamicObject> changedRecords = new LinkedHashMap<>(records.size());
        for (DynamicObject row : updateRows) {
            DynamicObject record = records.get(row.get("id"));
            DynamicObject entryRow = getEntryRow(record, row.getLong("entryId"));
            // A missing record or entry, or an entry already at the target flag, is skipped, so a
            // record with nothing to change is never saved.
            if (entryRow == null || entryRow.getBoolean("e_isclose") == close) {
                continue;
            }
            entryRow.set("e_isclose", close);
            // Keying by primary key keeps each record once: closing entries 71 and 72 of record 7
            // adds record 7 a single time.
            changedRecords.put(record.getPkValue(), record);
        }
        recordIsCloseDO.setUpdateRecordBills(new ArrayList<>(changedRecords.values()));
    }

    /**
     * 加载档案分录行所属的催收档案，按主键索引
     */
    protected Map<Object, DynamicObject> loadRecords(List<DynamicObject> rows) {
        // Duplicate record ids collapse, so each record is loaded once. Ids the load doesn't
        // return are absent from the map, and get then yields null.
        Set<Object> recordIds = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            recordIds.add(row.get("id"));
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(recordIds.toArray(), EntityMetadataCache.getDataEntityType("dcm_collrecord"));
        Map<Object, DynamicObject> recordMap = new HashMap<>(records.length);
        for (DynamicObject record : records) {
            recordMap.put(record.getPkValue(), record);
        }
        return recordMap;
    }

    /**
     * 档案上指定id的分录行，没有时为null
     */
    protected DynamicObject getEntryRow(DynamicObject record, long entryId) {
        if (record == null) {
            return null;
        }
        // This is a linear scan of the record's entries by line id.
        for (DynamicObject entryRow : record.getDynamicObjectCollection("entryentity")) {
            if (entryRow.getLong("id") == entryId) {
                return entryRow;
            }
        }
        return null;
    }

    /**
     * 保存有变化的催收档案，没有时不保存
     */
    public void updateIsCloseRecordData() {
        List<DynamicObject> records = recordIsCloseDO.getUpdateRecordBills();
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        // Only records that updateCollRecords found changed reach this save.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // The log line reports how many records were saved and lists their ids.
        String msg = String.format(ResManager.loadKDString("催收档案[%s]条已更新,档案ID[%s]", "AbstractRecordIsCloseService_0", "fi-dcm-business"),
                records.size(), StringUtils.toSafeString(records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList())));
        printInfoLog(msg);
    }
}
