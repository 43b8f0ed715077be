/*
 * A source bill and the id of the conversion rule that took it; blank rule id when no rule did.
 * ConvertEngine fills a list of these from the convert report through fastjson.
 */
package kd.fi.dcm.common.task;

public class BillAndRule {

    private Long billId;

    private String ruleId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
