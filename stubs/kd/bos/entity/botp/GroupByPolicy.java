/* Plain stand-in for the host platform (not its real code): a rule's grouping (mode and comma separated source header fields). */
package kd.bos.entity.botp;

public class GroupByPolicy {

    private final GroupByMode groupByMode;
    private final String groupByField;

    public GroupByPolicy(GroupByMode groupByMode, String groupByField) {
        this.groupByMode = groupByMode;
        this.groupByField = groupByField == null ? "" : groupByField;
    }

    public GroupByMode getGroupByMode() {
        return groupByMode;
    }

    /** Comma separated; "" when there is none. */
    public String getGroupByField() {
        return groupByField;
    }
}
