/*
 * print logs at debug level and v at verbose, both through AppLog.
 */
package unnamed;

/**
 * Another name for AppLog, kept for its callers; the short names log at the matching level.
 */
public class LogUtil extends AppLog {

    public static void print(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void v(String tag, String msg) {
        logVerbose(tag, msg);
    }
}
