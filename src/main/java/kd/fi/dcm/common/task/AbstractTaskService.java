/*
 * Base of the collection job services. It holds the task context and the shared task result, loads
 * the record strategies (dcm_recordstrategy) or action strategies (dcm_actionstrategy) into the
 * context, takes the source entity from the first record strategy, and logs with a fixed prefix.
 * Logging never changes the task result.
 */
package kd.fi.dcm.common.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.dcm.common.util.StringUtils;

public abstract class AbstractTaskService {

    /**
     * One static logger serves every service subclass.
     */
    private static Log log = LogFactory.getLog(AbstractTaskService.class);

    /**
     * 任务上下文
     */
    protected TaskContext taskContext;

    /**
     * 任务结果集
     */
    protected TaskResult taskResult;

    /**
     * @param taskContext 任务上下文
     * @param taskResult  任务结果集
     */
    public AbstractTaskService(TaskContext taskContext, TaskResult taskResult) {
        // Both objects are kept by reference, so the caller sees whatever the service stores in
        // them.
        this.taskContext = taskContext;
        this.taskResult = taskResult;
    }

    /**
     * 执行逻辑方法
     */
    public abstract void execute();

    /**
     * 获取档案抽取策略
     *
     * @param onlyEnable true只取启用的策略
     */
    protected void getRecordStrategys(boolean onlyEnable) {
        // Filter and group entries load along with the header, so later steps can read them
        // without another query. The result replaces any strategies already in the context.
        String selector = "id,number,name,enable,billentity,ruleid,writebackfield,"
                + "filterentry.f_field,filterentry.f_compare,filterentry.f_value,"
                + "groupentry.e_ruleid,groupentry.e_policy,groupentry.e_fieldvalue,groupentry.e_targerfield";
        taskContext.setRecordStrategys(BusinessDataServiceHelper.load("dcm_recordstrategy", selector, getEnableFilters(onlyEnable)));
    }

    /**
     * 获取催收策略
     *
     * @param onlyEnable true只取启用的策略
     */
    protected void getActionStrategys(Boolean onlyEnable) {
        String selector = "id,number,name,enable,billentity,createorg,"
                + "filterentry.f_field,filterentry.f_compare,filterentry.f_value,"
                + "actionentry.ac_collinnerposition,actionentry.ac_collectiontpl,actionentry.ac_isautoexecute,"
                + "innerremindentry.e_innerposition,innerremindentry.e_remindmethod,innerremindentry.e_remindtpl";
        // A null onlyEnable counts as false, so every strategy is loaded.
        taskContext.setActionStrategys(BusinessDataServiceHelper.load("dcm_actionstrategy", selector, getEnableFilters(Boolean.TRUE.equals(onlyEnable))));
    }

    private QFilter[] getEnableFilters(boolean onlyEnable) {
        // 只取启用的策略时按enable=true过滤，否则取全部策略
        if (onlyEnable) {
            return new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)};
        }
        // An empty filter array returns every strategy, enabled or not.
        return new QFilter[0];
    }

    /**
     * 取第一个档案抽取策略的单据类型作为源单实体，没有时为空串
     */
    protected void getSrcBillEntity() {
        // getRecordStrategys must run first. Only the first strategy counts here, so other
        // strategies' bill types don't change the source entity.
        DynamicObject[] recordStrategys = taskContext.getRecordStrategys();
        String billEntityNumber = "";
        if (recordStrategys != null && recordStrategys.length > 0) {
            DynamicObject billEntity = recordStrategys[0].getDynamicObject("billentity");
            // The bill type's primary key, as text, is what later queries use as the entity name.
            billEntityNumber = billEntity == null ? "" : StringUtils.toSafeString(billEntity.getPkValue());
        }
        taskContext.setSrcBillEntity(billEntityNumber);
    }

    public void printErrorLog(String msg) {
        // 两个日志方法都在调用方文本前加同一个本地化前缀
        StringBuilder builder = new StringBuilder(ResManager.loadKDString("催收管理(调度任务):", "AbstractTaskService_0", "fi-dcm-business", new Object[0]));
        builder.append(msg);
        log.error(builder.toString());
    }

    public void printInfoLog(String msg) {
        StringBuilder builder = new StringBuilder(ResManager.loadKDString("催收管理(调度任务):", "AbstractTaskService_0", "fi-dcm-business", new Object[0]));
        builder.append(msg);
        log.info(builder.toString());
    }
}
