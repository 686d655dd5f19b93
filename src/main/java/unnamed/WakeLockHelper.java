/*
 * Holds one shared partial wake lock, created on the first acquire. Acquiring while it is held
 * does nothing, so one release ends any number of acquires, and a release without a held lock is
 * ignored.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {

    private static final String WAKE_LOCK_TAG = "tutorapp";

    private static PowerManager.WakeLock wakeLock;


    public static void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public static void releaseWakeLock(Context context) {
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
