/* Plain stand-in for the host platform (not its real code): the report of a push: which rule took each selected bill, failed bills, break messages. */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;

public class ConvertReportManager {

    /** Bill id text -> {"billId": pk, "ruleId": id of the rule that took it, absent until then}. */
    private final Map<String, Map<String, Object>> billAndRules = new LinkedHashMap<>();
    private final Map<String, SourceBillReport> billReports = new LinkedHashMap<>();
    private final Map<String, String> breakMessages = new LinkedHashMap<>();

    /** One entry per selected bill (rows of the same bill count once). */
    public void initBillAndRules(List<ListSelectedRow> selectedRows) {
        for (ListSelectedRow row : selectedRows) {
            Object billId = row.getPrimaryKeyValue();
            billAndRules.computeIfAbsent(String.valueOf(billId), k -> {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("billId", billId);
                item.put("ruleId", null);
                return item;
            });
        }
    }

    /** Maps with exactly the two properties billId and ruleId. */
    public List<Map<String, Object>> getBillAndRules() {
        return new ArrayList<>(billAndRules.values());
    }

    /** Notes that the rule took the bill (the first rule that takes it keeps it). */
    public void setBillRule(Object billId, String ruleId) {
        Map<String, Object> item = billAndRules.get(String.valueOf(billId));
        if (item != null && item.get("ruleId") == null) {
            item.put("ruleId", ruleId);
        }
    }

    public void failBill(Object billId, String message) {
        billReports.computeIfAbsent(String.valueOf(billId), k -> new SourceBillReport(billId)).fail(message);
    }

    /** Only failed bills have a report. */
    public Collection<SourceBillReport> getBillReports() {
        return billReports.values();
    }

    /** The first break message of each rule is kept, keyed by rule id. */
    public void addBreakMessage(ConvertRuleElement rule, String message) {
        breakMessages.putIfAbsent(rule.getId(), message);
    }

    public Map<String, String> getBreakMessages() {
        return breakMessages;
    }
}
