/* Plain stand-in for the host platform (not its real code): a conversion step that hands the rule's target bills (new ones with new ids) to the result. */
package kd.bos.service.botp.convert.actions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.store.DataStore;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class MergePushResultAction extends AbstractConvertAction {

    public MergePushResultAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        String headKey = context.getTargetMainType().getName();
        for (ExtendedDataEntity head : getTargetExtendedDataEntities().FindByEntityKey(headKey)) {
            DynamicObject bill = head.getDataEntity();
            if (bill.getLong("id") == 0) {
                bill.set("id", DataStore.newId());
            }
            resultManager.getTargetDataObjects().add(bill);
            resultManager.getTargetBillIds().add(bill.getPkValue());
        }
    }
}
