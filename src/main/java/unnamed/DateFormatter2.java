/*
 * formatMonthDay parses with new formatters on each call and rewrites the day as a two-digit month
 * and day. A null day gives an empty string.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the schedule's day ("yyyy-MM-dd", the TeacherSchedules date) as month and day,
 * "2017-03-08" -> "03月08日". A day that doesn't parse is shown unchanged.
 */
public class DateFormatter2 {
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    public static String formatMonthDay(String day) {
        if (day == null) {
            return "";
        }
        try {
            // Parsing is lenient, so "2017-13-01" rolls over into the next year and shows as
            // "01月01日" instead of failing.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(day);
            return new SimpleDateFormat("MM月dd日", Locale.CHINA).format(date);
        } catch (ParseException e) {
            return day;
        }
    }
}
