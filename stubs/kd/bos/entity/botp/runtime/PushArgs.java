/* Plain stand-in for the host platform (not its real code): the arguments of a push (selected source rows and push options). */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs extends AbstractConvertServiceArgs {

    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private boolean hasRight;
    private final List<String> ruleIds = new ArrayList<>();
    private Long defOrgId;

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /** Rule ids to keep (empty: keep all). */
    public List<String> getRuleIds() {
        return ruleIds;
    }

    /** Default main org of new target bills; null here. */
    public Long getDefOrgId() {
        return defOrgId;
    }
}
