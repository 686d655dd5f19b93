/*
 * Formats epoch milliseconds as text in the device's default time zone at three precisions: day
 * ("yyyy-MM-dd"), minute ("yyyy-MM-dd HH:mm") and hour ("yyyy-MM-dd HH"), each through its own
 * shared SimpleDateFormat.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat DATE_HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH");

    public static String formatDate(long time) {
        return DATE_FORMAT.format(new Date(time)).toString();
    }

    public static String formatDateTime(long time) {
        return DATE_TIME_FORMAT.format(time);
    }

    public static String formatDateHour(long time) {
        return DATE_HOUR_FORMAT.format(time);
    }
}
