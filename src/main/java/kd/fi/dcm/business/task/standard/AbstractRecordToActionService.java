/*
 * Drives a collection-strategy task. For each action strategy in the task context, it builds a
 * query filter and loads a batch of dcm_collrecord records. It then appends detail rows derived
 * from the strategy's entry lines and runs pushandsave to create downstream dcm_collaction bills.
 * The pushActionDO field is shared per-strategy state: initPushActionDO fills it, pushRecordEvent
 * reads it through the before/execute/after hooks, and beginCircularPolicy clears it before the
 * next strategy. initializeTaskArgs must run before beginCircularPolicy, because it loads the
 * strategies and sets the source bill entity that the logging relies on.
 */
package kd.fi.dcm.business.task.standard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dcm.business.message.AbstractMessageHandle;
import kd.fi.dcm.business.message.MessageHandleByRecordImpl;
import kd.fi.dcm.business.message.MessageHandleImpl;
import kd.fi.dcm.common.task.AbstractTaskService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;
import kd.fi.dcm.common.task.model.PreFillRowDao;
import kd.fi.dcm.common.task.model.PushActionDO;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.EmptyUtils;
import kd.fi.dcm.common.util.StrategyFilterUtils;
import kd.fi.dcm.common.util.StringUtils;

public abstract class AbstractRecordToActionService extends AbstractTaskService {

    /**
     * Holds the current strategy, its filters, the loaded records, the push flag and the ids of
     * newly created action bills. One instance is reused for every strategy and reset by clear()
     * after each one.
     */
    protected PushActionDO pushActionDO = new PushActionDO();

    public AbstractRecordToActionService(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * Strategies are loaded first. The early return on an empty list guarantees getSrcBillEntity
     * never indexes an empty strategy array.
     */
    public void initializeTaskArgs() {
        // 获取策略
        getActionStrategys(Boolean.TRUE);
        // 策略为空返回
        if(CollectionUtils.isEmpty(taskContext.getActionStrategys())){
            return;
        }
        // 获取源单
        getSrcBillEntity();
    }

    /**
     * Strategies run strictly one after another. Clearing pushActionDO after each one keeps
     * records and new action ids from one strategy out of the next strategy's messages.
     */
    public void beginCircularPolicy() {
        // 遍历策略源单收集记录
        for (DynamicObject actionStrategy : taskContext.getActionStrategys()){
            // 初始化上下文
            initPushActionDO(actionStrategy);
            // 推送下游事件
            pushRecordEvent();
            // 清空数据
            pushActionDO.clear();
        }
    }

    /**
     * 初始化上下文
     */
    private void initPushActionDO(DynamicObject actionStrategy) {
        // 记录策略
        pushActionDO.setActionStrategy(actionStrategy);
        // 追加过滤
        buildQFilter();
        // 获取记录
        getRecords();
    }

    /**
     * 单据上推下游
     */
    private void pushRecordEvent() {
        // 判断是否有需要推送的单据，如果没有跳出
        if(EmptyUtils.isEmpty(pushActionDO.getRecords())){
            // Reached when no records were loaded, or when every loaded record had already been
            // handled by this strategy. The message reports the strategy number, the source entity
            // and the filters that were used.
            String msg = String
                .format(ResManager.loadKDString("催收政策[%s]未过滤到源单[%s]数据,使用条件[%s]",
                    "RecordToActionServiceImpl_0",
                    "fi-dcm-business",
                    new Object[0]), pushActionDO.getActionStrategy().get("number"),
                    taskContext.getSrcBillEntity(),pushActionDO.getqFilters().toString());
            // 记录日志
            printErrorLog(msg);
            return;
        }
        // 推送前处理
        beforePushRecord();
        // 推送执行
        executePushRecord();
        // 推送后处理
        afterPushRecord();
        // 本批记录数达到查询上限时继续处理
        if(pushActionDO.getRecords().length == taskContext.getSelectNum() ){
            // The next pass loads the next batch: the records of this batch are left out by id.
            pushActionDO.getqFilters().add(new QFilter("id", "not in", Arrays.stream(pushActionDO.getRecords())
                    .map(DynamicObject::getPkValue).collect(Collectors.toList())));
            pushActionDO.setRecords(null);
            getRecords();
            if (EmptyUtils.isNotEmpty(pushActionDO.getRecords())) {
                pushRecordEvent();
            }
        }
    }

    /**
     * 推送前准备
     */
    public void beforePushRecord() {
        // 按收款记录发送消息
        sendMsgToManager();
        // 是否允许推送
        pushActionDO.setPush(isAllowPush());
        // Manager messages are sent before this check, so they go out even when nothing is pushed.
        // Detail rows are appended only when the strategy has entry lines.
        if (pushActionDO.isPush()){
            // 填充收款明细
            fillRecordEntry();
        }
    }

    /**
     * 执行推送
     */
    public void executePushRecord() {
        if (pushActionDO.isPush()) {
            pushRecord();
        }
    }

    /**
     * 推送后置回调
     */
    public void afterPushRecord() {
        // 推送消息给客户
        sendMsgToCustomer();
    }

    /**
     * 是否允许推送
     * @return 是否允许推送
     */
    public boolean isAllowPush() {
        // Permission to push depends only on the strategy having at least one actionentry line.
        // The records themselves are not examined.
        DynamicObject strategy = pushActionDO.getActionStrategy();
        DynamicObjectCollection collection = strategy.getDynamicObjectCollection("actionentry");
        return CollectionUtils.isNotEmpty(collection);
    }

    /**
     * 推送下游
     */
    private void pushRecord() {
        // 1. 执行下推
        Set<Long> oldActionIds = new HashSet<>(128);
        // 收集历史收款详情ID
        for (DynamicObject record : pushActionDO.getRecords()) {
            // Downstream ids already on the records are gathered before saving. Later, they
            // separate action bills created by this push from those that existed earlier.
            DynamicObjectCollection actionDetailEntry = record.getDynamicObjectCollection("actiondetailentry");
            for (DynamicObject row : actionDetailEntry) {
                oldActionIds.add(row.getLong("ac_actiontbillid"));
            }
        }
        // Exceptions from the save or push propagate out of this method. An unsuccessful result is
        // only logged, and newActionIds stays unset.
        OperationResult pushAndSaveResult = saveNewActions();

        if (pushAndSaveResult != null){
            if (!pushAndSaveResult.isSuccess()){
                printErrorLog("PushCollectionActionsHelper pushandsave record failure , msg is " + pushAndSaveResult.getMessage());
                printErrorLog("PushCollectionActionsHelper pushandsave record failure , validator is " + pushAndSaveResult.getAllErrorOrValidateInfo());
            }
            else {
                printInfoLog("PushCollectionActionsHelper pushandsave succeed ! ");

                // 查询下游收款详情
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("dcm_collrecord", Arrays
                        .stream(pushActionDO.getRecords()).map(bill -> (Long)bill.getPkValue()).toArray(Long[]::new));
                HashSet<Long> allActionIds = targetBills.getOrDefault("dcm_collaction", new HashSet<>());
                // 历史收款详情ID为空，说明全部收款详情都是新生成
                if (EmptyUtils.isEmpty(oldActionIds) && EmptyUtils.isNotEmpty(allActionIds)){
                    pushActionDO.setNewActionIds(new ArrayList<>(allActionIds));
                } else {
                    // 单据可能生成过收款详情，回写新产生的收款详情
                    pushActionDO.setNewActionIds(allActionIds.stream()
                            .filter(pk -> !oldActionIds.contains(pk))
                            .collect(Collectors.toList()));
                }
            }
        }
    }

    public void sendMsgToCustomer() {
        // Customer messages cover only the action bills identified as new in this pass. When the
        // push was skipped or failed, nothing is sent.
        if (EmptyUtils.isNotEmpty(pushActionDO.getNewActionIds())) {
            AbstractMessageHandle sendMessage = new MessageHandleImpl();
            sendMessage.sendMsg(pushActionDO.getNewActionIds(), null);
        }
    }

    private OperationResult saveNewActions() {
        // 在独立事务中保存并下推
        OperationResult pushAndSaveResult = null;
        // requiresNew runs the save and the push in their own transaction. The finally block marks
        // a rollback whenever the result is missing or unsuccessful, so the saved records,
        // including their appended detail rows, are undone along with the failed push.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 保存
                SaveServiceHelper.save(pushActionDO.getRecords());
                printErrorLog("PushCollectionActionsHelper save record succeed !");
                // 下推并保存
                pushAndSaveResult = OperationServiceHelper.executeOperate("pushandsave",
                        "dcm_collrecord",
                        pushActionDO.getRecords(),
                        OperateOption.create());
            } catch (Exception e) {
                printErrorLog("PushCollectionActionsHelper pushandsave failure ! Error : " + e.getMessage());
                txHandle.markRollback();
                // After rethrowing, the finally block still runs, and the rollback is marked again
                // because the result is still null.
                throw e;
            } finally {
                if (pushAndSaveResult == null || !pushAndSaveResult.isSuccess()) {
                    printErrorLog(
                            "PushCollectionActionsHelper pushandsave failure ! Need to rollback actionDetailEntry");
                    txHandle.markRollback();
                }
            }
        }
        return pushAndSaveResult;
    }

    /**
     * 收款记录填充收款明细
     */
    public void fillRecordEntry(){
        // 收款策略
        DynamicObject strategy = pushActionDO.getActionStrategy();
        // 收款策略明细
        DynamicObjectCollection collection = strategy.getDynamicObjectCollection("actionentry");
        // 保存收款明细行，用于循环收款记录
        Map<Long, PreFillRowDao> actionMap = buildRowMap(collection);
        // 循环所有记录
        for (DynamicObject record : pushActionDO.getRecords()){
            // 收款明细类型
            DynamicObjectType recordType = record.getDataEntityType();
            // The row type comes from the record's own actiondetailentry property, so new rows
            // match the schema of the loaded record.
            DynamicObjectType itemType = ((EntryProp)recordType.getProperty("actiondetailentry")).getDynamicCollectionItemPropertyType();
            // 循环过程中收款记录上存在手工数据需要处理分录序号
            int seq = getLargeSeq(record);
            // 循环收款策略填充到收款记录
            for(Map.Entry<Long, PreFillRowDao> action: actionMap.entrySet()) {
                Long rowId = action.getKey();
                PreFillRowDao rowDao = action.getValue();
                // 内部处理人生成多行
                List<DynamicObject> inners = rowDao.getInner();
                // One detail row is created per inner user. An entry line whose position matched
                // no users adds no rows for that line.
                for (DynamicObject inner : inners) {
                    // 填充收款明细
                    DynamicObject row = new DynamicObject(itemType);
                    // Numbering continues after the highest existing seq. For example, existing
                    // rows with seq 1 and 3 make the new rows 4, 5 and so on, and an empty entry
                    // starts at 1.
                    row.set("seq", ++seq);
                    row.set("ac_strategyid", strategy);
                    row.set("ac_strategyentryid", rowId);
                    row.set("ac_inneruser", inner);
                    row.set("ac_innerposition", rowDao.getPositionId());
                    row.set("ac_collectiontpl", rowDao.getCollTpl());
                    row.set("ac_isautoexecute", rowDao.getAutoColl());
                    record.getDynamicObjectCollection("actiondetailentry").add(row);
                }
            }
        }
    }

    /**
     * 收款客户岗位
     */
    protected Map<Long, PreFillRowDao> buildRowMap(DynamicObjectCollection collection) {
        // 查询所有收款客户岗位用户
        DynamicObject strategy = pushActionDO.getActionStrategy();
        // Users are loaded for all entry positions in a single query, limited to the strategy's
        // creating org. Users of another org with the same position are therefore never assigned.
        Long orgId = strategy.getLong("createorg.id");
        Set<Long> positionIds = collection.stream().map(t-> t.getLong("ac_collinnerposition.id")).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[]{new QFilter("position.id", "in", positionIds).and("createorg.id", "=", orgId)};
        Map<Object, DynamicObject> collUsers = BusinessDataServiceHelper.loadFromCache("dcm_colluser", "position,createorg,specperson",
            filters);
        // 保存收款分录
        Map<Long, PreFillRowDao> actionMap = new HashMap<>(8);
        // 循环填充分录
        for (int i = 0; i < collection.size(); i++) {
            PreFillRowDao rowDao = new PreFillRowDao();
            // 内部处理人
            List<DynamicObject> userList = new ArrayList<>(10);
            DynamicObject innerPosition = collection.get(i).getDynamicObject("ac_collinnerposition");
            // 收款单模板
            DynamicObject tpl = collection.get(i).getDynamicObject("ac_collectiontpl");
            // 策略明细行id
            Long rowId = collection.get(i).getLong("id");
            for (DynamicObject user : collUsers.values()) {
                Long positionId = user.getDynamicObject("position").getLong("id");
                // 匹配到内部处理人
                if (innerPosition.getLong("id") == positionId) {
                    userList.add(user.getDynamicObject("specperson"));
                }
            }
            // 存在多个内部处理人
            if (userList.size() > 1) {
                // The line's own ac_isautoexecute setting applies only when more than one user
                // matches. With zero or one match, auto-execute is forced to true.
                rowDao.setAutoColl(collection.get(i).getBoolean("ac_isautoexecute"));
            } else {
                rowDao.setAutoColl(Boolean.TRUE);
            }
            // 填充收款分录
            rowDao.setCollTpl(tpl);
            // The map is keyed by strategy entry row id and is a HashMap. Its iteration order in
            // fillRecordEntry, and so the seq order of new rows, need not follow the entry line
            // order.
            rowDao.setInner(userList);
            rowDao.setPositionId(innerPosition.getLong("id"));
            // 行号为key
            actionMap.put(rowId, rowDao);
        }
        return actionMap;
    }

    /***
     * 获取收款记录上最大的seq序号
     */
    private int getLargeSeq(DynamicObject bill) {
        // Starts at 0, so a record with no detail rows yields 0 and the first appended row
        // receives seq 1.
        int seq = 0;
        DynamicObjectCollection actionDetailEntry = bill.getDynamicObjectCollection("actiondetailentry");
        for (DynamicObject row : actionDetailEntry) {
            seq = Math.max(seq, row.getInt("seq"));
        }
        return seq;
    }


    /**
     * 按收款记录发送消息
     */
    public void sendMsgToManager() {
        AbstractMessageHandle sendMessage = new MessageHandleByRecordImpl();
        // Messages carry all record ids of the batch together with the strategy id. An empty batch
        // sends nothing, although the handler object is still created.
        if (CollectionUtils.isNotEmpty(pushActionDO.getRecords())) {
            DynamicObject[] records = pushActionDO.getRecords();
            // 收款记录
            List<Long> recordIds = Arrays.stream(records).map(t -> t.getLong("id")).collect(Collectors.toList());
            sendMessage.sendMsg(recordIds, pushActionDO.getActionStrategy().getLong("id"));
        }
    }

    /**
     * 获取记录
     */
    protected void getRecords() {
        // Records are loaded oldest first by createtime, capped at getSelectNum, using only the
        // fields listed in getRecordSelector.
        DynamicObject[] records = BusinessDataServiceHelper.load(
            "dcm_collrecord",
            String.join(",", getRecordSelector()),
            pushActionDO.getqFilters().toArray(new QFilter[0]),
            "createtime asc",
            taskContext.getSelectNum());
        // 排除最新收款明细已使用当前策略的记录
        List<DynamicObject> recordList = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            // 获取收款明细最新一条数据的策略id，当前收款策略不为最新同步过的，则可以处理
            DynamicObject latestStrategy = getLatestStrategy(record.getDynamicObjectCollection("actiondetailentry"));
            DynamicObject strategy = pushActionDO.getActionStrategy();
            // A record is skipped when its newest detail row already belongs to this strategy. For
            // example, with current strategy 7, a latest row of strategy 7 is skipped and a latest
            // row of strategy 5 is kept. Records with no rows, or whose latest row has no
            // strategy, are kept.
            if(latestStrategy == null || strategy.getLong("id") != latestStrategy.getLong("id")){
                recordList.add(record);
            }
        }
        // The records field is assigned only when at least one record survives the exclusion.
        if(EmptyUtils.isNotEmpty(recordList)){
            pushActionDO.setRecords(recordList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取收款记录下，收款详情的最新一条策略
     */
    private DynamicObject getLatestStrategy(DynamicObjectCollection entry) {
        if(EmptyUtils.isEmpty(entry)){
            return null;
        }
        DynamicObject latestRow = null;
        for (DynamicObject row : entry) {
            // Picks the row with the latest ac_actioncreatedate. A dated row replaces an undated
            // one, undated rows never replace a dated one, and on equal dates the earlier row in
            // the entry wins.
            if(latestRow ==null || ( row.getDate("ac_actioncreatedate") != null
                    && (latestRow.getDate("ac_actioncreatedate") == null
                    || row.getDate("ac_actioncreatedate").compareTo(latestRow.getDate("ac_actioncreatedate")) > 0 ))){
                latestRow = row;
            }
        }
        return latestRow != null ? latestRow.getDynamicObject("ac_strategyid") : null;
    }

    /**
     * 构建过滤条件
     */
    protected void buildQFilter() {
        // 构建过滤条件
        if(pushActionDO.getActionStrategy().getDynamicObject("billentity") == null || StringUtils.isBlank(
            StringUtils.toSafeString(pushActionDO.getActionStrategy().getDynamicObject("billentity").getPkValue()))) {
            // Without a bill entity on the strategy, no filters are set for this strategy.
            return;
        }
        List<QFilter> buildFilters =
                StrategyFilterUtils.buildStrategyFilters(pushActionDO.getActionStrategy());
        // 单据状态=C
        buildFilters.add(new QFilter("billstatus", "=", "C"));
        // 收款状态=A
        buildFilters.add(new QFilter("collectiostatus", "=", "A"));
        pushActionDO.setqFilters(buildFilters);
    }

    @Override
    protected void getSrcBillEntity() {
        // Only the first strategy's bill entity is used for the whole task context. A missing or
        // blank entity throws KDBizException and stops initialization.
        DynamicObject firstStrategy = taskContext.getActionStrategys()[0];
        DynamicObject billEntity = firstStrategy.getDynamicObject("billentity");
        String billEntityNumber =
            billEntity == null ? "" : StringUtils.toSafeString(billEntity.getPkValue());
        if(StringUtils.isBlank(billEntityNumber)){
            String msg = ResManager.loadKDString("催收政策[%s]未配置[单据类型],请检查配置",
                "RecordToActionServiceImpl_1",
                "fi-dcm-business",
                firstStrategy.get("number"));
            throw new KDBizException(msg);
        }
        taskContext.setSrcBillEntity(billEntityNumber);
    }

    public PushActionDO getPushActionDO() {
        return pushActionDO;
    }

    public List<String> getRecordSelector() {
        // Fields missing from this list are not loaded on the records. getRecords and
        // fillRecordEntry depend on actiondetailentry.seq, ac_actioncreatedate, ac_strategyid and
        // ac_actiontbillid, so those entries must remain.
        List<String> selector = new ArrayList<>(24);
        selector.add("customergroup");
        selector.add("billstatus");
        selector.add("overdueamt");
        selector.add("currency");
        selector.add("billno");
        selector.add("earlistdate");
        selector.add("lastestdate");
        selector.add("overdueday");
        selector.add("actiondetailentry.ac_actionbillno");
        selector.add("actiondetailentry.ac_collectiondate");
        selector.add("actiondetailentry.ac_collectionmethod");
        selector.add("actiondetailentry.ac_collectionbackamt");
        selector.add("actiondetailentry.ac_currency");
        selector.add("actiondetailentry.ac_innerposition");
        selector.add("actiondetailentry.ac_inneruser");
        selector.add("actiondetailentry.ac_guestposition");
        selector.add("actiondetailentry.ac_guestuser");
        selector.add("actiondetailentry.ac_directions");
        selector.add("actiondetailentry.ac_actiontbillid");
        selector.add("actiondetailentry.ac_actioncreatedate");
        selector.add("actiondetailentry.ac_strategyid");
        selector.add("actiondetailentry.ac_ispush");
        selector.add("actiondetailentry.ac_strategyentryid");
        selector.add("actiondetailentry.ac_overdueamt");
        selector.add("actiondetailentry.seq");
        selector.add("actiondetailentry.ac_collectiontpl");
        selector.add("ac_isautoexecute");
        return selector;
    }
}
