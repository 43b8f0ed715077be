/*
 * Sends customer messages for auto-executed actions and records which ones were sent. Each action
 * is matched to its source record by sourcebillid. When isautoexecute is set, the action goes
 * through sendMsgToCustomer and is marked issendmessage on success. All actions are saved together
 * at the end.
 */
package kd.fi.dcm.business.message;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dcm.common.util.DynamicObjectUtils;
import kd.fi.dcm.common.util.EmptyUtils;

public class SendMessageImpl extends AbstractSendMessage {

    @Override
    public void sendMessage() {
        if (EmptyUtils.isEmpty(getMessageDO())) {
            return;
        }
        DynamicObject[] newActions = getMessageDO().getActions();
        // Records are keyed for lookup by each action's sourcebillid below.
        Map<Object, DynamicObject> recordsMap = DynamicObjectUtils.toMap(getMessageDO().getRecords());
        for (DynamicObject newAction : newActions) {

            DynamicObject collectionMethod = newAction.getDynamicObject("collectionmethod");
            DynamicObject srcRecord = recordsMap.get(newAction.getLong("sourcebillid"));
            DynamicObject colTpl = newAction.getDynamicObject("collectiontpl");

            try {
                Boolean isAuto = newAction.getBoolean("isautoexecute");
                // Actions not marked auto are skipped, but they are still saved below.
                if (isAuto) {
                    boolean isSend = sendMsgToCustomer(collectionMethod, colTpl, newAction, srcRecord);
                    if (isSend) {
                        newAction.set("issendmessage", Boolean.TRUE);
                    }
                }
            } catch (Exception e) {
                printErrorMsg("SendMessageImpl running exception " + e.getMessage());
                // The exception is rethrown after logging. That ends the loop before the save
                // below, so marks set on earlier actions are not saved.
                throw e;
            }
        }

        if (EmptyUtils.isNotEmpty(newActions)) {
            SaveServiceHelper.save(newActions);
        }
    }
}
