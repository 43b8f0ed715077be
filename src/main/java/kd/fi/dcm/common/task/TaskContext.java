/*
 * Context of one scheduled collection job: the scheduler's request context, custom parameters and
 * task id, the values DcmTaskFactory reads from the parameters (type, batch size, start date), and
 * what the services load for the run (source entity, record and action strategies).
 */
package kd.fi.dcm.common.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Setters store references as given and getters return them, with no checks or copies.
 */
public class TaskContext {

    /**
     * 默认批次处理条数，自定义参数selectNum为0或未配置时使用
     */
    public static final int DEFAULT_SELECT_NUM = 1000;

    /**
     * This is the scheduler's request context for the run, as the caller sets it.
     */
    private RequestContext requestContext;
    /**
     * 调度自定义参数
     */
    private Map<String, Object> map;
    private String taskId;
    /**
     * 任务类型，对应自定义参数type
     */
    private String taskType;
    /**
     * 批次处理条数
     */
    private int selectNum = DEFAULT_SELECT_NUM;
    /**
     * 起始日期，只处理此日期及之后创建的源单
     */
    private Date startDate;
    /**
     * 源单实体编码
     */
    private String srcBillEntity;
    /**
     * 档案抽取策略
     */
    private DynamicObject[] recordStrategys;
    /**
     * 催收策略
     */
    private DynamicObject[] actionStrategys;

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    /**
     * The map is kept by reference, so later changes to the caller's map show here.
     */
    public void setMap(Map<String, Object> map) {
        this.map = map;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public int getSelectNum() {
        return selectNum;
    }

    /**
     * The value is stored as given: zero or a negative number is not replaced here, so the default
     * holds only while the setter is never called.
     */
    public void setSelectNum(int selectNum) {
        this.selectNum = selectNum;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getSrcBillEntity() {
        return srcBillEntity;
    }

    /**
     * getSrcBillEntity sets an empty string, not null, when there is no strategy or no bill type.
     */
    public void setSrcBillEntity(String srcBillEntity) {
        this.srcBillEntity = srcBillEntity;
    }

    /**
     * This returns the array itself. It is null until a service loads the record strategies.
     */
    public DynamicObject[] getRecordStrategys() {
        return recordStrategys;
    }

    public void setRecordStrategys(DynamicObject[] recordStrategys) {
        this.recordStrategys = recordStrategys;
    }

    /**
     * This is null until getActionStrategys has run.
     */
    public DynamicObject[] getActionStrategys() {
        return actionStrategys;
    }

    public void setActionStrategys(DynamicObject[] actionStrategys) {
        this.actionStrategys = actionStrategys;
    }
}
