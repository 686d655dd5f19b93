/*
 * Builds and caches a comma-separated client description string with OS version, install id, app
 * version, device, network, carrier, VM, location, channel, internal version and screen size, plus
 * a Base64 form of it. getUserAgent builds the string once and reuses it, and refreshUserAgent
 * drops that cache and rebuilds. getEncodedUserAgent keeps its own cache and rebuilds the plain
 * string only when no encoded value exists, so refreshUserAgent leaves the encoded value
 * unchanged. Most values have commas replaced so the field positions stay fixed. Carrier and
 * network state are cached in static fields after lookup.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UserAgentManager {

    private static String userAgent = null;
    private static String encodedUserAgent = null;
    private static final String TAG = "UAManager";

    static private String carrierName = null;

    public static String refreshUserAgent() {
        userAgent = null;
        return getUserAgent();
    }

    public static String getUserAgent() {
        if (userAgent != null) {
            return userAgent;
        }
        userAgent = buildUserAgent();
        return userAgent;
    }

    public static String getEncodedUserAgent() {
        String encodedUserAgent = null;
        if (UserAgentManager.encodedUserAgent != null) {
            encodedUserAgent = UserAgentManager.encodedUserAgent;
        } else {
            // Rebuilding here also overwrites userAgent with a fresh value.
            UserAgentManager.userAgent = buildUserAgent();
            UserAgentManager.encodedUserAgent = encodeBase64(UserAgentManager.userAgent);
            encodedUserAgent = UserAgentManager.encodedUserAgent;
        }
        return encodedUserAgent;
    }

    private static String encodeBase64(final String str) {
        // NO_WRAP keeps the Base64 output on one line with no trailing newline.
        return Base64.encodeToString(str.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    private static String buildUserAgent() {
        StringBuilder sb = new StringBuilder();
        // Fields are joined by commas, and values that may contain a comma have it replaced by an
        // underscore so the field count stays fixed.
        sb.append("android").append(",");

        // A null or empty OS release is replaced by the fixed value 1.5.
        if ((Build.VERSION.RELEASE != null) && (Build.VERSION.RELEASE.length() > 0))
            sb.append(Build.VERSION.RELEASE.replaceAll(",", "_"));
        else
            sb.append("1.5");
        sb.append(",");
        sb.append(UserInfo.getInstance().getInstallId()).append(",");
        sb.append(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.version)).append(",");
        //brand
        appendSafe(sb, Build.BRAND);
        sb.append(",");
        //model

        appendSafe(sb, Build.MODEL);

        sb.append(",");
        //display
        appendSafe(sb, Build.DISPLAY);

        sb.append(",");
        //network state
        String networkState = getNetworkState();
        if (networkState != null) {
            sb.append(networkState.replaceAll(",", "_"));
        }

        sb.append(",");
        //carrier name
        String carrierName = getCarrierName();
        if (carrierName != null) {
            sb.append(carrierName.replaceAll(",", "_"));
        }

        sb.append(",");
        //VM name
        try {
            String vmName = System.getProperty("java.vm.name");
            if (vmName != null) {
                sb.append(vmName.replaceAll(",", "_"));
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "getting system property, error: " + e.toString());
        }

        sb.append(",");
        //VM version
        try {
            String vmVersion = System.getProperty("java.vm.version");
            if (vmVersion != null) {
                sb.append(vmVersion.replaceAll(",", "_"));
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "getting system property, error: " + e.toString());
        }

        sb.append(",");
        //app name
        sb.append("toptutor").append(",");

        //latitude
        String latitudeString = AppPreferences.getInstance().getString("LATITUDE", null);
        if (latitudeString != null) {
            sb.append(latitudeString);
        }

        sb.append(",");
        //longitude

        String longitudeString = AppPreferences.getInstance().getString("LONGITUDE", null);
        if (longitudeString != null) {
            sb.append(longitudeString);
        }

        sb.append(",");
        String channel = ObtezoUtils.getChannelName();
        if (channel != null) {
            sb.append(channel.replaceAll(",", "_"));
        }

        // The internal version is followed by two commas, leaving an empty field before the screen
        // size, which ends the string with no trailing comma.
        sb.append(",").append(LeshangxueApplication.getGlobalContext().getResources().getInteger(R.integer.internal_version)).append(",");

        sb.append(",").append(getScreenDiagonalInches(LeshangxueApplication.getGlobalContext()));

        return new String(sb);
    }

    public static String getScreenDiagonalInches(Context context) {
        // 计算屏幕大小
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Pixels divided by dots per inch give inches per side: 1080x1920 at 480 dpi is 2.25 by
        // 4.0, so the diagonal is sqrt(5.0625 + 16), about 4.59, formatted as "4.6".
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double diagonal = Math.sqrt(x + y);
        // Locale.US forces a dot as the decimal separator; the pattern keeps one decimal and drops
        // a leading zero, so 0.5 becomes ".5".
        return new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US)).format(diagonal);
    }

    private static String getCarrierName() {
        try {
            // The operator name is looked up only while the cached value is null; any throwable is
            // logged and the cached value returned.
            if (carrierName == null) {
                TelephonyManager manager = (TelephonyManager) LeshangxueApplication.getGlobalContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                carrierName = manager.getNetworkOperatorName(); // 运营商名称
                AppLog.logDebug(TAG, "Original carrier: " + carrierName);
                // An empty name returns UNKNOWN without storing it, and a printable ASCII name is
                // returned as it is.
                if (TextUtils.isEmpty(carrierName)) {
                    return "UNKNOWN";
                } else if (isPrintableAscii(carrierName)) {
                    return carrierName;
                } else {
                    // Non-ASCII names are matched by prefix against three known operator names and
                    // replaced by fixed ASCII labels, or by UNKNOWN if none match, so the field
                    // stays ASCII.
                    if (carrierName.trim().startsWith("中国移动")) {
                        carrierName = "CHINA_MOBILE";
                    } else if (carrierName.trim().startsWith("中国联通")) {
                        carrierName = "CHINA_UNICOM";
                    } else if (carrierName.trim().startsWith("中国电信")) {
                        carrierName = "CHINA_TELECOM";
                    } else {
                        carrierName = "UNKNOWN";
                    }
                    AppLog.logDebug(TAG, "carrier is " + carrierName);
                }
            }
        } catch (Throwable tr) {
            AppLog.logVerbose(TAG, "getting carrier, error: " + tr.toString());
        }
        return carrierName;
    }

    private static boolean isPrintableAscii(String str) {
        if (!TextUtils.isEmpty(str)) {
            int length = str.length();
            for (int index = 0; index < length; index++) {
                char ch = str.charAt(index);
                // Only characters from space (32) to 126 pass; tabs, control characters and any
                // non-ASCII letter fail, and a null or empty string returns false.
                if (!(ch >= ' ' && ch < 127)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private static void appendSafe(StringBuilder sb, String value) {
        // A null or empty value appends nothing and leaves the field empty; otherwise the trimmed
        // value has commas turned into underscores ("a,b" becomes "a_b"), or becomes UNKNOWN if it
        // is not printable ASCII.
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
            if (isPrintableAscii(value)) {
                value = value.replace(",", "_");
                sb.append(value);
            } else {
                sb.append("UNKNOWN");
            }

        }
    }

    static private String networkState = null;

    public static String getNetworkState() {
        try {
            // Built only while no value is cached: the mobile network's type, subtype and state,
            // then the Wi-Fi type and state, joined by underscores.
            if (networkState == null) {
                StringBuilder sb = new StringBuilder();
                ConnectivityManager connectivityManager = (ConnectivityManager) LeshangxueApplication.getGlobalContext().
                        getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                sb.append(mobileInfo.getTypeName().replaceAll("_", "$")).append("_");
                sb.append(mobileInfo.getSubtypeName().replaceAll("_", "$")).append("_");
                sb.append(mobileInfo.getState()).append("_");

                sb.append(wifiInfo.getTypeName().replaceAll("_", "$")).append("_");
                sb.append(wifiInfo.getState());

                networkState = new String(sb);
            }
        } catch (Exception e) {
            // Any exception, including one from a null NetworkInfo, clears the value so the next
            // call tries again.
            networkState = null;
            AppLog.logVerbose(TAG, "getting system property, error: " + e.toString());
        }
        return networkState;
    }
}
