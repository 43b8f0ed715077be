/*
 * Integer of any value without throwing: null or text that is no number gives 0.
 */
package kd.fi.dcm.common.util;

public class IntegerUtils {

    public static int toSafeInteger(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        String text = StringUtils.toSafeString(obj).trim();
        try {
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
