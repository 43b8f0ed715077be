/* Plain stand-in for the host platform (not its real code): a schemaless data object, an ordered map of values with a type. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Exact key first (plain rows use keys like "entry.id"), else a dotted path through object values. */
    public Object get(String key) {
        if (key == null) {
            return null;
        }
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = values.get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(String key, Object value) {
        values.put(key, value);
        if (type != null) {
            if (value instanceof DynamicObjectCollection) {
                type.getItemType(key);
            }
            type.addKey(key);
        }
    }

    public Object getPkValue() {
        return get("id");
    }

    /** The live value map (for the stand-in's own copy, dump and mapping code). */
    public Map<String, Object> getValues() {
        return values;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public long getLong(String key) {
        Object v = pk(get(key));
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            return "true".equalsIgnoreCase(((String) v).trim()) || "1".equals(((String) v).trim());
        }
        return false;
    }

    public String getString(String key) {
        Object v = pk(get(key));
        return v == null ? null : String.valueOf(v);
    }

    public Date getDate(String key) {
        Object v = get(key);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String) {
            return parseDate((String) v);
        }
        return null;
    }

    /** BigDecimal.ZERO when absent. */
    public BigDecimal getBigDecimal(String key) {
        Object v = pk(get(key));
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || (v instanceof String && !((String) v).trim().isEmpty())) {
            return new BigDecimal(v.toString().trim());
        }
        return BigDecimal.ZERO;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** Creates and stores an empty collection when absent, so rows added to it stick. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType itemType = type == null ? new DynamicObjectType(key) : type.getItemType(key);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        set(key, rows);
        return rows;
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static Date parseDate(String text) {
        String t = text.trim();
        try {
            return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + "(" + getPkValue() + ")";
    }
}
