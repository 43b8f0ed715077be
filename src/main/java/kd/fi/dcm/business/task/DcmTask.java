/*
 * Scheduler entry for collection jobs. It wraps the request context, custom parameters and task id
 * in a TaskContext, and DcmTaskFactory picks the service from the type parameter. The job is
 * stopped when the result reports any failure or an exception is raised. Start and end are logged
 * either way.
 */
package kd.fi.dcm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.dcm.common.task.AbstractTaskService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;

public class DcmTask extends AbstractTask {
    private static Log log = LogFactory.getLog(DcmTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        log.info(String.format(ResManager.loadKDString("催收管理：调度任务开始,调度任务ID[%s],自定义参数[%s]", "DcmTask_0", "fi-dcm-business", new Object[0]), this.taskId, map));

        try{
            TaskContext taskContext = new TaskContext();
            taskContext.setRequestContext(requestContext);
            taskContext.setMap(map);
            taskContext.setTaskId(this.taskId);

            TaskResult taskResult = new TaskResult();
            AbstractTaskService taskFacade = DcmTaskFactory.getTaskService(taskContext, taskResult);
            taskFacade.execute();
            // A partial failure also stops the task, even though execute returned normally.
            if(!taskResult.isAllSuccess()){
                this.stop();
            }
        }catch (Exception e){
            // The exception is not rethrown: only its message is logged and the task is stopped,
            // and the end log still follows.
            String msg = String.format(ResManager.loadKDString("催收管理：调度任务ID[%s],异常信息[%s]", "DcmTask_1", "fi-dcm-business", new Object[0]), this.taskId, e.getMessage());
            log.error(msg);
            this.stop();
        }
        log.info(String.format(ResManager.loadKDString("催收管理：调度任务结束,调度任务ID[%s],自定义参数[%s]", "DcmTask_2", "fi-dcm-business", new Object[0]), this.taskId, map));
    }
}
