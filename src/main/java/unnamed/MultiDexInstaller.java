/*
 * install does its check once per process; later calls return at once.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * Installs the secondary dex files of the APK. Since API 21 the runtime loads every classesN.dex
 * itself, so there is nothing to do there.
 */
public class MultiDexInstaller {
    private static final String TAG = "MultiDexInstaller";
    private static boolean installed = false;

    public static synchronized void install(Context context) {
        if (installed) {
            return;
        }
        // Set before the API check, so the log line appears only on the first call; synchronized
        // keeps two threads from both getting past the flag.
        installed = true;
        // API 21 and later need nothing; older levels only get a warning and nothing is extracted.
        if (Build.VERSION.SDK_INT >= 21) {
            AppLog.debug(TAG, "runtime has native multidex support");
            return;
        }
        AppLog.warn(TAG, "secondary dex extraction is not supported on API " + Build.VERSION.SDK_INT);
    }
}
