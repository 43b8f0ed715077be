/* Plain stand-in for the host platform (not its real code): saves objects into the in-memory store (new ids for new objects and rows). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.DataStore;

public class SaveServiceHelper {

    /** Returns the saved objects (the given ones, their ids now set). */
    public static Object[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new Object[0];
        }
        for (DynamicObject obj : objs) {
            DataStore.save(obj);
        }
        return objs.clone();
    }
}
