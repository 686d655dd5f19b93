/*
 * Keeps the app's stored session cookies and the Android WebView cookie store in step.
 * syncFromResponse and syncFromHeaders wipe both stores, then run each Set-Cookie value through
 * parseSetCookie, which builds a CustomCookie, saves it through UserDataCache and passes it to
 * ConnectionManager. setCookies and syncCookies later copy the stored cookies plus an AFT_UA
 * user-agent cookie into the WebView store for a URL's host. isExpiredByDate decides from a
 * response's Date header and stored preferences whether the session counts as expired.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.apache.http.client.utils.DateUtils;

import org.apache.http.cookie.Cookie;

public class CookieManager2 {
    private static final String TAG = "CookieManager";
    public static final String TOKEN_KEY = "COOKIE_TOKEN";
    /**
     * Holds the list read by the last getCookies call.
     */
    public static  List<Cookie> cachedCookies;

    // 30天
    private static final long EXPIRY_OFFSET = 30L * 24 * 60 * 60 * 1000;

    /**
     * @return the cookies currently stored
     */
    public synchronized static List<Cookie> getCookies() {
        // Reads storage on each call; nothing is served from cachedCookies.
        cachedCookies = new UserDataCache(LeshangxueApplication.getGlobalContext()).getCookies();
        return cachedCookies;
    }

    /**
     * set user agent cookie
     */
    public synchronized static void setUserAgentCookie() {
        CookieSyncManager.createInstance(LeshangxueApplication.getGlobalContext());
        // Unlike setCookieForDomain, this writes the user-agent cookie only for the current host,
        // not for every whitelisted domain.
        String userAgentCookie = "AFT_UA=" + UserAgentManager.getEncodedUserAgent() + "; domain=" + ObtezoUtils.getCurrentHost();
        CookieManager android_cookie_manager = CookieManager.getInstance();
        android_cookie_manager.setCookie(ObtezoUtils.getCurrentHost(), userAgentCookie);
    }

    /**
     * 获取cookie（添加到cookie管理器中）
     * @param fullURL 请求url
     */
    private synchronized static void setCookieForDomain(String fullURL, boolean trustedDomain) {
        String domain = ObtezoUtils.extractHost(fullURL);
        if (TextUtils.isEmpty(domain)) {
            return;
        }
        String host = domain;
        boolean isOurDomain = false;
        for (String whitelisted : ObtezoUtils.domainWhitelist) {
            // Only subdomains match: with a whitelist entry example.org, api.example.org maps host
            // to example.org, while example.org itself does not match and keeps isOurDomain false.
            if (domain.endsWith("." + whitelisted)) {
                host = whitelisted;
                isOurDomain = true;
                break;
            }
        }
        // Both public callers pass true, so hosts outside the whitelist get no cookies at all.
        if (!isOurDomain && trustedDomain) {
            return;
        }
        // 以该后缀结尾的白名单域名只为自身设置cookie
        boolean shareWithAll = isOurDomain && !host.endsWith("mainsite.example");

        try {
            CookieSyncManager.createInstance(LeshangxueApplication.getGlobalContext());
            CookieManager android_cookie_manager = CookieManager.getInstance();

            List<Cookie> cookies = getCookies();


            if (cookies != null && !cookies.isEmpty()) {
                for (Cookie cookie : cookies) {
                    // Each cookie is reduced to name, value and domain; path and expiry from
                    // storage are not passed on.
                    String cookie_str = cookie.getName() + "=" + cookie.getValue() + "; domain=";
                    if (shareWithAll) {
                        for (String domainBase : ObtezoUtils.domainWhitelist) {
                            android_cookie_manager.setCookie(domainBase, cookie_str + domainBase);
                        }
                    } else {
                        android_cookie_manager.setCookie(host, cookie_str + host);
                    }
                }
            }

            // The user-agent cookie follows the same sharing rule as the stored cookies and is
            // written even when storage holds none.
            String userAgentCookie = "AFT_UA=" + UserAgentManager.getEncodedUserAgent() + "; domain=";
            if (shareWithAll) {
                for (String domainBase : ObtezoUtils.domainWhitelist) {
                    android_cookie_manager.setCookie(domainBase, userAgentCookie + domainBase);
                }
            } else {
                android_cookie_manager.setCookie(host, userAgentCookie + host);
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, e.toString());
        }

    }

    public synchronized static void setCookies(final String fullURL) {
        setCookieForDomain(fullURL, true);
    }

    public synchronized static void syncCookies(String fullURL) {
        setCookieForDomain(fullURL, true);
    }

    public synchronized static void saveCookie(CustomCookie cookie)  {
        new UserDataCache(LeshangxueApplication.getGlobalContext()).addCookie(cookie);
    }

    /**
     * Clears app storage first, then the WebView store; a WebView failure, caught as Throwable,
     * does not undo the storage clear.
     */
    public static void clearAllCookies() {
        new UserDataCache(LeshangxueApplication.getGlobalContext()).clear();

        try {
            clearWebCookies(CookieManager.getInstance());
        } catch (Throwable e) {
            AppLog.logVerbose(TAG, "clearing web cookies " + e);
        }
    }

    /**
     * 移除所有的cookie
     * @param cookies 未使用
     */
    public static void removeCookies(List<Cookie> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= 21) {
            AppLog.logDebug(TAG, "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP);
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            AppLog.logDebug(TAG, "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP);
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(LeshangxueApplication.getGlobalContext());
            cookieSyncMngr.startSync();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public static void syncFromResponse(Headers headers, String fullURL) {
        AppLog.logDebug(TAG, "headers size " + headers.size());

        // All existing cookies are wiped before parsing, so a response with no Set-Cookie header
        // leaves no cookies at all.
        clearAllCookies();

        // The server's Date header is preferred over the device clock as the reference time for
        // max-age.
        Date date = headers.getDate("Date");
        long now = (date == null) ? System.currentTimeMillis() : date.getTime();

        for (int i = 0; i < headers.size(); ++i) {
            String headerName = headers.name(i);
            String headerValue = headers.value(i);
            if (headerName.equalsIgnoreCase("Set-Cookie")) {
                AppLog.logDebug(TAG, "set-cookie header received");
                parseSetCookie(headerValue, now, fullURL);
            }
        }
    }

    public static void syncFromHeaders(Map<String, String> headers, String fullURL) {
        clearAllCookies();

        Date date = null;
        String dateStr = headers.get("Date");
        if (dateStr != null) {
            date = DateUtils.parseDate(dateStr);
        }
        long now = (null == date) ? System.currentTimeMillis() : date.getTime();

        // A Map holds one value per name, so only one Set-Cookie value is parsed here, unlike
        // syncFromResponse which handles each header.
        String cookieHeader = headers.get("Set-Cookie");
        AppLog.logDebug(TAG, "set-cookie header " + (cookieHeader != null ? "received" : "missing"));
        if (cookieHeader != null) {
            parseSetCookie(cookieHeader, now, fullURL);
        }
    }

    /**
     * Parses one Set-Cookie value by splitting on ";" and then "=". For "sessionid=abc;
     * Max-Age=3600; Path=/" with now 1,000,000 it takes name sessionid, value abc, path "/", and
     * expiry 1,000,000 + 3,600,000 = 4,600,000. Parts whose value contains "=" split into more
     * than two pieces and are skipped. A later csrftoken part overwrites the sessionid name and
     * value, yet the sessionid still sets logedIn.
     */
    public static void parseSetCookie(String cookieHeader, long now, String fullURL) {
        boolean logedIn = false;
        long expires = 0;
        long maxAge = 0;
        String cookieName = null;
        String cookieValue = null;
        String cookiePath = null;

        if (!TextUtils.isEmpty(cookieHeader)) {
            String cookies[] = cookieHeader.trim().split(";");
            if (cookies != null && cookies.length > 0) {
                for (int i=0; i<cookies.length; ++i) {
                    String keyValue[] = cookies[i].trim().split("=");
                    if (keyValue != null && keyValue.length >= 1) {
                        if (keyValue[0].equalsIgnoreCase("sessionid")
                                && keyValue.length == 2) {
                            logedIn = true;
                            cookieName = keyValue[0];
                            cookieValue = keyValue[1];
                        }
                        if (keyValue[0].equalsIgnoreCase("csrftoken")
                                && keyValue.length == 2) {
                            cookieName = keyValue[0];
                            cookieValue = keyValue[1];
                        }
                        if (keyValue[0].equalsIgnoreCase("expires")
                                && keyValue.length == 2) {
                            expires = (new Date(keyValue[1])).getTime();
                        }
                        if (keyValue[0].equalsIgnoreCase("max-age")
                                && keyValue.length == 2) {
                            maxAge = Long.valueOf(keyValue[1]).longValue();
                        }
                        if (keyValue[0].equalsIgnoreCase("path")
                                && keyValue.length == 2) {
                            cookiePath = keyValue[1];
                        }
                    }
                }
            }
            // Expiry is worked out only when a sessionid was seen; otherwise expires stays 0 and
            // the cookie gets that as its expiry date.
            if (logedIn) {
                if (expires == 0) {
                    if (maxAge != 0) {
                        // max-age 以秒为单位
                        expires = now + maxAge * 1000;
                        AppLog.logDebug(TAG, "expiresAt by maxAge " + expires);
                        SessionManager.getInstance().saveOriginalExpiry(expires);
                    }
                } else {
                    // The server's expiry is recorded as sent, before any change below.
                    SessionManager.getInstance().saveOriginalExpiry(expires);
                    // An expires already past by the device clock is replaced with now plus 30
                    // days, while the original stays recorded in SessionManager.
                    if (System.currentTimeMillis() >= expires) {
                        expires = System.currentTimeMillis() + EXPIRY_OFFSET;
                        AppLog.logDebug(TAG, "expiresAt by trick " + expires);
                    }
                }
            }

            // A cookie is built whenever the header is non-empty; name and value stay null when
            // neither sessionid nor csrftoken appeared.
            CustomCookie cookie = new CustomCookie(cookieName, cookieValue);
            // The domain is the full request URL as passed in, not an extracted host.
            cookie.setDomain(fullURL);
            cookie.setExpiryDate(new Date(expires));
            cookie.setPath(cookiePath);
            CookieManager2.saveCookie(cookie);
            ConnectionManager.getInstance().addCookie2(cookie, null);
        }
    }

    public static void clearWebCookies(CookieManager cookieManager) {
        // From API 22 the removeAllCookies and flush path is taken; older versions go through
        // CookieSyncManager and the older removal calls.
        if (Build.VERSION.SDK_INT >= 22) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncMngr =
                    CookieSyncManager.createInstance(LeshangxueApplication.getGlobalContext());
            cookieSyncMngr.startSync();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Returns true only when the response's Date is at or after the stored ORIGINAL_EXPIRY, or,
     * with no stored expiry, when a username/password login with SOURCE "aishangxue" exists and
     * HAVE_TRIED_LOGIN is false. A missing Date header or any exception gives false.
     */
    public static boolean isExpiredByDate(Headers headers) {
        boolean result = false;
        String dateStr = headers.get("Date");
        if (null == dateStr) {
            AppLog.logInfo(TAG, "Http response does not contains date header.");
            return result;
        }
        try {
            Long expired = AppPreferences.getInstance().getLong("ORIGINAL_EXPIRY", 0L);
            if (expired != 0) {
                // Parsed with the deprecated Date(String) constructor; a format it rejects throws
                // and the method returns false.
                Date dateNow = new Date(dateStr);
                Date expiredDate = new Date(expired);
                if (dateNow.compareTo(expiredDate) >= 0) {
                    AppLog.logDebug(TAG, "expired");
                    result = true;
                } else {
                    AppLog.logDebug(TAG, "unexpired");
                }
            } else {
                boolean isUsernamePasswordLogin = (! AppPreferences.getInstance().getString("USER_ID", "").isEmpty()) &&
                        ! AppPreferences.getInstance().getString("PASSWORD", "").isEmpty() &&
                        AppPreferences.getInstance().getString("SOURCE", "").equals("aishangxue");
                boolean haveTriedLogin = AppPreferences.getInstance().getCookieBoolean("HAVE_TRIED_LOGIN", false);
                if (isUsernamePasswordLogin && ! haveTriedLogin) {
                    result = true;
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "checkIsExpiredByDate, error " + e);
        }
        return result;
    }
}
