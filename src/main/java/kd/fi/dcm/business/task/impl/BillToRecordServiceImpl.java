/*
 * Concrete task that runs the inherited bill-to-record flow: it first loads strategies and
 * filters, then pushes the matching source bill entries into collection records for each strategy.
 */
package kd.fi.dcm.business.task.impl;

import kd.fi.dcm.business.task.standard.AbstractBillToRecordService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;

public class BillToRecordServiceImpl extends AbstractBillToRecordService {

    /**
     * @param taskContext 任务上下文
     * @param taskResult  任务结果集
     */
    public BillToRecordServiceImpl(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    public void execute() {
        // 初始化任务参数
        initializeTaskArgs();
        // 分录档案批量下推
        batchPushRecords();
    }

}
