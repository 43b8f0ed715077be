/*
 * Text helpers: a null-safe text of any value and blank checks.
 */
package kd.fi.dcm.common.util;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {

    /**
     * 转为文本，null为空串；集合按逗号连接(如in条件的值转回过滤行的逗号分隔文本)
     */
    public static String toSafeString(Object obj) {
        // Null becomes an empty string rather than "null".
        if (obj == null) {
            return "";
        }
        if (obj instanceof Collection) {
            // Elements are converted one by one, so a list of a, null and b gives "a,,b".
            return ((Collection<?>) obj).stream().map(StringUtils::toSafeString).collect(Collectors.joining(","));
        }
        return obj.toString();
    }

    public static boolean isBlank(String str) {
        // Because of trim, whitespace-only text counts as blank; isNotBlank is the plain negation.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
