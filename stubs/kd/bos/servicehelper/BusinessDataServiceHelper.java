/* Plain stand-in for the host platform (not its real code): loads whole objects (copies, references resolved) from the in-memory store; the selector is ignored. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

/**
 * Every method reads the in-memory DataStore directly on each call. The methods named for a cache
 * keep no cache of their own. The sorted load compares each listed field in turn through
 * QFilter.compare, reversing that field's order for desc.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return DataStore.query(entity, filters).toArray(new DynamicObject[0]);
    }

    /** orderBy like "createtime asc, billno desc"; top <= 0 means all. */
    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = DataStore.query(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            list.sort(order);
        }
        if (top > 0 && list.size() > top) {
            list = new ArrayList<>(list.subList(0, top));
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** In the order of the ids; missing and repeated ids are skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.read(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selector, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.query(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** Keyed by the stored primary key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject obj = DataStore.read(type.getName(), pk);
                if (obj != null) {
                    map.put(obj.getPkValue(), obj);
                }
            }
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.read(entity, pk);
    }
}
