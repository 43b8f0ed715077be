/* Plain stand-in for the host platform (not its real code): how source rows are grouped into target bills. */
package kd.bos.entity.botp;

public enum GroupByMode {
    /** One target bill per source bill (rule data "none"). */
    NoGroup(0),
    /** One target bill per value set of the group-by fields (rule data "field"). */
    GroupByField(1);

    private final int value;

    GroupByMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
