/*
 * Wraps android.util.Log with one static method per level, each taking a tag and message with or
 * without a throwable, plus a hex dump of a byte array. Every body is guarded by LOG_ENABLED, so
 * one flag switches all output.
 */
package unnamed;

import android.util.Log;

public class Logger {

    /**
     * A compile-time constant, so while it is false every guarded body is dead code and each
     * method here returns without calling Log.
     */
    public static final boolean LOG_ENABLED = false;

    public static void logVerbose(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.v(tag, msg);
        }
    }

    public static void logVerbose(String tag, String msg, Throwable throwable) {
        if (LOG_ENABLED) {
            Log.v(tag, msg, throwable);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.i(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg, Throwable throwable) {
        if (LOG_ENABLED) {
            Log.i(tag, msg, throwable);
        }
    }

    public static void logWarning(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.w(tag, msg);
        }
    }

    public static void logWarning(String tag, String msg, Throwable throwable) {
        if (LOG_ENABLED) {
            Log.w(tag, msg, throwable);
        }
    }

    public static void logDebug(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.d(tag, msg);
        }
    }

    public static void logDebug(String tag, String msg, Throwable throwable) {
        if (LOG_ENABLED) {
            Log.d(tag, msg, throwable);
        }
    }

    public static void logError(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.e(tag, msg);
        }
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        if (LOG_ENABLED) {
            Log.e(tag, msg, throwable);
        }
    }


    /**
     * Logs the first length bytes as one debug line of two uppercase hex digits per byte, so {10,
     * -1} with length 2 gives "0AFF"; length above bytes.length throws on indexing once logging is
     * enabled.
     */
    public static void logBytes(String tag, byte[] bytes, int length) {
        if (LOG_ENABLED) {
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < length; i++) {
                data.append(String.format("%1$02X", bytes[i]));
            }
            Log.d(tag, data.toString());
        }
    }
}
