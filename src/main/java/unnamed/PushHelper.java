/*
 * Starts push work through the Baidu push PushManager, via init only while not yet initialized, or
 * via forceStart at any time. A start happens only when the network is connected and the device
 * model is not on a fixed block list, which is evaluated once at class load.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

public class PushHelper {

    private static boolean initialized = false;

    // Push is not started on these device models
    private static boolean isBlockedModel = (!TextUtils.isEmpty(Build.MODEL) && (Build.MODEL.startsWith("KORIDY") || Build.MODEL.startsWith("KYD-") || Build.MODEL.startsWith("kimi")));

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        PushHelper.initialized = initialized;
    }

    public static synchronized void init(Context context) {
        if (!initialized) {
            startPush(context);
        }
    }

    /**
     * Skips both the initialized check and the lock that init uses.
     */
    public static void forceStart(Context context) {
        startPush(context);
    }

    private static void startPush(Context context) {
        if (NetworkUtils.isConnected() && !isBlockedModel) {
            AppLog.logWarning("ObtezoPushManager", "start push work");
            PushManager.startWork(context, 0, ObtezoUtils.BaiduPushConfig.baiduPushApiKey);
            // initialized turns true only after both checks pass, so a call made offline leaves it
            // false and a later init tries again.
            initialized = true;
        }
    }

}
