/* Plain stand-in for the host platform (not its real code): a group of source rows (all rows of its children) and its child groups. */
package kd.bos.service.botp.convert.group;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SourceRowsGroup {

    private final SourceRowsGroupKey groupKey;
    private final List<DynamicObject> sourceRows = new ArrayList<>();
    private final List<SourceRowsGroup> childGroupList = new ArrayList<>();

    public SourceRowsGroup(SourceRowsGroupKey groupKey) {
        this.groupKey = groupKey;
    }

    public SourceRowsGroupKey getGroupKey() {
        return groupKey;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public List<SourceRowsGroup> getChildGroupList() {
        return childGroupList;
    }

    /** Entry rows of a target bill are numbered from 1. */
    public int getStartEntrySeq() {
        return 1;
    }
}
