/*
 * Classifies the device's connection for the app's network checks. getNetworkType asks
 * ConnectivityManager about Wi-Fi and mobile; isNetworkAvailable and checkNetworkOrToast build on
 * it, the latter also showing a long toast when offline.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

public class CurrentNetworkState {
    public static final int DISCONNECTED = 0;
    public static final int MOBILE = 1;
    public static final int WIFI = 2;
    public static final int UNKNOWN = -1;

    public static int getNetworkType(Context context) {
        int result = UNKNOWN;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                result = UNKNOWN;
            } else {
                NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wiFiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Wi-Fi wins when both are connected, so a device on both reports WIFI (2).
                if (wiFiInfo != null && wiFiInfo.isConnected()) {
                    result = WIFI;
                } else if (mobileInfo != null && mobileInfo.isConnected()){
                    result = MOBILE;
                } else {
                    result = DISCONNECTED;
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose("CurrentNetworkState", e.toString());
            result = UNKNOWN;
        }
        return result;
    }

    public static boolean isNetworkAvailable() {
        // Only MOBILE and WIFI are greater than DISCONNECTED; UNKNOWN (-1) also counts as
        // unavailable.
        return getNetworkType(LeshangxueApplication.getGlobalContext()) > DISCONNECTED;
    }

    public static boolean checkNetworkOrToast() {
        if (isNetworkAvailable()) {
            return true;
        } else {
            ToastUtils2.showLong("当前无网络连接，请连接网络后重试");
            return false;
        }
    }

}
