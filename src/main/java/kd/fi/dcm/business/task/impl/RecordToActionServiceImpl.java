/*
 * Runs the action strategies of a task. The inherited initialisation fills the task context, then
 * the configured action strategies are executed in a loop. Nothing further happens when no action
 * strategy is configured.
 */
package kd.fi.dcm.business.task.impl;

import kd.fi.dcm.business.task.standard.AbstractRecordToActionService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;
import kd.fi.dcm.common.util.EmptyUtils;

public class RecordToActionServiceImpl extends AbstractRecordToActionService {

    /**
     * 构造函数
     *
     * @param taskContext 任务上下文
     * @param taskResult  任务结果集
     */
    public RecordToActionServiceImpl(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    public void execute() {
        // 初始化任务参数
        initializeTaskArgs();
        if (EmptyUtils.isEmpty(taskContext.getActionStrategys())) {
            return;
        }
        // 开始循环执行策略
        beginCircularPolicy();
    }
   
}
