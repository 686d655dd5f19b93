/*
 * Compares days as yyyyMMdd integers, which order correctly because year, month and day are
 * fixed-width with the largest unit first.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Days written as yyyyMMdd in the device's time zone, e.g. 20170421.
 */
public class DateUtil {

    public static String getToday() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** True when the day (yyyyMMdd as a number; 0 = never) lies before today. */
    public static boolean isBeforeToday(int day) {
        // 20170420 is before a today of 20170421, and 0 is always before today.
        return day < Integer.parseInt(getToday());
    }
}
