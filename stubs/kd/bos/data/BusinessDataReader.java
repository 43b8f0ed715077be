/* Plain stand-in for the host platform (not its real code): reads stored objects by id; references are already objects here. */
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    /** Nothing to do: references in loaded objects are objects already. */
    public static void loadRefence(Object[] objs, DynamicObjectType dt) {
    }

    /** The stored objects with these ids (missing ones skipped). */
    public static Object[] load(Object[] pks, DynamicObjectType dt) {
        return BusinessDataServiceHelper.load(pks, dt);
    }
}
