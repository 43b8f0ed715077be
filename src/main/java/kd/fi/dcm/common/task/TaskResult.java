/*
 * Result shared by a scheduled job and its service. It starts as all successful; a service sets it
 * to false when part of the work failed, and DcmTask then stops the job.
 */
package kd.fi.dcm.common.task;

public class TaskResult {

    /**
     * 是否全部成功，默认成功
     */
    private boolean allSuccess = true;

    public boolean isAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }
}
