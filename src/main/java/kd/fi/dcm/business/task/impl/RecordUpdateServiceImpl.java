/*
 * Refreshes collection records from their source data in a fixed order: initialise the task
 * arguments, match the source data, then write the changes to the collection record repository,
 * with no early exit in between.
 */
package kd.fi.dcm.business.task.impl;

import kd.fi.dcm.business.task.standard.AbstractRecordUpdateService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;

public class RecordUpdateServiceImpl extends AbstractRecordUpdateService {

    /**
     * 构造函数
     *
     * @param taskContext 任务上下文
     * @param taskResult  任务结果集
     */
    public RecordUpdateServiceImpl(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * 执行逻辑方法
     */
    @Override
    public void execute() {
        // 初始化任务参数
        initializeTaskArgs();
        // 匹配源单数据
        matchSrcData();
        // 更新归集档案仓库
        updateCollRecords();
     }

}
