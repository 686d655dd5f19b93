/*
 * Answers connectivity questions from the active network of the app-wide context, so callers need
 * no Context of their own. Every check goes through activeNetwork, and a missing
 * ConnectivityManager or no active network both count as disconnected. isConnected and
 * isNetworkConnected run the same test as isNetworkAvailable.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

/**
 * The device's network state, read from the ConnectivityManager of the app.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) LeshangxueApplication.getGlobalContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return isNetworkAvailable();
    }

    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    /**
     * A connected network of another type, such as Ethernet, makes isNetworkAvailable true while
     * both this check and isMobileConnected give false.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
