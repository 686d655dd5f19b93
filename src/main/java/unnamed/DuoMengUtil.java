package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Entry to the DuoMeng (Domob) offer-wall task center. The offer-wall SDK is not part of this
 * build, so the task center is reported as unsupported and the set-up calls have nothing to set up.
 */
public class DuoMengUtil {

    public static boolean isSupported() {
        return false;
    }

    public static void initDuoMeng(Context context) {
        AppLog.logVerbose("DuoMengUtil", "offer wall not supported, init skipped");
    }

    public static void initAndSetUserId(Context context) {
        initDuoMeng(context);
    }

    public static void openTaskCenter(Activity activity) {
        AppLog.logVerbose("DuoMengUtil", "offer wall not supported, task center not opened");
    }
}
