/* Plain stand-in for the host platform (not its real code): the one in-memory store of business data, loaded from and dumped to one JSON file. */
package kd.bos.orm.store;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

    private static Map<String, Object> metadata = new LinkedHashMap<>();
    private static List<Map<String, Object>> rules = new ArrayList<>();
    // entity name -> stored objects; references inside are kept as bare objects holding only the id
    private static Map<String, List<DynamicObject>> data = new LinkedHashMap<>();
    private static long maxId = 0L;

    // ---------------------------------------------------------------- load, dump

    public static synchronized void load(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        JSONObject meta = root.getJSONObject("metadata");
        metadata = meta == null ? new LinkedHashMap<>() : meta;
        rules = new ArrayList<>();
        if (root.getJSONArray("rules") != null) {
            for (Object rule : root.getJSONArray("rules")) {
                rules.add((JSONObject) rule);
            }
        }
        data = new LinkedHashMap<>();
        maxId = 0L;
        EntityMetadataCache.refresh();
        JSONObject entities = root.getJSONObject("data");
        if (entities != null) {
            for (Map.Entry<String, Object> entity : entities.entrySet()) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity.getKey());
                List<DynamicObject> list = new ArrayList<>();
                for (Object item : (List<?>) entity.getValue()) {
                    DynamicObject obj = fromJson(asMap(item), type);
                    bumpIds(obj);
                    list.add(obj);
                }
                data.put(entity.getKey(), list);
            }
        }
    }

    public static synchronized String dump() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("metadata", metadata);
        root.put("rules", rules);
        Map<String, Object> entities = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> entity : data.entrySet()) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject obj : entity.getValue()) {
                list.add(toJson(obj));
            }
            entities.put(entity.getKey(), list);
        }
        root.put("data", entities);
        return JSON.toJSONString(root, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static synchronized void clear() {
        metadata = new LinkedHashMap<>();
        rules = new ArrayList<>();
        data = new LinkedHashMap<>();
        maxId = 0L;
        EntityMetadataCache.refresh();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object item) {
        return (Map<String, Object>) item;
    }

    private static DynamicObject fromJson(Map<String, Object> json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), fromJsonValue(e.getValue(), e.getKey(), obj));
        }
        return obj;
    }

    private static Object fromJsonValue(Object v, String key, DynamicObject owner) {
        if (v instanceof Map) {
            Map<String, Object> map = asMap(v);
            if (map.containsKey("$ref")) {
                DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(String.valueOf(map.get("$ref"))));
                ref.set("id", scalar(map.get("id")));
                return ref;
            }
            return fromJson(map, new DynamicObjectType(key));
        }
        if (v instanceof List) {
            List<?> list = (List<?>) v;
            boolean rows = true;
            for (Object item : list) {
                rows &= item instanceof Map;
            }
            if (rows) {
                DynamicObjectType itemType = owner.getDataEntityType().getItemType(key);
                DynamicObjectCollection entry = new DynamicObjectCollection(itemType, owner);
                for (Object item : list) {
                    entry.add(fromJson(asMap(item), itemType));
                }
                return entry;
            }
            List<Object> values = new ArrayList<>();
            for (Object item : list) {
                values.add(fromJsonValue(item, key, owner));
            }
            return values;
        }
        return scalar(v);
    }

    private static Object scalar(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            String t = (String) v;
            try {
                if (DATE_TIME.matcher(t).matches()) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t);
                }
                if (DATE.matcher(t).matches()) {
                    return new SimpleDateFormat("yyyy-MM-dd").parse(t);
                }
            } catch (ParseException e) {
                return t;
            }
        }
        return v;
    }

    private static Map<String, Object> toJson(DynamicObject obj) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            json.put(e.getKey(), toJsonValue(e.getValue()));
        }
        return json;
    }

    private static Object toJsonValue(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (d.getDataEntityType() instanceof MainEntityType) {
                Map<String, Object> ref = new LinkedHashMap<>();
                ref.put("$ref", d.getDataEntityType().getName());
                ref.put("id", d.getPkValue());
                return ref;
            }
            return toJson(d);
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                list.add(toJsonValue(item));
            }
            return list;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    // ---------------------------------------------------------------- stored objects

    /** The live stored objects of the entity (an empty list, kept, when there are none). */
    public static synchronized List<DynamicObject> list(String entity) {
        return data.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** A blank object of the entity: id 0 and its metadata entries present and empty. */
    public static DynamicObject newObject(String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", 0L);
        Object entries = getMetadata(entity).get("entries");
        if (entries instanceof List) {
            for (Object key : (List<?>) entries) {
                obj.set(String.valueOf(key), new DynamicObjectCollection(type.getItemType(String.valueOf(key)), obj));
            }
        }
        return obj;
    }

    /**
     * Gives the object (when its id is 0 or absent) and each entry row without an id a new id, then stores a
     * deep copy in place of the stored object with the same id. Returns the id.
     */
    public static synchronized Object save(DynamicObject obj) {
        if (isBlankId(obj.getPkValue())) {
            obj.set("id", newId());
        }
        fillIds(obj);
        DynamicObject stored = toStored(obj);
        List<DynamicObject> list = list(obj.getDataEntityType().getName());
        for (int i = 0; i < list.size(); i++) {
            if (pkEquals(list.get(i).getPkValue(), stored.getPkValue())) {
                list.set(i, stored);
                return obj.getPkValue();
            }
        }
        list.add(stored);
        return obj.getPkValue();
    }

    public static synchronized long newId() {
        return ++maxId;
    }

    /** A deep copy with the same types (entries, embedded and referenced objects copied too). */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            copy.getValues().put(e.getKey(), copyValue(e.getValue(), copy));
        }
        return copy;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            for (DynamicObject row : rows) {
                copy.add(copy(row));
            }
            return copy;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** A copy of the stored object with its references resolved, or null. */
    public static synchronized DynamicObject read(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        return stored == null ? null : resolved(entity, stored);
    }

    private static DynamicObject resolved(String entity, DynamicObject stored) {
        Set<String> path = new HashSet<>();
        path.add(entity + "#" + stored.getPkValue());
        return resolved(stored, path);
    }

    /** Copies (references resolved) of the stored objects that pass all filters; an entry field passes when some row does. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : data.getOrDefault(entity, Collections.emptyList())) {
            DynamicObject bill = resolved(entity, stored);
            if (matches(bill, filters)) {
                result.add(bill);
            }
        }
        return result;
    }

    /**
     * Plain rows: one per entry row when a selected field is an entry field ("entry.id"), else one per object.
     * A row keys each value by the field text, or by the alias after a space ("entry.id entryId"); a
     * referenced object gives its id.
     */
    public static synchronized DynamicObjectCollection queryRows(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> fields = new ArrayList<>();
        String entryKey = null;
        for (String field : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            fields.add(new String[] {parts[0], parts[parts.length - 1]});
            if (entryKey == null) {
                entryKey = entryKeyOf(type, parts[0]);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject stored : data.getOrDefault(entity, Collections.emptyList())) {
            DynamicObject bill = resolved(entity, stored);
            if (entryKey == null) {
                if (matches(bill, filters)) {
                    rows.add(plainRow(rowType, fields, getter(bill, null, null)));
                }
                continue;
            }
            Object entry = bill.get(entryKey);
            if (!(entry instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject entryRow : (DynamicObjectCollection) entry) {
                Function<String, Object> getter = getter(bill, entryKey, entryRow);
                if (testAll(filters, getter)) {
                    rows.add(plainRow(rowType, fields, getter));
                }
            }
        }
        return rows;
    }

    private static DynamicObject plainRow(DynamicObjectType rowType, List<String[]> fields, Function<String, Object> getter) {
        DynamicObject row = new DynamicObject(rowType);
        for (String[] field : fields) {
            Object v = getter.apply(field[0]);
            row.set(field[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return row;
    }

    public static Map<String, Object> getMetadata(String entity) {
        Object meta = metadata.get(entity);
        if (meta instanceof Map) {
            return asMap(meta);
        }
        return Collections.emptyMap();
    }

    /** The rule objects of the data file, as loaded (fastjson JSONObjects). */
    public static List<Map<String, Object>> getRules() {
        return rules;
    }

    /** A deep copy of the stored data, for a rollback. */
    public static synchronized Object snapshot() {
        return copyData(data);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = copyData((Map<String, List<DynamicObject>>) snapshot);
    }

    private static Map<String, List<DynamicObject>> copyData(Map<String, List<DynamicObject>> from) {
        Map<String, List<DynamicObject>> to = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : from.entrySet()) {
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject obj : e.getValue()) {
                list.add(copy(obj));
            }
            to.put(e.getKey(), list);
        }
        return to;
    }

    // ---------------------------------------------------------------- filters

    /** True when the object passes all filters; with an entry field among them, when some row of that entry does. */
    public static boolean matches(DynamicObject bill, QFilter[] filters) {
        String entryKey = null;
        if (filters != null) {
            List<String> paths = new ArrayList<>();
            for (QFilter f : filters) {
                if (f != null) {
                    f.test(p -> {
                        paths.add(p);
                        return null;
                    });
                }
            }
            for (String p : paths) {
                entryKey = entryKeyOf(bill.getDataEntityType(), p);
                if (entryKey != null) {
                    break;
                }
            }
        }
        if (entryKey == null) {
            return testAll(filters, getter(bill, null, null));
        }
        Object entry = bill.get(entryKey);
        if (entry instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) entry) {
                if (testAll(filters, getter(bill, entryKey, row))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean testAll(QFilter[] filters, Function<String, Object> getter) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(getter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Function<String, Object> getter(DynamicObject bill, String entryKey, DynamicObject entryRow) {
        return path -> {
            if (entryKey != null && path.startsWith(entryKey + ".")) {
                return entryRow.get(path.substring(entryKey.length() + 1));
            }
            return bill.get(path);
        };
    }

    /** The entry key the path starts with ("entry" of "entry.amount"), or null for a header path. */
    private static String entryKeyOf(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        String head = path.substring(0, dot);
        return type.getProperty(head) instanceof EntryProp ? head : null;
    }

    // ---------------------------------------------------------------- helpers

    private static DynamicObject find(String entity, Object pk) {
        for (DynamicObject obj : data.getOrDefault(entity, Collections.emptyList())) {
            if (pkEquals(obj.getPkValue(), pk)) {
                return obj;
            }
        }
        return null;
    }

    private static DynamicObject resolved(DynamicObject obj, Set<String> path) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            copy.getValues().put(e.getKey(), resolvedValue(e.getValue(), path, copy));
        }
        return copy;
    }

    private static Object resolvedValue(Object v, Set<String> path, DynamicObject parent) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (d.getDataEntityType() instanceof MainEntityType) {
                String name = d.getDataEntityType().getName();
                String key = name + "#" + d.getPkValue();
                DynamicObject target = find(name, d.getPkValue());
                if (target == null || path.contains(key)) {
                    return copy(d);
                }
                Set<String> next = new HashSet<>(path);
                next.add(key);
                return resolved(target, next);
            }
            return resolved(d, path);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            for (DynamicObject row : rows) {
                copy.add(resolved(row, path));
            }
            return copy;
        }
        return copyValue(v, parent);
    }

    /** The copy kept in the store: references cut down to bare objects (id only), whole numbers as Long. */
    private static DynamicObject toStored(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            copy.getValues().put(e.getKey(), storedValue(e.getValue(), copy));
        }
        return copy;
    }

    private static Object storedValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (d.getDataEntityType() instanceof MainEntityType) {
                DynamicObject ref = new DynamicObject(d.getDataEntityType());
                ref.getValues().put("id", storedValue(d.getPkValue(), ref));
                return ref;
            }
            return toStored(d);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            for (DynamicObject row : rows) {
                copy.add(toStored(row));
            }
            return copy;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return copyValue(v, parent);
    }

    private static void fillIds(DynamicObject obj) {
        bump(obj.getPkValue());
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (isBlankId(row.getPkValue())) {
                        row.set("id", newId());
                    }
                    fillIds(row);
                }
            }
        }
    }

    private static void bumpIds(DynamicObject obj) {
        bump(obj.getPkValue());
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    bumpIds(row);
                }
            }
        }
    }

    private static void bump(Object id) {
        if (id instanceof Number && ((Number) id).longValue() > maxId) {
            maxId = ((Number) id).longValue();
        }
    }

    private static boolean isBlankId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
            || (id instanceof String && ((String) id).trim().isEmpty());
    }

    private static boolean pkEquals(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }
}
