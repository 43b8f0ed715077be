/* Plain stand-in for the host platform (not its real code): the filter rows of a condition, a plain bean. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    /** Never null: a missing list reads as a new empty one, kept so that rows added to it stick. */
    public List<SimpleFilterRow> getFilterRow() {
        if (filterRow == null) {
            filterRow = new ArrayList<>();
        }
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
