/*
 * Runs a push conversion from selected source bills to a target bill type. push validates the
 * arguments and builds one shared ConvertContext holding the source and target entity types, the
 * ordered rules and the custom options. For each rule it runs a fixed chain of convert actions,
 * giving them a fresh per-rule context and rule result manager while all actions share one
 * ConvertResultManager. The gathered report, target objects and bill ids are then copied into the
 * ConvertOperationResult. Source-bill data locks are released unless paged results are cached; in
 * that case the locked bill ids go out with the result.
 */
package kd.fi.dcm.business.botp.convert;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;
import kd.bos.service.botp.convert.actions.AbstractConvertAction;
import kd.bos.service.botp.convert.actions.BuildQueryParameterAction;
import kd.bos.service.botp.convert.actions.CompileRuleAction;
import kd.bos.service.botp.convert.actions.CreateConvertPlugAction;
import kd.bos.service.botp.convert.actions.CreateDependEntityRowsAction;
import kd.bos.service.botp.convert.actions.ExecuteBizRuleAction;
import kd.bos.service.botp.convert.actions.FillLinkInfoAction;
import kd.bos.service.botp.convert.actions.GroupSourceRowsAction;
import kd.bos.service.botp.convert.actions.InitializeAction;
import kd.bos.service.botp.convert.actions.LoadDependEntityRowsAction;
import kd.bos.service.botp.convert.actions.LoadFunctionTypesAction;
import kd.bos.service.botp.convert.actions.LoadSourceDataAction;
import kd.bos.service.botp.convert.actions.MappingDependFieldAction;
import kd.bos.service.botp.convert.actions.MappingFieldAction;
import kd.bos.service.botp.convert.actions.MergePushResultAction;
import kd.bos.service.botp.convert.actions.RunDataConditionAction;
import kd.bos.service.botp.convert.actions.RunRuleConditionAction;
import kd.bos.service.botp.convert.actions.SortSourceRowsAction;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.dcm.business.botp.convert.actions.CreateLinkEntityRowsAction;
import kd.fi.dcm.business.botp.convert.actions.CreateTargetBillAction;
import kd.fi.dcm.business.botp.convert.actions.PushHelper;
import kd.fi.dcm.common.task.BillAndRule;
import kd.fi.dcm.common.task.model.PushRecordDO;

/**
 * 转换引擎
 */
public class ConvertEngine {

    /**
     * Messages are loaded from the resource bundle once per engine instance. The ERROR_ messages
     * end a push before any rule runs; MSG_NOMATCHRULE marks bills that no rule picked up.
     */
    private String ERROR_NOSOURCE = ResManager.loadKDString("未指定源单类型", "ConvertEngine_0", "bos-mservice-operation",
            new Object[0]);
    private String ERROR_NOTARGET = ResManager.loadKDString("未指定目标单类型", "ConvertEngine_1", "bos-mservice-operation",
            new Object[0]);
    private String ERROR_NODATA = ResManager.loadKDString("未选择需要下推的数据", "ConvertEngine_2", "bos-mservice-operation",
            new Object[0]);

    private String MSG_NOMATCHRULE = ResManager.loadKDString("无匹配规则", "ConvertEngine_3", "bos-mservice-operation",
            new Object[0]);

    /**
     * Built on first need and then reused by this instance. Each action keeps the context and
     * result manager passed at construction; only its rule context and rule result manager are
     * replaced per rule.
     */
    private List<AbstractConvertAction> pushActions;

    public ConvertOperationResult push(PushArgs args, PushRecordDO pushRecordDO) {
        // The trace span closes when doPush returns or throws.
        try (TraceSpan span = Tracer.create("ConvertEngine", "push")) {
            return doPush(args, pushRecordDO);
        }
    }

    private ConvertOperationResult doPush(PushArgs args, PushRecordDO pushRecordDO) {
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        result.setTargetEntityNumber(args.getTargetEntityNumber());
        // The start time is set before validation, so an early failure carries a start time but no
        // finish time.
        result.setStartTime(new Date());
        // Checks run in this order, so a request missing both rows and source type reports only
        // the no-data message.
        if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(ERROR_NODATA);
            return result;
        }
        if (StringUtils.isBlank(args.getSourceEntityNumber())) {
            result.setSuccess(false);
            result.setMessage(ERROR_NOSOURCE);
            return result;
        }
        if (StringUtils.isBlank(args.getTargetEntityNumber())) {
            result.setSuccess(false);
            result.setMessage(ERROR_NOTARGET);
            return result;
        }
        ConvertContext context = createContext(args);
        ConvertResultManager resultManager = createResultManager();
        initPushContext(context, resultManager, args);
        try {
            // Once the shared result manager reports skip-next-rule, every remaining rule is
            // passed over. The loop keeps iterating but runs nothing.
            for (ConvertRuleElement rule : context.getRules()) {
                if (resultManager.isSkipNextRule()) {
                    continue;
                }
                SingleRuleContext ruleContext = createRuleContext(context, rule);
                SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);
                // Returns the same cached list for every rule, so the actions always run in the
                // order built in createPushActions.
                List<AbstractConvertAction> runAction = createPushActions(context, resultManager);
                for (AbstractConvertAction action : runAction) {
                    // The interceptor receives the push record for each action before that action
                    // is bound to the current rule and run.
                    PushHelper.pushActionIntercept(action,pushRecordDO);
                    action.setRuleContext(ruleContext);
                    action.setRuleResultManager(ruleResultManager);
                    action.action();
                }
            }
            // Reached only when every rule finished without a KDBizException. On that exception
            // the result gets the exception message, and no report or target data is exported.
            exportPushResult(context, resultManager, result);
        } catch (KDBizException exp) {
            result.setSuccess(false);
            result.setMessage(exp.getMessage());
        } finally {
            // Lock handling runs whether or not conversion failed, so held source-bill locks are
            // released even after an exception.
            if (result.getCachePageIds().isEmpty()) {
                StringBuilder errMsg = new StringBuilder();
                releaseDataMutex(context.getSourceMainType().getName(), resultManager.getDataMutexSrcBillIds(), errMsg);
            } else {
                // 暂存分页信息时，不释放本地锁，由结果带出持锁的源单
                result.getDataMutexSrcBillIds().addAll(resultManager.getDataMutexSrcBillIds());
            }
        }
        result.setFinishedTime(new Date());
        return result;
    }

    /**
     * 创建转换上下文
     */
    private ConvertContext createContext(AbstractConvertServiceArgs args) {
        ConvertContext context = new ConvertContext();
        context.setInputArgs(args);
        BillEntityType srcMainType = (BillEntityType) EntityMetadataCache
                .getDataEntityType(args.getSourceEntityNumber());
        BillEntityType tgtMainType = (BillEntityType) EntityMetadataCache
                .getDataEntityType(args.getTargetEntityNumber());
        context.setSourceMainType(srcMainType);
        context.setTargetMainType(tgtMainType);
        // loadRules has already filtered and sorted the rules, and the id filter below keeps that
        // order.
        List<ConvertRuleElement> rules = loadRules(context);
        // 指定了规则id列表时，只保留列表中的规则
        if (args instanceof PushArgs && !((PushArgs) args).getRuleIds().isEmpty()) {
            for (ConvertRuleElement rule : rules) {
                if (((PushArgs) args).getRuleIds().contains(rule.getId())) {
                    context.getRules().add(rule);
                }
            }
        } else {
            context.getRules().addAll(rules);
        }
        // 其他控制参数
        if (args.getCustomParams() != null) {
            for (Map.Entry<String, String> item : args.getCustomParams().entrySet()) {
                context.getOption().setVariableValue(item.getKey(), item.getValue());
            }
        }
        return context;
    }

    private void initPushContext(ConvertContext context, ConvertResultManager resultManager, PushArgs args) {
        // Registers the selected rows with the reporter, so updateConvertReport can later tell
        // which bills got a rule.
        resultManager.getReporter().initBillAndRules(args.getSelectedRows());
        context.setConvertOpType(ConvertOpType.Push);
    }

    private SingleRuleContext createRuleContext(ConvertContext context, ConvertRuleElement rule) {
        SingleRuleContext ruleContext = new SingleRuleContext();
        ruleContext.setContext(context);
        ruleContext.setRule(rule);
        return ruleContext;
    }

    private List<ConvertRuleElement> loadRules(ConvertContext context) {
        // An explicit rule id bypasses the source/target lookup and returns only that rule, with
        // no visibility check and no sorting. A disabled rule yields an empty list, so no rule
        // runs.
        if (StringUtils.isNotBlank(context.getInputArgs().getRuleId())) {
            ConvertRuleElement rule = ConvertRuleCache.loadRule(context.getInputArgs().getRuleId());
            if (!rule.isEnabled()) {
                return new ArrayList<>();
            }
            List<ConvertRuleElement> rules = new ArrayList<>();
            rules.add(rule);
            return rules;
        }
        String sourceEntityNumber = context.getInputArgs().getSourceEntityNumber();
        String targetEntityNumber = context.getInputArgs().getTargetEntityNumber();
        List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
        List<ConvertRuleElement> enableRules = new ArrayList<>();
        for (ConvertRuleElement rule : rules) {
            // On the lookup path a rule must be both enabled and visible to be used.
            if (rule.isEnabled() && rule.isVisibled()) {
                enableRules.add(rule);
            }
        }
        // 按照优先级排序
        enableRules.sort(new CRComparator());
        return enableRules;
    }

    private ConvertResultManager createResultManager() {
        return new ConvertResultManager();
    }

    private SingleRuleResultManager createRuleResultManager(ConvertResultManager resultManager) {
        SingleRuleResultManager ruleResultManager = new SingleRuleResultManager();
        ruleResultManager.setConvertResultManager(resultManager);
        return ruleResultManager;
    }

    private List<AbstractConvertAction> createPushActions(ConvertContext context, ConvertResultManager resultManager) {
        // Nineteen actions are added, and the list order is the execution order for every rule.
        if (pushActions == null) {
            pushActions = new ArrayList<AbstractConvertAction>(32);
            pushActions.add(new CreateConvertPlugAction(context, resultManager));
            pushActions.add(new LoadFunctionTypesAction(context, resultManager));
            pushActions.add(new InitializeAction(context, resultManager));
            pushActions.add(new RunRuleConditionAction(context, resultManager));
            pushActions.add(new CompileRuleAction(context, resultManager));
            pushActions.add(new BuildQueryParameterAction(context, resultManager));
            pushActions.add(new LoadSourceDataAction(context, resultManager));
            pushActions.add(new LoadDependEntityRowsAction(context, resultManager));
            pushActions.add(new RunDataConditionAction(context, resultManager));
            pushActions.add(new SortSourceRowsAction(context, resultManager));
            pushActions.add(new GroupSourceRowsAction(context, resultManager));
            pushActions.add(new CreateTargetBillAction(context, resultManager));
            pushActions.add(new CreateLinkEntityRowsAction(context, resultManager));
            pushActions.add(new CreateDependEntityRowsAction(context, resultManager));
            pushActions.add(new MappingDependFieldAction(context, resultManager));
            pushActions.add(new MappingFieldAction(context, resultManager));
            pushActions.add(new FillLinkInfoAction(context, resultManager));
            pushActions.add(new ExecuteBizRuleAction(context, resultManager));
            pushActions.add(new MergePushResultAction(context, resultManager));
        }
        return pushActions;
    }

    private void exportPushResult(ConvertContext context, ConvertResultManager resultManager,
            ConvertOperationResult operationResult) {
        // The report is updated first. The checks below may set success back to true, while any
        // message it set stays.
        updateConvertReport(resultManager.getReporter(), operationResult);
        List<DynamicObject> targetDataObjects = resultManager.getTargetDataObjects();
        if (!targetDataObjects.isEmpty()) {
            // Target objects are handed over with a loader that resolves their references through
            // BusinessDataReader against the target bill type.
            operationResult.addTargetDataObjects((objs, dt) -> BusinessDataReader.loadRefence(objs, dt),
                    context.getTargetMainType(), targetDataObjects);
            operationResult.setSuccess(true);
        }
        if (!resultManager.getTargetBillIds().isEmpty()) {
            // Copying through a HashSet drops duplicate ids before they are added to the result.
            final Set<Object> billIds = new HashSet<Object>(resultManager.getTargetBillIds());
            operationResult.getTargetBillIds().addAll(billIds);
            operationResult.setSuccess(true);
        }
        // Final check: with no target bill ids and no cached pages the push fails, even when
        // target data objects were exported. For example, objects present but no ids and no pages
        // gives success false.
        if (operationResult.getTargetBillIds().isEmpty() && operationResult.getCachePageIds().isEmpty()) {
            operationResult.setSuccess(false);
        }
    }

    private void updateConvertReport(ConvertReportManager reportManager, ConvertOperationResult operationResult) {
        boolean hasMatchRule = false;
        // The JSON round trip turns the reporter's bill-and-rule data into a separate typed
        // BillAndRule list, so the loop runs over that copy rather than the reporter's own data.
        String billAndRulesJsonStr = JSONObject.toJSONString(reportManager.getBillAndRules());
        List<BillAndRule> billAndRules = JSONObject.parseArray(billAndRulesJsonStr, BillAndRule.class);
        for (BillAndRule bill : billAndRules) {
            // A blank rule id means no rule matched the bill, so it is failed with the no-match
            // message.
            if (StringUtils.isBlank(bill.getRuleId())) {
                reportManager.failBill(bill.getBillId(), MSG_NOMATCHRULE);
            } else {
                hasMatchRule = true;
            }
        }
        // If no bill matched any rule, the whole push fails. Otherwise the first break message, if
        // any, becomes the result message.
        if (!hasMatchRule) {
            operationResult.setSuccess(false);
            operationResult.setMessage(MSG_NOMATCHRULE);
        } else if (!reportManager.getBreakMessages().isEmpty()) {
            operationResult.setSuccess(false);
            operationResult
                    .setMessage(reportManager.getBreakMessages().entrySet().iterator().next().getValue());
        }
        for (SourceBillReport billReport : reportManager.getBillReports()) {
            // Each report is converted to its list form before it is added to the result.
            billReport.copyReportToList();
            operationResult.getBillReports().add(billReport);
        }
        // Above 200 bill reports, the per-row link and depend entity reports are cleared on all of
        // them. With 200 reports every bill keeps its detail; with 201 every bill loses it.
        if (operationResult.getBillReports().size() > 200) {
            for (SourceBillReport billReport : operationResult.getBillReports()) {
                billReport.getLinkEntityRowReports().clear();
                billReport.getDependEntityRowReports().clear();
            }
        }
    }

    /**
     * 释放本地数据锁
     */
    private boolean releaseDataMutex(String srcEntityNumber, Set<String> srcBillIds, StringBuilder errMsg) {
        // With no locked bills, nothing is requested and the release counts as successful.
        if (srcBillIds.isEmpty()) {
            return true;
        }
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(10);
        for (String billId : srcBillIds) {
            // One release request is built per source bill, keyed by bill id, source entity and
            // fixed group and operation keys.
            Map<String, Object> requireParam = new HashMap<>(16);
            requireParam.put("dataObjId", billId);
            requireParam.put("groupId", "default_netctrl");
            requireParam.put("entityKey", srcEntityNumber);
            requireParam.put("operationKey", "botp_convert");
            mutexRequireList.add(requireParam);
        }
        // The DataMutex is closed after the batch release. A bill whose lock was not released, or an
        // IOException, adds a localized message to errMsg and returns false.
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
            boolean released = true;
            for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                if (!releaseItem.getValue()) {
                    errMsg.append(ResManager.loadKDString("释放数据对象互斥锁出错: ", "ConvertEngine_4", "bos-mservice-operation", new Object[0]))
                            .append(releaseItem.getKey());
                    released = false;
                }
            }
            return released;
        } catch (IOException e) {
            errMsg.append(ResManager.loadKDString("释放数据对象互斥锁出错: ", "ConvertEngine_4", "bos-mservice-operation", new Object[0]))
                    .append(e.getMessage());
            return false;
        }
    }
}
