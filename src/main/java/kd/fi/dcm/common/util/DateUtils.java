/*
 * Date parsing with a given pattern, such as yyyy-MM-dd.
 */
package kd.fi.dcm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * 按格式解析日期，格式不符时抛出IllegalArgumentException
     */
    public static Date parseDate(String text, String pattern) {
        // A new formatter is built on each call, since SimpleDateFormat is not thread-safe and
        // must not be shared.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // With leniency off, an impossible date such as 2026-02-30 throws instead of rolling over
        // to March.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            // The checked ParseException becomes unchecked, keeping the text and pattern in the
            // message and the cause attached.
            throw new IllegalArgumentException(String.format("date [%s] does not match [%s]", text, pattern), e);
        }
    }
}
