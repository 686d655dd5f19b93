/*
 * Manages the sign-in session. It decides whether a stored session needs renewing, renews it by a
 * blocking login with the saved user ID and password, and records the outcome in the application
 * and in AppPreferences. One lazily created instance is shared through the holder class. While its
 * volatile refreshing flag is set, refreshSession returns false without logging in.
 */
package unnamed;

import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.Date;
import java.util.concurrent.Executors;

public class SessionManager {
    // Session related helper functions


    private static final String TAG = "RefreshSession";
    private static final int RETRY_LIMIT = 1;

    private volatile boolean refreshing = false;

    public void notifyLoginStatus(final ObtezoUtils.LoginStatus status) {
        LeshangxueApplication.getGlobalContext().setLoginStatus(status);
        // Besides updating the application, stores the status index under LOGIN_STATUS.
        AppPreferences.getInstance().putInt("LOGIN_STATUS", status.getIndex()).applyChanges();
    }

    public static SessionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    static class SingletonHolder {
        static SessionManager INSTANCE = new SessionManager();
    }

    private SessionManager() {}

    /**
     * Public and static, and overwritten by every isSessionExpired call.
     */
    public static String lastLoginTime;
    public boolean isSessionExpired(String currentLoginTime) {
        lastLoginTime = currentLoginTime;
        try {
            Long lastOriginalExpiredDateMilli = loadOriginalExpiry();
            // A stored expiry of 0 means none was saved.
            if (lastOriginalExpiredDateMilli != 0) {
                // new Date(String) parses with the deprecated Date.parse rules; unparseable text
                // throws IllegalArgumentException, which is caught below and gives false.
                Date currentLoginDate = new Date(currentLoginTime);
                Date lastExpiredDate = new Date(lastOriginalExpiredDateMilli);
                // A login time equal to or later than the saved expiry counts as expired.
                if (currentLoginDate.compareTo(lastExpiredDate) >= 0) {
                    AppLog.logDebug(TAG, "expired");
                    return true;
                } else {
                    AppLog.logDebug(TAG, "unexpired");
                    return false;
                }
            } else {
                // 如果当前本地没有ORIGINAL_EXPIRY
                if (!AppPreferences.getInstance().getString("USER_ID", "").isEmpty() &&
                        !AppPreferences.getInstance().getString("PASSWORD", "").isEmpty() &&
                        AppPreferences.getInstance().getString("SOURCE", "").equals("aishangxue") &&
                        !AppPreferences.getInstance().getCookieBoolean("HAVE_TRIED_LOGIN", false)) {
                    // With no saved expiry, renewal is asked for only when an ID and password are
                    // stored, the source is "aishangxue" and no login has been tried yet.
                    return true;
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "checkIsExpiredByDate, error " + e);
        }

        return false;
    }

    public void saveOriginalExpiry(Long time) {
        AppPreferences.getInstance().putLong("ORIGINAL_EXPIRY", time).applyChanges();
    }

    public Long loadOriginalExpiry() {
        return AppPreferences.getInstance().getLong("ORIGINAL_EXPIRY", 0L);
    }

    // Helper functions
    public void clearSession() {
        AppPreferences.getInstance().
            removeKey("USER_ID").
            removeKey("PASSWORD").
            removeKey("ORIGINAL_EXPIRY").applyChanges();
        // SOURCE and LOGIN_STATUS are kept; the cached user data is cleared too.
        new UserDataCache(LeshangxueApplication.getGlobalContext()).clear();
    }

    public boolean refreshSession() {
        boolean ret = false;
        if (!refreshing) {
            refreshing = true;
            String userId = AppPreferences.getInstance().getString("USER_ID", "");
            String password = AppPreferences.getInstance().getString("PASSWORD", "");
            String source = AppPreferences.getInstance().getString("SOURCE", "");

            // Without full credentials from the "aishangxue" source the user is marked anonymous,
            // and without a network the login is marked failed. Neither case sends a request.
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password) || !source.equals("aishangxue")) {
                refreshing = false;
                notifyLoginStatus(ObtezoUtils.LoginStatus.ANONYMOUS_USER_S);
            } else if (!CurrentNetworkState.isNetworkAvailable()) {
                refreshing = false;
                notifyLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_FAILED_S);
            } else {
                AppLog.logDebug(TAG, "thread id real " + Thread.currentThread().getId());
                String responseStr = LoginApi.getInstance().loginBlocking(userId, password);
                // The attempt is recorded before the result is checked, so isSessionExpired stops
                // asking for renewal when no expiry is saved.
                AppPreferences.getInstance().putCookieBoolean("HAVE_TRIED_LOGIN", true).applyChanges();
                refreshing = false;
                if (null != responseStr) {
                    // Status 0 signs in and returns true. Status 2 or 4 wipes the stored
                    // credentials and marks the user anonymous. Any other status or a null
                    // response returns false and leaves the login status unchanged.
                    int loginStatus = ResponseDecoder.getFirstStatus(responseStr);
                    if (loginStatus == 0) {
                        LeshangxueApplication.getGlobalContext().onLoginSuccess();
                        ret = true;
                    } else if (loginStatus == 2 ||
                                loginStatus == 4) {
                        clearSession();
                        notifyLoginStatus(ObtezoUtils.LoginStatus.ANONYMOUS_USER_S);
                    }
                }
            }
        }

        return ret;
    }

    public void refreshSessionAsync() {
        // Each call runs on a newly created single-thread executor, which keeps the blocking login
        // off the caller's thread; the flag is checked again there.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                AppLog.logDebug(TAG, "thread id " + Thread.currentThread().getId());
                if (!SessionManager.this.refreshing) {
                    SessionManager.this.refreshSession();
                }
            }
        });
    }
}
