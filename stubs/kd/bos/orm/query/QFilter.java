/* Plain stand-in for the host platform (not its real code): a filter "property operator value", joined with and/or, tested against any getter. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    // filters joined after this one, evaluated left to right: "and" / "or" with each
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"AND", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"OR", f});
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Tests the filter; getter gives the value of a property path. Every part is evaluated (no short cut). */
    public boolean test(Function<String, Object> getter) {
        boolean result = testOne(getter.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(getter);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOne(Object field) {
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        switch (op) {
            case "=":
                return compare(field, value) == 0;
            case "!=":
            case "<>":
                return compare(field, value) != 0;
            case ">":
                return compare(field, value) > 0;
            case ">=":
                return compare(field, value) >= 0;
            case "<":
                return compare(field, value) < 0;
            case "<=":
                return compare(field, value) <= 0;
            case "in":
                return in(field);
            case "not in":
                return !in(field);
            case "like":
                return like(field);
            default:
                throw new IllegalArgumentException("Unsupported operator: " + cp);
        }
    }

    private boolean in(Object field) {
        for (Object v : values(value)) {
            if (compare(field, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object field) {
        Object f = pk(field);
        String text = f == null ? "" : String.valueOf(f);
        return Pattern.compile(toRegex(String.valueOf(value)), Pattern.DOTALL).matcher(text).matches();
    }

    /**
     * Only % is a wildcard here, matching any run of characters, and every other character, _
     * included, is matched literally; in SQL LIKE, _ matches any single character.
     */
    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        String[] parts = pattern.split("%", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        return regex.toString();
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        return v == null ? new ArrayList<>() : Arrays.asList(v);
    }

    /**
     * Compares a field value with a filter value: objects by primary key, numbers numerically (also numeric
     * text), dates by time (also date text), booleans with "true"/"false", else as text. An absent field counts
     * as the default of the filter value's kind: false, 0 or "". Stand-in internal, also used for ordering.
     */
    public static int compare(Object field, Object filterValue) {
        Object a = pk(field);
        Object b = pk(filterValue);
        if (a == null && b == null) {
            return 0;
        }
        // An absent field is compared as the default of the filter value's kind, so with a numeric
        // filter value a null field equals 0 and passes "= 0"; in SQL a null column fails every
        // comparison, "=" and "<>" alike.
        if (a == null) {
            a = defaultOf(b);
            if (a == null) {
                return -1;
            }
        }
        if (b == null) {
            b = defaultOf(a);
            if (b == null) {
                return 1;
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object defaultOf(Object other) {
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (other instanceof Number) {
            return 0L;
        }
        if (other instanceof String) {
            return "";
        }
        return null;
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String t = String.valueOf(v).trim();
        try {
            return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String t = String.valueOf(v).trim();
        return "true".equalsIgnoreCase(t) || "1".equals(t);
    }

    @Override
    public String toString() {
        String own = property + " " + cp + " " + text(value);
        if (nests.isEmpty()) {
            return own;
        }
        StringBuilder sb = new StringBuilder("(").append(own);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }

    private static String text(Object v) {
        if (v instanceof String) {
            return "'" + v + "'";
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        if (v instanceof Object[] || v instanceof Collection) {
            return "(" + values(v) + ")";
        }
        return String.valueOf(pk(v));
    }
}
