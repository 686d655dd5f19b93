/*
 * Adds a check that tells the user on top of NetworkUtils' silent one.
 */
package unnamed;

/**
 * Another name for NetworkUtils, kept for its callers, plus the check that tells the user.
 */
public class NetworkUtil extends NetworkUtils {

    /**
     * True when a network is connected; otherwise shows a toast and gives false.
     */
    public static boolean checkNetworkOrToast() {
        if (isNetworkAvailable()) {
            return true;
        }
        // The toast is the only signal; callers just see false.
        ToastUtils2.showShort("网络不可用，请检查网络设置");
        return false;
    }
}
