/* Plain stand-in for the host platform (not its real code): the state flags of a data object (only "push changed" here). */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean pushChanged;

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
