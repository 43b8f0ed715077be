/* Plain stand-in for the host platform (not its real code): a rule's source filter. */
package kd.bos.entity.botp;

public class FilterPolicy {

    private CRCondition condition;

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }
}
