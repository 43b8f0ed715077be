/* Plain stand-in for the host platform (not its real code): a scheduled job; the scheduler sets its id and calls execute; stop() sets a flag. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    protected String taskId;
    private boolean stop;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    public void stop() {
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }
}
