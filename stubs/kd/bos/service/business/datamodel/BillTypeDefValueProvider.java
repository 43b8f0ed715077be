/* Plain stand-in for the host platform (not its real code): tells a data model the bill type its new bill takes. */
package kd.bos.service.business.datamodel;

import kd.bos.entity.datamodel.IDefValueProvider;

public class BillTypeDefValueProvider implements IDefValueProvider {

    private final Long billTypeId;

    public BillTypeDefValueProvider(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public Long getBillTypeId() {
        return billTypeId;
    }
}
