/*
 * Formats either the current time or a given epoch-millisecond value with fixed patterns, using
 * the default locale and time zone. Each call builds a new SimpleDateFormat and stores it in the
 * shared static field before using it.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter3 {
    private static SimpleDateFormat formatter;

    private static String format(String formatStr) {
        formatter = new SimpleDateFormat(formatStr);
        return formatter.format(new Date());
    }

    private static String format(String formatStr, long time) {
        formatter = new SimpleDateFormat(formatStr);
        return formatter.format(time);
    }

    public static String currentTimestamp() {
        // Lowercase hh is the 12-hour clock with no AM/PM marker, so 13:05:09 and 01:05:09 on the
        // same day both give "...-01-05-09".
        return format("yyyy-MM-dd-hh-mm-ss");
    }

    public static String currentDate() {
        return format("yyyy-MM-dd");
    }

    public static String formatMinute(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    public static String formatHour(long time) {
        return format("yyyy-MM-dd HH", time);
    }

    public static String chineseTimestamp() {
        return format("yyyy年MM月dd日HH点mm分ss");
    }
}
