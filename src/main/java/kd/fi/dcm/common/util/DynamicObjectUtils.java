/*
 * Bills keyed by their primary key, in array order.
 */
package kd.fi.dcm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    public static Map<Object, DynamicObject> toMap(DynamicObject[] objs) {
        // LinkedHashMap keeps array order, and its capacity is taken from the array length.
        Map<Object, DynamicObject> map = new LinkedHashMap<>(objs == null ? 0 : objs.length);
        if (objs != null) {
            for (DynamicObject obj : objs) {
                // If a primary key repeats, the entry keeps its first position but holds the last
                // object.
                map.put(obj.getPkValue(), obj);
            }
        }
        // A null array gives an empty map, never null.
        return map;
    }
}
