/* Plain stand-in for the host platform (not its real code): works out the allowed target bill types; here every given target bill type, in order. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BillTypeMapParser {

    private final List<Long> outBillTypeIds = new ArrayList<>();
    private final List<Long> outCannotPushBillTypeIds = new ArrayList<>();

    public void tryGetTargetBillTypeIds(BillTypeMapPolicy policy, Long srcBillTypeId, DynamicObject[] billTypeObjs) {
        outBillTypeIds.clear();
        outCannotPushBillTypeIds.clear();
        for (DynamicObject billType : billTypeObjs) {
            outBillTypeIds.add(billType.getLong("id"));
        }
    }

    public boolean isCannotPushAnyOne() {
        return false;
    }

    public List<Long> getOutBillTypeIds() {
        return outBillTypeIds;
    }

    public List<Long> getOutCannotPushBillTypeIds() {
        return outCannotPushBillTypeIds;
    }
}
