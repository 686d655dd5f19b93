/*
 * Answers every offer-wall request with a no-op: isSupported is always false, and the set-up and
 * task-center calls only write a verbose log line.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the DuoMeng (Domob) offer-wall SDK's entry (the task center). The SDK can't be had,
 * so the task center is reported as unsupported and the set-up calls have nothing to set up.
 */
public class DuoMengUtil {

    public static boolean isSupported() {
        return false;
    }

    public static void initDuoMeng(Context context) {
        AppLog.logVerbose("DuoMengUtil", "offer wall not supported, init skipped");
    }

    /**
     * No user id is set here; it runs the same logging as initDuoMeng.
     */
    public static void initAndSetUserId(Context context) {
        initDuoMeng(context);
    }

    public static void openTaskCenter(Activity activity) {
        AppLog.logVerbose("DuoMengUtil", "offer wall not supported, task center not opened");
    }
}
