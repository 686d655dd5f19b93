/*
 * Reads the application's manifest meta-data through the PackageManager on every call, with no
 * caching. getBoolean uses the caller's context and getString uses the application's global
 * context. Both go through metaData, which returns null for a null context or a failed lookup, so
 * every missing case falls through to the default.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

/**
 * Build settings kept as &lt;meta-data&gt; of the application in the manifest (TD_ENABLED,
 * OBTEZO_CHANNEL...). A missing setting reads as false / null.
 */
public class AppSettings {
    private static final String TAG = "AppSettings";

    private static Bundle metaData(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error(TAG, "no application info: " + e);
            return null;
        }
    }

    public static boolean getBoolean(String key, Context context) {
        Bundle data = metaData(context);
        // A missing key returns false before get is called, so an absent flag and a false flag
        // look the same to the caller.
        if (data == null || !data.containsKey(key)) {
            return false;
        }
        Object value = data.get(key);
        // A Boolean is returned as it is; any other value goes through its string form, so "TRUE"
        // reads true and an integer 1 reads false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static String getString(String key) {
        Bundle data = metaData(LeshangxueApplication.getGlobalContext());
        if (data == null || data.get(key) == null) {
            return null;
        }
        return String.valueOf(data.get(key));
    }
}
