/*
 * Forwards messages to Logger at debug or info level under the fixed tag "DebugLog"; whether they
 * appear follows Logger's flag.
 */
package unnamed;

/**
 * Debug logging under one tag, on when Logger.LOG_ENABLED is.
 */
public class DebugLog {
    private static final String TAG = "DebugLog";

    public static boolean isEnabled() {
        return Logger.LOG_ENABLED;
    }

    public static void debug(String msg) {
        Logger.logDebug(TAG, msg);
    }

    public static void info(String msg) {
        Logger.logInfo(TAG, msg);
    }
}
