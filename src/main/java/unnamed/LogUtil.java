package unnamed;

/**
 * Another name for Logger, kept for its callers; the short names log at the matching level.
 */
public class LogUtil extends Logger {

    public static void d(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void e(String tag, String msg) {
        logError(tag, msg);
    }

    public static void error(String tag, String msg) {
        logError(tag, msg);
    }

    public static void i(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void info(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void log(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void print(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void v(String tag, String msg) {
        logVerbose(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        logVerbose(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logWarning(tag, msg);
    }
}
