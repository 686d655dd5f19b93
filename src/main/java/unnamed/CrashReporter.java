/*
 * A single shared instance that captures, when it is constructed, whatever default handler was
 * installed before it. It logs each uncaught exception with its stack trace and then forwards the
 * exception to that earlier handler. The static report methods log caught errors under the same
 * tag, and init only stores the application context.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * The app's crash reporter: the default uncaught-exception handler, and the place where caught
 * errors are reported. Reports go to the log; the handler then passes the crash on to the
 * platform's handler, which ends the process.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashReporter";
    private static CrashReporter instance;
    private static Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    protected CrashReporter() {
        // Read once, when the first instance is made; a handler installed later is never forwarded
        // to.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public static void init(Context context) {
        CrashReporter.context = context.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AppLog.error(TAG, "uncaught exception in " + thread.getName() + ": " + Log.getStackTraceString(ex));
        // With no earlier handler, the crash is only logged and goes no further.
        if (previousHandler != null && previousHandler != this) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    public static void reportError(Throwable error) {
        AppLog.error(TAG, Log.getStackTraceString(error));
    }

    public static void reportErrorWithData(Throwable error, Object data) {
        // The data's string form is written before the trace, so null data prints as "null".
        AppLog.error(TAG, data + "\n" + Log.getStackTraceString(error));
    }

    /**
     * The installed-app list is never collected or sent here.
     */
    public static void uploadAppNamesIfNeeded(Context context) {
    }
}
