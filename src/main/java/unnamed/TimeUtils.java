/*
 * Turns epoch-millisecond timestamps into relative Chinese phrases, dates or clock times, and
 * turns second counts into minute:second text. Each date call builds its own SimpleDateFormat,
 * which formats in the device's default time zone.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display formats for times in milliseconds since the epoch (seconds for formatMinuteSecond).
 */
public class TimeUtils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Under a minute ago (or in the future) gives "刚刚", under an hour "N分钟前", under a day
     * "N小时前", under 30 days "N天前", otherwise the date.
     */
    public static String formatRelative(long time) {
        // Example: a time 90 minutes ago gives diff 5,400,000 ms, which is past HOUR, so 5,400,000
        // / 3,600,000 = 1 and the text is "1小时前". The integer divisions always round down.
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 30 * DAY) {
            return diff / DAY + "天前";
        }
        return formatDate(time);
    }

    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(time));
    }

    /** 300 seconds gives "05:00". */
    public static String formatMinuteSecond(long seconds) {
        // Minutes are not capped at 59, so 3,725 seconds gives "62:05". Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
