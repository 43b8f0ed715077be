/* Plain stand-in for the host platform (not its real code): runs the operations "save" and "pushandsave" on objects. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.store.DataStore;
import kd.bos.service.operation.PushAndSaveOperation;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objs, OperateOption option) {
        if ("pushandsave".equals(operation)) {
            return PushAndSaveOperation.execute(entity, objs);
        }
        OperationResult result = new OperationResult();
        // Any operation other than save and pushandsave fails here with a message, whereas the
        // platform runs any operation the entity defines.
        if (!"save".equals(operation)) {
            result.setSuccess(false);
            result.setMessage("Unsupported operation: " + operation);
            return result;
        }
        if (objs != null) {
            for (DynamicObject obj : objs) {
                result.getSuccessPkIds().add(DataStore.save(obj));
            }
        }
        result.setSuccess(true);
        return result;
    }
}
