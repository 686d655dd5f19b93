/*
 * Each getter reads the current display metrics or a system service on every call and caches
 * nothing. The identifier getters first check the phone-state permission, catch runtime failures,
 * log them at verbose level and fall back to "", so callers can put the result straight into
 * request parameters.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Screen sizes and unit conversion, plus the device facts the request parameters carry. An
 * identifier that can't be read (no permission, no radio) is "".
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The diagonal of the screen in inches.
     */
    public static float getScreenSizeInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by the real dots per inch on each axis give inches; e.g. 1080 by 1920
        // pixels at 440 dpi gives about 2.45 by 4.36, a diagonal near 5.0.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return (float) Math.sqrt(width * width + height * height);
    }

    public static int dpToPx(float dp, Context context) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // plus 0.5 is 28.0, giving 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(float dp, Context context) {
        return dpToPx(dp, context);
    }

    /**
     * The live tutoring (whiteboard and voice) needs Android 4.1 or later.
     */
    public static boolean isDeviceSupported() {
        // JELLY_BEAN is API level 16; the other support checks below all return this same answer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isSupported() {
        return isDeviceSupported();
    }

    public static boolean isSupportedModel() {
        return isDeviceSupported();
    }

    public static boolean isSupportedDevice() {
        return isDeviceSupported();
    }

    public static boolean isWhiteboardSupported() {
        return isDeviceSupported();
    }

    private static boolean canReadPhoneState(Context context) {
        // A grant counts for this app itself or, during an IPC call, for the calling process.
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the permission the id is never requested, and a SecurityException or any
            // other runtime error from getDeviceId lands in the catch.
            if (manager != null && canReadPhoneState(context)) {
                String imei = manager.getDeviceId();
                // A device without a phone radio can answer null, which becomes "".
                return imei == null ? "" : imei;
            }
        } catch (RuntimeException e) {
            AppLog.logVerbose("ScreenUtils", "getImei: " + e);
        }
        return "";
    }

    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public static String getSimNumber(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null && canReadPhoneState(context)) {
                String sim = manager.getSimSerialNumber();
                return sim == null ? "" : sim;
            }
        } catch (RuntimeException e) {
            AppLog.logVerbose("ScreenUtils", "getSimNumber: " + e);
        }
        return "";
    }

    @SuppressWarnings("HardwareIds")
    public static String getAndroidId(Context context) {
        // Read from secure settings, which needs no permission; a null value becomes "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public static String getMacAddress(Context context) {
        try {
            // The service comes from the application context, and a missing manager, missing
            // connection info or missing address gives "".
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager == null ? null : manager.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (RuntimeException e) {
            AppLog.logVerbose("ScreenUtils", "getMacAddress: " + e);
        }
        return "";
    }
}
