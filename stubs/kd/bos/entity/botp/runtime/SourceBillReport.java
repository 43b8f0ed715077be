/* Plain stand-in for the host platform (not its real code): the report of one source bill that failed to convert (its messages). */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {

    private final Object billId;
    private boolean success = true;
    private String failMessage;
    private final List<Object> linkEntityRowReports = new ArrayList<>();
    private final List<Object> dependEntityRowReports = new ArrayList<>();

    public SourceBillReport(Object billId) {
        this.billId = billId;
    }

    public Object getBillId() {
        return billId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }

    /** Marks the bill failed; further messages are joined with "; ". */
    public void fail(String message) {
        success = false;
        failMessage = failMessage == null ? message : failMessage + "; " + message;
    }

    public List<Object> getLinkEntityRowReports() {
        return linkEntityRowReports;
    }

    public List<Object> getDependEntityRowReports() {
        return dependEntityRowReports;
    }

    /** Nothing to do: the report is kept in list form already. */
    public void copyReportToList() {
    }
}
