/*
 * Holds the app's process-wide settings and helpers as static members: the server addresses, a
 * domain whitelist, login-state types, endpoint path constants, and small utilities for hashing,
 * JSON reads, screen sizes, files and WebView loading. Host data moves one way. initApiHost,
 * setApiHost or saveApiConfig read or store the scheme, host, port, direct-host flag and UAT flag
 * in the PREF_FIRST_PREFERENCES preferences. applyApiConfig turns them into every base URL and
 * alias field, then picks the push key from the new apiBaseUrl. Request helpers such as
 * reportAction and loadWebUrl join those base URLs with the PATH_ constants, so one of the setup
 * calls must run before them. Many helpers reach resources and preferences through
 * LeshangxueApplication's global context, which must already exist.
 */
package com.obtezo.zuoyeshenqi.afanti.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsNameProvider;
import unnamed.CookieManager2;
import unnamed.FileHasher;
import unnamed.FormRequest;
import unnamed.AppLog;
import unnamed.StorageUtils;
import unnamed.ToastUtils2;
import unnamed.TextFileIo;
import unnamed.TokenManager;
import unnamed.NetworkManager;

public class ObtezoUtils {
    /**
     * Process-wide defaults, read and replaced only through the getter and setter pairs further
     * down; a change made by one screen is seen by every later caller.
     */
    private static int defaultTextSize = 25;
    private static int defaultTextColor = Color.BLACK;
    private static int defaultBackgroundColor = 0xFFFCFCFC;
    public static final String TAG = "ObtezoUtils";
    public static final String TAG_BITMAP_TRACER = "BitmapTracer";

    public static int mode = -1;

    public static final String FILE_URL_PREFIX = "file:///";

    // 支持的年级.
    public static ArrayList<String> gradeNames = new ArrayList<String>(
            Arrays.asList("小学一年级", "小学二年级", "小学三年级", "小学四年级", "小学五年级", "小学六年级", "初中一年级", "初中二年级",
                    "初中三年级", "高中一年级", "高中二年级", "高中三年级"));

    /**
     * Nine subject names; like gradeNames, this is a shared mutable list.
     */
    public static ArrayList<String> subjectNames = new ArrayList<String>(
            Arrays.asList("语文", "数学", "英语", "物理", "化学", "生物", "历史", "地理", "政治"));

    public static int counter;
    /** A shared screen counter; ChargeSuccessfulActivity resets it to 0 when it closes. */
    public static int activityCount;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final String EXTRA_FROM_WHERE="FROM_WHERE";
    public static final Boolean BOOL_DISABLED = false;
    //sharepreferences
    public static final String PREF_FIRST_PREFERENCES = "FIRST_PREFERENCES_2_0_0";
    /**
     * Each loading-page key below is paired with a _LENGTH key of the same stem.
     */
    public final static String PREF_LOADING_ADBG = "SP_LOADINGPAGE_ADBG";
    public final static String PREF_LOADING_ADBG_LENGTH = "SP_LOADINGPAGE_ADBG_LENGTH";

    public final static String PREF_LOADING_AD = "SP_LOADINGPAGE_AD";
    public final static String PREF_LOADING_AD_LENGTH = "SP_LOADINGPAGE_AD_LENGTH";
    public final static String PREF_LOADING_BRAND = "SP_LOADINGPAGE_BRAND";
    public final static String PREF_LOADING_BRAND_LENGTH = "SP_LOADINGPAGE_BRAND_LENGTH";
    public final static String PREF_LOADING_CP = "SP_LOADINGPAGE_CP";
    public final static String PREF_LOADING_CP_LENGTH = "SP_LOADINGPAGE_CP_LENGTH";

    public final static String PREF_ADINFO_HOME_FEED = "SP_ADINFO_HOME_FEED";

    public static final String PREF_ADINFO_ANIMATE = "SP_ADINFO_ANIMATE";
    @Deprecated
    public static final String KEY_IS_FIRST_USE = "IS_FIRST_USE";

    public static final String FEED_SERIES_ID = "feed_series_id";
    public static final String FEED_CATEGORY_ID = "feed_category_id";
    public static final String FEED_TAG_ID = "feed_tag_id";

    /**
     * Intent action strings; a sender and its receiver must use the same constant for the
     * broadcast to match.
     */
    public static final String ACTION_RECEIVER = "com.android.broadcast.RECEIVER_ACTION";
    public static final String ACTION_LOGOUT = "com.android.broadcast.LOGOUT_ACTION";

    public static final String ACTION_REGISTER_OR_FORGOT_PASS = "com.leshangxue.login.REGISTER_OR_FORGOTPASS";

    public static final String KEY_FIRST_INSTALL = "FIRST_INSTALL";
    public static final String KEY_BIND_OPEN_ID = "bind_open_id";

    public static final String CHANNEL_ZUOYEBA = "cn_afanti_zuoyeba";

    public static  int fallbackColor = 0xFFE0FFFF;
    /**
     * ---------Hosts --------------
     */
    public static String apiBaseUrl;
    public static String apiBaseUrlAlt1;
    public static String apiBaseUrlAlt2;
    public static String seUrl;
    public static String statUrl;
    public static String whiteboardUrl;
    public static String liveUrl;
    /**
     * The scheme plus the host with no service prefix. loadWebUrl uses it as the base URL for
     * local HTML.
     */
    public static String hostUrl;
    /**
     * Other names callers use for the URLs above; applyApiConfig sets them with the rest.
     */
    public static String apiHost;
    public static String API_BASE_URL;
    public static String BASE_URL;
    public static String API_HOST;
    public static String SERVER_URL;
    public static String LOTTERY_API_URL;
    public static String afantiBaseUrl;
    public static String apiHost2;
    public static String secondaryApiUrl;
    public static String whiteBoardBaseUrl;
    public static String WHITE_BOARD_API_URL;
    public static String liveApiHost;
    public static String LIVE_API_BASE_URL;
    public static String statisticBaseUrl;
    public static String aliveBaseUrl;
    public static String webBaseUrl;
    public static String WEB_BASE_URL;
    public static String aE;
    public static String aH;
    public static String ROOT;
    public static String imageSearchFeedbackUrl;
    public static String apiScheme;
    public static String apiPort;
    /**
     * imageHost is set to seUrl, and imagePort to the raw port string as configured.
     */
    public static String imageHost;
    public static String imagePort;

    /**
     * The host as applyApiConfig last received it. In subdomain mode it carries ":port" when a
     * port is set; in direct-host mode it never does. It is null before the first applyApiConfig,
     * and extractHost falls back to it for empty URLs.
     */
    private static String currentHost;

    /**
     * Rebuilt by initDomainWhitelist from the three built-in hosts plus the stored list;
     * saveDomainList only adds to it. Because it is a HashSet, duplicate names collapse to one
     * entry.
     */
    public static HashSet<String> domainWhitelist = new HashSet<>();

    /**
     * Startup entry point. It reads the saved host, falling back to the api_host_base resource
     * string, and applies it with save=false so the default is not written back into preferences.
     * It then rebuilds the whitelist.
     */
    public static void initApiHost() {

        String defaultHost = LeshangxueApplication.getGlobalContext().getResources()
                .getString(R.string.api_host_base);

        ObtezoUtils.setApiHost(LeshangxueApplication.getGlobalContext()
                .getSharedPreferences(ObtezoUtils.PREF_FIRST_PREFERENCES, 0)
                .getString("api_host_base", defaultHost), false);

        // The configured host itself is not added here. It ends up in the whitelist only if it is
        // among the built-in or stored domains.
        initDomainWhitelist();

    }

    public static void initDomainWhitelist() {
        // Clearing first makes each call start fresh. Domains added only in memory since the last
        // saved list are dropped, and the result is the three built-in hosts plus the stored set.
        domainWhitelist.clear();

        domainWhitelist.add("apphost.example");
        domainWhitelist.add("mainhost.example");
        domainWhitelist.add("tutorhost.example");


        // getStringSet returns null when the key was never saved; addDomains accepts null and does
        // nothing with it.
        Set<String> domainSet = LeshangxueApplication.getGlobalContext()
                .getSharedPreferences(ObtezoUtils.PREF_FIRST_PREFERENCES, 0)
                .getStringSet("api_aft_domain_list", null);

        addDomains(domainSet);
    }

    /**
     * A null or empty set is ignored, so it never clears the stored list. Otherwise the set
     * replaces the stored list with a synchronous commit and is then merged into memory. Domains
     * from an earlier stored list stay in memory until the next initDomainWhitelist call.
     */
    public static void saveDomainList(Set<String> domainSet) {

        if (domainSet != null && domainSet.size() > 0) {
            SharedPreferences.Editor editor = LeshangxueApplication.getGlobalContext()
                    .getSharedPreferences(ObtezoUtils.PREF_FIRST_PREFERENCES, 0)
                    .edit();
            editor.putStringSet("api_aft_domain_list", domainSet);
            editor.commit();
            addDomains(domainSet);
        }
    }

    /**
     * Null and empty entries are skipped. A name already present leaves the set unchanged.
     */
    private static void addDomains(Set<String> domainSet) {
        if (domainSet != null && domainSet.size() > 0) {

            for (String domain : domainSet) {
                if (!TextUtils.isEmpty(domain) && !domainWhitelist.contains(domain)) {
                    domainWhitelist.add(domain);
                }
            }
        }
    }

    /**
     * With save=true the host is committed under api_host_base, so initApiHost finds it on the
     * next start. Scheme, port, direct-host flag and UAT flag come from preferences, with resource
     * values as defaults. As a result, changing only the host keeps whatever scheme and port
     * saveApiConfig last stored.
     */
    public static void setApiHost(String host, boolean save) {
        if (save) {
            SharedPreferences.Editor editor = LeshangxueApplication.getGlobalContext()
                    .getSharedPreferences(ObtezoUtils.PREF_FIRST_PREFERENCES, 0)
                    .edit();
            editor.putString("api_host_base", host);
            editor.commit();
        }

        // The resource values are only fallbacks: any value already stored in preferences wins
        // over them on the lines below.
        String defaultApiScheme = LeshangxueApplication.getGlobalContext().getResources()
                .getString(R.string.api_scheme);

        String defaultApiPort = LeshangxueApplication.getGlobalContext().getResources()
                .getString(R.string.api_port);

        boolean defaultApiFormatIp = LeshangxueApplication.getGlobalContext().getResources()
                .getBoolean(R.bool.api_format_ip);

        boolean defaultApiIsUat = LeshangxueApplication.getGlobalContext().getResources()
                .getBoolean(R.bool.api_is_uat);

        SharedPreferences sharedPreferences = LeshangxueApplication.getGlobalContext()
                .getSharedPreferences(ObtezoUtils.PREF_FIRST_PREFERENCES, 0);

        String scheme = sharedPreferences.getString("api_scheme", defaultApiScheme);
        String port = sharedPreferences.getString("api_port", defaultApiPort);
        // The api_format_ip flag selects direct-host mode in applyApiConfig. When it is true, the
        // host is used exactly as given, with no service subdomain and no UAT prefix.
        boolean formatPort = sharedPreferences.getBoolean("api_format_ip", defaultApiFormatIp);
        boolean isUat = sharedPreferences.getBoolean("api_is_uat", defaultApiIsUat);
        applyApiConfig(scheme, host, port, formatPort, isUat);

    }

    public static String buildApiUrl(String host) {

        String defaultApiScheme = LeshangxueApplication.getGlobalContext().getResources()
                .getString(R.string.api_scheme);

        String defaultApiPort = LeshangxueApplication.getGlobalContext().getResources()
                .getString(R.string.api_port);

        boolean defaultApiFormatIp = LeshangxueApplication.getGlobalContext().getResources()
                .getBoolean(R.bool.api_format_ip);

        boolean defaultApiIsUat = LeshangxueApplication.getGlobalContext().getResources()
                .getBoolean(R.bool.api_is_uat);

        SharedPreferences sharedPreferences = LeshangxueApplication.getGlobalContext()
                .getSharedPreferences(ObtezoUtils.PREF_FIRST_PREFERENCES, 0);

        String scheme = sharedPreferences.getString("api_scheme", defaultApiScheme);
        String port = sharedPreferences.getString("api_port", defaultApiPort);
        boolean formatPort = sharedPreferences.getBoolean("api_format_ip", defaultApiFormatIp);
        boolean isUat = sharedPreferences.getBoolean("api_is_uat", defaultApiIsUat);

        String apiUrl;
        if (formatPort) {
            if (TextUtils.isEmpty(port)) {
                apiUrl = String.format("%s://%s", scheme, host);
            } else {
                apiUrl = String.format("%s://%s:%s", scheme, host, port);
            }
        } else {
            apiUrl = String.format("%s://%sapi.%s", scheme, isUat ? "uat-" : "",
                    TextUtils.isEmpty(port) ? host : host + ":" + port);
        }

        return apiUrl;
    }

    /**
     * Persists all five settings in one synchronous commit and then applies them. The stored
     * values also become the source that later setApiHost and buildApiUrl calls read.
     */
    public static void saveApiConfig(String apiScheme, String apiHost, String apiPort,
                                     boolean apiFormatIp, boolean apiIsUat) {
        SharedPreferences.Editor editor = LeshangxueApplication.getGlobalContext()
                .getSharedPreferences(ObtezoUtils.PREF_FIRST_PREFERENCES, 0)
                .edit();
        editor.putString("api_scheme", apiScheme);
        editor.putString("api_host_base", apiHost);
        editor.putString("api_port", apiPort);
        editor.putBoolean("api_format_ip", apiFormatIp);
        editor.putBoolean("api_is_uat", apiIsUat);
        editor.commit();

        applyApiConfig(apiScheme, apiHost, apiPort, apiFormatIp, apiIsUat);
    }

    private static void applyApiConfig(String scheme, String apiHost, String apiPort,
                                       boolean formatPort, boolean isUat) {
        if (formatPort) {
            if (TextUtils.isEmpty(apiPort)) {

                apiBaseUrl = String.format("%s://%s", scheme, apiHost);
            } else {
                apiBaseUrl = String.format("%s://%s:%s", scheme, apiHost, apiPort);
            }

            apiBaseUrlAlt1 = apiBaseUrl;
            apiBaseUrlAlt2 = apiBaseUrl;
            seUrl = apiBaseUrl;
            statUrl = apiBaseUrl;
            whiteboardUrl = apiBaseUrl;
            liveUrl = apiBaseUrl;
        } else {
            // The port is appended to the host itself, so every derived URL, hostUrl and
            // currentHost carry it. In direct-host mode apiHost stays bare, so there hostUrl and
            // currentHost have no port even though apiBaseUrl does.
            if (!TextUtils.isEmpty(apiPort)) {
                apiHost = apiHost + ":" + apiPort;
            }

            // With UAT on, every service prefix becomes "uat-api.", "uat-se." and so on. hostUrl
            // never gets the prefix.
            String uatHint = isUat ? "uat-" : "";
            apiBaseUrl = String.format("%s://%sapi.%s", scheme, uatHint, apiHost);
            apiBaseUrlAlt1 = apiBaseUrl;
            apiBaseUrlAlt2 = apiBaseUrl;
            seUrl = String.format("%s://%sse.%s", scheme, uatHint, apiHost);
            statUrl = String.format("%s://%sstat.%s", scheme, uatHint, apiHost);
            whiteboardUrl = String.format("%s://%swb.%s", scheme, uatHint, apiHost);
            liveUrl = String.format("%s://%slive.%s", scheme, uatHint, apiHost);
        }
        currentHost = apiHost;
        hostUrl = String.format("%s://%s", scheme, apiHost);

        // The aliases are plain copies of the values just computed and do not follow later
        // changes. They are refreshed only because this method reassigns them each time it runs.
        ObtezoUtils.apiHost = apiBaseUrl;
        API_BASE_URL = apiBaseUrl;
        BASE_URL = apiBaseUrl;
        API_HOST = apiBaseUrl;
        SERVER_URL = apiBaseUrl;
        LOTTERY_API_URL = apiBaseUrl;
        afantiBaseUrl = apiBaseUrlAlt1;
        apiHost2 = apiBaseUrlAlt2;
        secondaryApiUrl = apiBaseUrlAlt2;
        whiteBoardBaseUrl = whiteboardUrl;
        WHITE_BOARD_API_URL = whiteboardUrl;
        liveApiHost = liveUrl;
        LIVE_API_BASE_URL = liveUrl;
        statisticBaseUrl = statUrl;
        aliveBaseUrl = statUrl;
        webBaseUrl = hostUrl;
        WEB_BASE_URL = hostUrl;
        aE = hostUrl;
        aH = hostUrl;
        ROOT = hostUrl;
        // These three are full URLs, built from apiBaseUrl plus a path, rather than bare paths.
        imageSearchFeedbackUrl = apiBaseUrl + "/image_search/answer_feedback/";
        ANSWER_FEEDBACK_URL = apiBaseUrl + "/image_search/answer_feedback/";
        APP_INSTALL_LOCATION_URL = apiBaseUrl + "/statistic/app_install_location/";
        ObtezoUtils.apiScheme = scheme;
        ObtezoUtils.apiPort = apiPort;
        imageHost = seUrl;
        imagePort = apiPort;

        // The push key choice reads apiBaseUrl, so it has to run after apiBaseUrl is set above.
        // Run any earlier, it would judge the previous host.
        BaiduPushConfig.initBaiduPushKey();
    }

    /** Turns answer polling back on and (re)starts the service that fetches the pending answers. */
    public static void refreshAnswer(Context context) {
        com.obtezo.zuoyeshenqi.afanti.service.ObtezoService.sRefreshEnabled.set(true);
        context.startService(new Intent(context, com.obtezo.zuoyeshenqi.afanti.service.ObtezoService.class));
    }

    /**
     * Shows nothing when the global context is null. Toast.makeText needs a thread with a Looper,
     * normally the main thread.
     */
    public static void showToast(String text) {
        Context context = LeshangxueApplication.getGlobalContext();

        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }


    public static void setDefaultTextSize(int size) {
        defaultTextSize = size;
    }

    public static int getDefaultTextSize() {
        return defaultTextSize;
    }

    public static void setDefaultTextColor(int color) {
        defaultTextColor = color;
    }

    public static int getDefaultTextColor() {
        return defaultTextColor;
    }

    public static void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
    }

    public static int getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }

    /**
     * Returns the input unchanged when isValidPhone accepts it, and otherwise the literal "0". For
     * example, "12345" gives "0".
     */
    public static String validPhoneOrZero(String mobile) {
        return isValidPhone(mobile) ? mobile : "0";
    }

    /**
     * is valid phone ?
     *
     * @param mobile
     * @return
     */
    public static boolean isValidPhone(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return false;
        }
        // The pattern means exactly eleven digits, the first being 1, anchored at both ends.
        // "10000000000" passes. A ten-digit string, a leading "+" or country code, and any spaces
        // or dashes all fail.
        return mobile.matches("^1\\d{10}$");
    }

    /**
     * Hashes the UTF-8 bytes of the input and returns 32 lowercase hex characters, two for each of
     * the 16 digest bytes. A null argument throws NullPointerException at getBytes.
     */
    public static String md5(String string) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte byteData[] = md.digest();
        StringBuffer hexString = new StringBuffer();
        int i;
        for (i = 0; i < byteData.length; i++)
        {
            // Integer.toHexString drops the leading zero for bytes below 0x10, so a "0" is
            // prepended. Byte 0x0A gives "a", which becomes "0a", keeping every byte two
            // characters wide.
            if (Integer.toHexString(0xFF & byteData[i]).length() == 1)
            {
                hexString.append("0").append(Integer.toHexString(0xFF & byteData[i]));
            }
            else
            {
                hexString.append(Integer.toHexString(0xFF & byteData[i]));
            }
        }
        return hexString.toString();
    }

    /**
     * RC4 风格的流加密，加密与解密为同一操作
     */
    public static String rc4(String data, String key) {
        int[] state = new int[256];
        byte[] keyBytes = new byte[256];
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        for (int i = 0; i < 256; i++) {
            // The key repeats cyclically to fill 256 entries: key "ab" gives a, b, a, b and so on.
            // Each char is cast to byte, which keeps only its low 8 bits.
            keyBytes[i] = (byte) key.charAt(i % key.length());
        }
        int j = 0;
        // Key schedule: swaps driven by the key bytes permute state, so the keystream produced
        // below depends on the key.
        for (int i = 0; i < 255; i++) {
            j = (j + state[i] + keyBytes[i]) % 256;
            int temp = state[i];
            state[i] = state[j];
            state[j] = temp;
        }
        char[] input = data.toCharArray();
        char[] output = new char[input.length];
        int x = 0;
        int y = 0;
        // Keystream generation: x steps through 1 to 255 and wraps to 0, y accumulates state[x],
        // and each step swaps two entries before picking the byte XORed with the current char.
        for (int i = 0; i < input.length; i++) {
            x++;
            x %= 256;
            y = (y + state[x]) % 256;
            int temp = state[x];
            state[x] = state[y];
            state[y] = temp;
            output[i] = (char) ((char) state[(state[x] + state[y] % 256) % 256] ^ input[i]);
        }
        return new String(output);
    }

    /**
     * 用户登录状态
     */
    public enum LoginStatus {
        /**
         * Each index equals the constant's ordinal. Where StatusCode has a matching constant the
         * values agree: 0 init, 3 prepare login, 4 logging in, 5 failed.
         */
        INIT_S(0), ANONYMOUS_USER_S(1), ACCOUNT_LOGIN_SUCCESS_S(2), ACCOUNT_PREPARE_LOGIN_S(3), ACCOUNT_LOGINING_S(4), ACCOUNT_LOGIN_FAILED_S(5);

        private int index;

        private LoginStatus(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * 整型转枚举类型
         *
         * @param index
         * @return 枚举类型的变量
         */
        public static LoginStatus intToEnum(int index) {
            // Any value outside 0 to 5 falls through to default and returns null, so callers must
            // null-check before switching on the result.
            LoginStatus ret = null;
            switch (index) {
                case 0:
                    ret = INIT_S;
                    break;
                case 1:
                    ret = ANONYMOUS_USER_S;
                    break;
                case 2:
                    ret = ACCOUNT_LOGIN_SUCCESS_S;
                    break;
                case 3:
                    ret = ACCOUNT_PREPARE_LOGIN_S;
                    break;
                case 4:
                    ret = ACCOUNT_LOGINING_S;
                    break;
                case 5:
                    ret = ACCOUNT_LOGIN_FAILED_S;
                    break;

                default:
                    break;
            }
            return ret;
        }
    }

    /**
     * Int mirrors of the LoginStatus indexes; indexes 1 and 2 have no constant here.
     */
    public static class StatusCode {
        public static final int STATUS_INIT = 0;

        public static final int STATUS_PREPARE_LOGIN = 3;
        public static final int STATUS_LOGINING = 4;
        public static final int STATUS_LOGIN_FAILED = 5;
    }

    /**
     * Holds the push API key chosen for the current host, plus two fixed app identifiers. The key
     * field stays null until applyApiConfig has called initBaiduPushKey.
     */
    public static class BaiduPushConfig {
        public static String baiduPushApiKey;
        public static final String xiaomiPushAppId = "YOUR_XIAOMI_PUSH_APP_ID";
        //推送密钥
        public static final String xiaomiPushAppKey = "YOUR_XIAOMI_PUSH_APP_KEY";

        /**
         * The release key is chosen only when apiBaseUrl contains one of the two production host
         * names. The test is a substring match on the whole URL, so any URL containing either
         * name, including a uat- prefixed one, selects it.
         */
        public static void initBaiduPushKey() {

            boolean isReleaseMode = false;

            // 正式环境的主机使用正式的推送key，其余使用调试key
            if (apiBaseUrl != null) {
                isReleaseMode = apiBaseUrl.contains("mainhost.example")
                        || apiBaseUrl.contains("tutorhost.example");
            }

            baiduPushApiKey = LeshangxueApplication.getGlobalContext().getResources().
                    getString(isReleaseMode ?
                            R.string.baidu_push_api_key : R.string.baidu_push_debug_key);
        }
    }


    /**
     * Returns defaultValue when the key is missing, which is also logged, or when getInt throws,
     * for example on a non-numeric value. org.json coerces numeric strings, so "42" returns 42. A
     * null jsonObject throws NullPointerException.
     */
    public static int getJsonInt(JSONObject jsonObject, String key, int defaultValue) {
        int ret = defaultValue;
        if (jsonObject.has(key)) {
            try {
                ret = jsonObject.getInt(key);
            } catch (JSONException e) {

            }
        } else {
            AppLog.logVerbose("getJsonValue", "key:" + key + " not exits");
        }
        return ret;
    }

    /**
     * getString coerces non-string values to their text form, so a number 5 returns "5". Only a
     * missing key, which is logged, or a thrown JSONException yields defaultValue.
     */
    public static String getJsonString(JSONObject jsonObject, String key, String defaultValue) {
        String ret = defaultValue;
        if (jsonObject.has(key)) {
            try {
                ret = jsonObject.getString(key);
            } catch (JSONException e) {
            }
        } else {
            AppLog.logVerbose("getJsonValue", "key:" + key + " not exits");
        }
        return ret;
    }

    /**
     * Same rules as getJsonInt, with a long result. Numeric strings such as "12345678901" are
     * accepted.
     */
    public static long getJsonLong(JSONObject jsonObject, String key, long defaultValue) {
        long ret = defaultValue;
        if (jsonObject.has(key)) {
            try {
                ret = jsonObject.getLong(key);
            } catch (JSONException e) {
            }
        } else {
            AppLog.logVerbose("getJsonValue", "key:" + key + " not exits");
        }
        return ret;
    }

    /* 转换对方用户的tag信息 */
    public static User.Tag[] parseReplyUserTags(JSONObject jsonObject) {
        // The field is read as a string and parsed again, so it can hold either a JSON array or a
        // string containing one. Each element is also read as text and parsed into an object with
        // name and image_urls. The method returns null when the key is missing, the array is
        // empty, or any element fails, so one bad element discards all tags.
        if (jsonObject.has("reply_user_tags")) {
            try {
                JSONArray jsonArray = new JSONArray(jsonObject.getString("reply_user_tags"));
                if (jsonArray.length() > 0) {

                    User.Tag[] tags = new User.Tag[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String jsonStr = jsonArray.getString(i);
                        JSONObject tempJsonObject = new JSONObject(jsonStr);
                        tags[i] = new User.Tag(tempJsonObject.getString("name"), tempJsonObject.getString("image_urls"));
                    }
                    return tags;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Uses the system display metrics and adds 0.5 to round to the nearest pixel. At density 2.75,
     * 10 dp gives 27.5 + 0.5 = 28. At density 2, -1 dp gives -1.5, which the int cast turns into
     * -1.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5);
    }

    /**
     * The inverse of dpToPx with the same rounding. At density 2.75, 30 px gives 10.909 + 0.5,
     * which becomes 11.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density + 0.5);
    }

    /**
     * 获取ImageLoader的缓存大小
     */
    public static long getDiskCacheSize() {
        // Sums File.length over the direct children of the image cache directory. Nested
        // directories are not walked, and an absent or non-directory cache gives 0.
        File cacheDir = ImageLoader.getInstance().getDiskCache().getDirectory();
        long size = 0;
        if ((cacheDir != null) && cacheDir.isDirectory()) {
            for (File file : cacheDir.listFiles()) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * 判断install_id是否是偶数。
     */
    public static boolean isInstallIdEven() {
        // Parity comes from the last character alone, parsed as a digit, so ids longer than an int
        // still work: "...8352" gives 2, so the result is true. An empty id or a non-digit last
        // character throws.
        String id = UserInfo.getInstance().getInstallId();
        int last = Integer.parseInt(id.substring(id.length() - 1));

        AppLog.logDebug(TAG, "install id last int: " + last);

        return last % 2 == 0;
    }

    /**
     * The whole id is parsed as a long. For example, id "1234567" with mod 100 gives 67. Non-digit
     * ids and ids longer than a long throw NumberFormatException, mod 0 throws
     * ArithmeticException, and a negative id yields a negative result.
     */
    public static int installIdModulo(long mod) {
        String id = UserInfo.getInstance().getInstallId();
        long long_id = Long.parseLong(id);

        return (int) (long_id % mod);
    }

    public static String getChannel() {
        return getChannelName();
    }

    /**
     * Returns one fixed channel string, whatever the build or install source.
     */
    public static String getChannelName() {
        return "cn_afanti_huawei";
    }

    /**
     * Any exception from the lookup turns into the literal "unkown". A null id returned without an
     * exception passes through as null.
     */
    public static String getInstallIdSafe() {
        String id;
        try {
            id = UserInfo.getInstance().getInstallId();
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "getInstallId, error, " + e.toString());
            id = "unkown";
        }

        return id;
    }

    /**
     * The version string, internal version and platform below all come from app resources, so they
     * need the global context to exist.
     */
    public static String getAppVersion() {
        return LeshangxueApplication.getGlobalContext().getResources().getString(R.string.version);
    }

    public static int getInternalVersion() {
        return LeshangxueApplication.getGlobalContext().getResources().getInteger(R.integer.internal_version);
    }

    public static String getRequestPlatform() {
        return LeshangxueApplication.getGlobalContext().getResources().getString(R.string.request_platform);
    }

    /**
     * Reads the default display's current metrics, so the value swaps with the height when the
     * device rotates.
     */
    public static int getScreenWidth() {
        WindowManager windowManager = (WindowManager) LeshangxueApplication.getGlobalContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        WindowManager windowManager = (WindowManager) LeshangxueApplication.getGlobalContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Null until applyApiConfig has run. See currentHost for when the value includes a port.
     */
    public static String getCurrentHost() {
        return currentHost;
    }

    /**
     * Passes null so that extractHost falls back to currentHost. The result may therefore include
     * ":port" in subdomain mode.
     */
    public static String getCurrentDomain() {

        return extractHost(null);
    }

    public static String extractHost(String url) {
        String host;
        if (TextUtils.isEmpty(url)) {
            host = getCurrentHost();
        } else {
            int slashesIndex = url.indexOf("//");
            int startIndex = slashesIndex == -1 ? 0 : slashesIndex + 2;
            int endIndex = url.indexOf('/', startIndex);
            if (endIndex < 0) {
                endIndex = url.length();
            }
            int colonIndex = url.indexOf(':', startIndex);
            if (colonIndex <= 0 || colonIndex >= endIndex) {
                colonIndex = endIndex;
            }

            host = url.substring(startIndex, colonIndex);
        }

        return host;
    }

    /**
     * Only ACCOUNT_LOGIN_SUCCESS_S counts; anonymous, in-progress and failed states all return
     * false.
     */
    public static boolean isLoggedIn() {
        ObtezoUtils.LoginStatus loginStatus = LeshangxueApplication.getGlobalContext().getLoginStatus();
        if (loginStatus == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            return true;
        }

        return false;
    }

    /**
     * check whether is loggined or not, if not, show register activity
     *
     * @param context
     * @return
     */
    public static boolean checkLoginOrRegister(Context context) {
        // Whenever the status is anything but login success, RegisterActivity is started as a side
        // effect and false is returned. The caller should then stop its own action.
        boolean isLoggedin = true;

        if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            Intent intent = new Intent();
            intent.setClass(context, RegisterActivity.class);
            context.startActivity(intent);
            isLoggedin = false;
        }

        return isLoggedin;
    }

    /**
     * A null or empty path, a missing file and a directory all give false.
     */
    public static boolean isExistingFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            return file != null && file.exists() && !file.isDirectory();
        }
        return false;
    }

    public static boolean isFileWithMd5(String filePath, String expectedMd5) {
        // The hash is compared as an exact string, so expectedMd5 must match the case of
        // FileHasher's output.
        if (isExistingFile(filePath)) {
            File file = new File(filePath);
            // TextUtils.equals treats two nulls as equal. So if the hasher returns null and
            // expectedMd5 is null, the result is true.
            return TextUtils.equals(FileHasher.getFileMd5(file), expectedMd5);
        }
        return false;
    }

    /**
     * Only builds a path such as <dir>/<millis>_cropped.jpg; nothing is created. Two calls within
     * the same millisecond return the same path. With no storage directory it shows a toast and
     * returns null.
     */
    public static String createCropImagePath() {

        String cacheDir = StorageUtils.getStorageDirPath(LeshangxueApplication.getGlobalContext());

        if (null != cacheDir) {
            return cacheDir + File.separator + System.currentTimeMillis() + "_cropped.jpg";
        } else {
            ToastUtils2.showShort(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.sdcard));
            return null;
        }
    }

    public static File getCacheFile(String filename) {
        Context context = LeshangxueApplication.getGlobalContext();
        // Find the dir to save cached images
        String cacheDirPath;
        File cacheDir = null;
        // External cache is tried when storage is mounted or is built-in rather than removable.
        // getExternalCacheDir can still return null, which leads to the internal cache below.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cacheDir = context.getExternalCacheDir();
        }

        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        File file;
        // Last resort: a fixed internal path built from the package name. Neither this nor the
        // branches above creates the file or any directory.
        if (cacheDir == null) {
            cacheDirPath = "/data/data/" + context.getPackageName()
                    + "/cache/" + filename;
            file = new File(cacheDirPath);
        } else {
            file = new File(cacheDir.getPath() + File.separator + filename);
        }

        return file;
    }

    /**
     * 提供提示语
     */
    public static String randomHintText(int type) {
        // type takes the HINT_TYPE_ values: 0 picks from questionHints, 1 from wrongAnswerHints,
        // and 2 from searchHints. Any other value returns "".
        String result = "";
        if (type == 0) {
            result = questionHints[new Random().nextInt(questionHints.length)];
        } else if (type == 1) {
            result = wrongAnswerHints[new Random().nextInt(wrongAnswerHints.length)];
        } else if (type == 2) {
            result = searchHints[new Random().nextInt(searchHints.length)];
        }
        return result;
    }

    /**
     * Picked uniformly by randomHintText. The random index is bounded by the array length, so
     * entries can be added or removed freely.
     */
    public static final String wrongAnswerHints[] = {
            "小伙伴们,谁来帮我解一下这道题,我保证认真学!",
            "蓦然回首，答案就在灯火阑珊处。学霸帮帮忙~",
            "我愿用真心的感谢，换诸位学霸一个答案。",
            "我要让全世界都知道，这个答案，被你承包了！",
            "学霸、学神和答案，统统到我碗里来。"
    };

    public static final String questionHints[] = {
            "老师请帮我看看这道题，给个必要过程或解析，谢谢啦~",
            "这道题的知识点我有点不太明白呢，老师教教我嘛...",
            "请老师看下这道题，给我讲解一下解题思路，谢谢。",
            "此题乃神题，小的遇到了点阻碍，请老师指教！",
            "题海险恶，请老师大侠传授我战题绝招！",
    };

    public static final String searchHints[] = {
            "全程英文演讲，从一个个单词开始",
            "飞机上都能背单词，何况手机咯~",
            "据说爱学习的孩纸都爱查单词哦~",
            "搜啊搜啊我的骄傲放纵~",
            "哎哟还没有搜索历史呢，快去搜搜看~",
            "搜个单词，唤醒我机智的脑细胞~"};

    /**
     * Values passed as type to randomHintText.
     */
    public static final int HINT_TYPE_QUESTION = 0;
    public static final int HINT_TYPE_WRONG_ANSWER = 1;
    public static final int HINT_TYPE_SEARCH = 2;

    /**
     * Concatenates AnalyticsNameProvider.convert for each char. Null or empty input returns "",
     * and so does a result that comes out empty after conversion.
     */
    public static String toAnalyticsText(String text) {

        if (TextUtils.isEmpty(text)) {
            return "";
        }

        int len = text.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(AnalyticsNameProvider.convert(text.charAt(i)));
        }

        if (TextUtils.isEmpty(sb.toString())) {
            return "";
        } else {
            AppLog.logDebug(TAG, "analytics text: " + sb.toString());
            return sb.toString();
        }


    }

    /**
     * An empty or null path counts as success and returns true. A missing file or a directory
     * returns false. Otherwise the result of File.delete is returned.
     */
    public static boolean deleteFile(String picturePath) {
        if (TextUtils.isEmpty(picturePath)) {
            return true;
        }
        AppLog.logDebug(TAG, "picturePath " + picturePath);

        File picFile = new File(picturePath);
        if (picFile != null && picFile.exists() && !picFile.isDirectory()) {
            return picFile.delete();
        }
        return false;
    }

    public static void loadWebUrl(WebView webView, String url) {
        if (isLocalFileUrl(url)) {
            String filePath = url.substring(FILE_URL_PREFIX.length());
            try {
                String html = TextFileIo.readFile(new File(filePath));
                if (!TextUtils.isEmpty(html)) {
                    webView.loadDataWithBaseURL(hostUrl, html, "text/html", "UTF-8", null);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            CookieManager2.setCookies(url);

            webView.loadUrl(url, TokenManager.getAuthHeaders());
        }
    }

    /**
     * A case-sensitive prefix test; a null url throws NullPointerException.
     */
    private static boolean isLocalFileUrl(String url) {
        return url.startsWith(FILE_URL_PREFIX);
    }

    /**
     * WebView.postUrl takes no header map, so only the cookies set here go with this POST.
     */
    public static void postWebUrl(WebView webView, String url, byte[] params) {
        CookieManager2.setCookies(url);

        webView.postUrl(url, params);
    }

    /**
     * Reads the whole asset in one call, sized by available(), and decodes it as UTF-8. Any
     * IOException is logged and returns null.
     */
    public static String readAssetText(String assetName) {
        String assetText = null;
        try {
            InputStream is = LeshangxueApplication.getGlobalContext().getAssets().open(assetName);
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            assetText = new String(buffer, "UTF-8");
        } catch (IOException ex) {

            AppLog.logVerbose(TAG, "open json file exception " + ex);
            return null;
        }
        return assetText;
    }

    /**
     * Every element is followed by a comma, including the last: ["a","b"] gives "a,b,", and an
     * empty list gives "". Because String.split drops trailing empty strings, splitByComma turns
     * "a,b," back into ["a","b"].
     */
    public static String joinWithComma(List<String> array) {
        StringBuilder sb = new StringBuilder();
        for (String s : array) {
            sb.append(s);
            sb.append(",");
        }

        return sb.toString();
    }

    /**
     * Null or empty input returns null, not an empty list. The list comes from Arrays.asList, so
     * add and remove throw UnsupportedOperationException.
     */
    public static List<String> splitByComma(String s) {
        return TextUtils.isEmpty(s) ? null : Arrays.asList(s.split(","));
    }

    /**
     * One full turn about the view's centre every 1000 ms, repeated until cancelled. The
     * decelerate interpolator slows the end of each turn.
     */
    public static RotateAnimation createRotateAnimation() {

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new DecelerateInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1000);

        return rotateAnimation;
    }

    /**
     * Returns null only when getText() is null; otherwise the trimmed text, so "  ab \n" gives
     * "ab".
     */
    public static String getTrimmedText(EditText editText) {
        String text = null;
        if (editText.getText() != null) {
            text = editText.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                text = "";
            }
        }
        return text;
    }

    /**
     * Queues a form POST carrying the action plus the common parameters and returns at once; the
     * outcome is not observed here. apiBaseUrl must already have been set by one of the setup
     * calls.
     */
    public static void reportAction(String action){
        FormRequest request=new FormRequest.Builder()
                .setUrl(apiBaseUrl + ObtezoUtils.PATH_RECORD_ACTION_ANALYSIS)
                .putParam("action",action)
                .addCommonParams()
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Unlike md5, every byte is padded to two hex digits and followed by a space: {0x0A, 0xFF}
     * gives "0a ff ", with a trailing space. Null or empty input returns null.
     */
    public static String bytesToHex(byte[] bAry){
        String strTmp = null;
        if (bAry != null && bAry.length > 0){
            StringBuilder sb = new StringBuilder("");
            for(int i=0; i<bAry.length; i++){
                strTmp = Integer.toHexString(bAry[i] & 0xFF);
                if(strTmp.length()<2)
                    sb.append(0);
                sb.append(strTmp+" ");
            }
            return sb.toString();
        } else{
            return null;
        }
    }

    /**
     * 返回显示的图像大小, 宽是屏幕宽0.2933，高是0.2136
     */
    public static ImageSize getImageSize() {
        // Both sizes come from the screen width, so the ratio stays fixed whatever the height. A
        // width of 1080 gives 316.76 and 230.69, which the int casts turn into 316 by 230.
        float width = (float) (ObtezoUtils.getScreenWidth() * 0.2933);
        float height = (float) (ObtezoUtils.getScreenWidth() * 0.2136);
        return new ImageSize((int) width, (int) height);
    }

    /**
     * PAGE_HOME and PAGE_HOME_ALT hold the same string, so comparisons cannot tell them apart.
     */
    public final static String PAGE_HOME = "home";
    public final static String PAGE_HOME_REFRESH = "home_refresh";
    public final static String PAGE_HOME_ALT = "home";

    public final static String PAGE_SEARCH_ANSWER = "search_answer";
    public final static String PAGE_SEARCH_UNANSWERED = "search_unanswered";

    public final static String PAGE_POST_ANSWER = "post_answer";
    public final static String PAGE_POST_UNANSWERED = "post_unanswered";

    public final static String PAGE_MESSAGE = "message";

    /**
     * ---------路径 ---------------
     */
    public final static String PATH_DO_LOGIN = "/do_login/";
    /**
     * Paths are appended to one of the base URLs from applyApiConfig. Each path here begins with
     * '/', matching base URLs that end without one.
     */
    public final static String PATH_THIRD_LOGIN = "/third_login/";
    public final static String PATH_DO_REGISTER = "/do_register/";
    public final static String PATH_RESET_PASSWORD = "/reset_password/";
    public final static String PATH_DO_LOGOUT = "/do_logout/";

    public static final String TENCENT_APP_ID = "YOUR_TENCENT_APP_ID";

    public final static String PATH_MISTAKE_REPORTS = "/api/mistake/reports";

    public final static String PATH_MISTAKE_REPORTS_ALT = "/api/mistake/reports";

    public final static String PATH_MISTAKE_REPORTS_UPLOAD = "/api/mistake/reports/upload";

    public final static String PATH_HANDOUTS_KNOWLEDGE = "/api/white_board/handouts/knowledge/";
    public final static String PATH_HANDOUTS_CHAPTER = "/api/white_board/handouts/chapter/";

    public final static String PATH_PRACTICE_PRACTICES = "/api/practice/practices";

    public final static String PATH_PRACTICE_SUBMITS = "/api/practice/submits";

    public final static String PATH_SUBMIT_USER_FEEDBACK = "/api/submit_user_feedback/";

    public final static String PATH_STUDENT_PREORDERS = "/white_board/appointment/student/preorders/";

    public final static String PATH_HOME_FEED_UPVOTE_SUBMIT = "/home_feed/submit_home_feed_upvote/";
    public final static String PATH_HOME_FEED_UPVOTE_REMOVE = "/home_feed/remove_home_feed_upvote/";
    public final static String PATH_HOME_FEED_COLUMN_LIST = "/home_feed/get_home_feed_column_list/";

    public final static String PATH_COLLECT_IMAGE_SEARCH = "/collect_image_search/";
    public final static String PATH_GET_COLLECTION = "/get_collection/";
    public final static String PATH_TODAY_I_AM_ALIVE = "/today_i_am_alive/";
    public final static String PATH_MARK_RECEIVE_MESSAGE = "/mark_receive_message/";
    public final static String PATH_SUBMIT_STATISTIC_FILE = "/submit_statistic_file/";
    public final static String PATH_MARK_READ_MESSAGE = "/mark_read_message/";
    public final static String PATH_MALL_EXCHANGE = "/mall_exchange/";
    public final static String PATH_GET_MALL_INDEX = "/get_mall_index/";
    public final static String PATH_MALL_NEW = "/v2/mall/new/";
    /**
     * Ends in an open query parameter, so its value is appended directly after this string.
     */
    public final static String PATH_MALL_DUIBA_LOGIN = "/mall/duiba/login/?dbredirect=";
    public final static String PATH_GET_MALL_RECORD = "/get_mall_record/";
    public final static String PATH_CHANGE_USER_REAL_NAME = "/change_user_real_name/";
    public final static String PATH_PRE_SEEK_FOR_HELP = "/post/pre_seek_for_help/";
    public static final String PATH_GET_INVITE_CODE = "/get_invite_code/";
    public static final String PATH_SEND_INVITE_CODE = "/send_invite_code/";
    public static final String PATH_LATEST_ACTIVITY = "/latest_activity/get_latest_activity/";
    public static final String PATH_UPLOAD_IMAGE = "/upload/upload_image/";
    public static final String PATH_GET_GLOBAL_PARAM = "/get_global_param/";
    public static final String PATH_LIGHTHOUSE = "/lighthouse/";
    public static final String PATH_AFTPINGTEST = "/aftpingtest/";
    public static final String PATH_IMAGE_SEARCH_RESULT = "/image_search/get_image_search_result/v1/";
    public static final String PATH_IMAGE_SEARCH_SUBMIT_POST = "/image_search/submit_post/";
    public static final String PATH_IMAGE_SEARCH_GET_POSTS = "/image_search/get_posts/";
    public static final String PATH_GET_USER_INFO = "/get_user_info/";
    public static final String PATH_SEND_FIRST_INSTALL_INFO = "/send_first_install_info/";
    public static final String PATH_SEND_FIRST_OPEN_USER_INFO = "/send_first_open_user_info/";
    public static final String PATH_INSTALL_RECORD = "/install_record/";
    public static final String PATH_CHANGE_USER_NAME = "/change_user_name/";
    public static final String PATH_CHANGE_USER_INFO = "/change_user_info/";
    public static final String PATH_CHANGE_USER_PHOTO = "/change_user_photo/";
    public static final String PATH_IMAGE_SEARCH_GET_MESSAGE = "/image_search/get_message/";
    public static final String PATH_GET_VERIFICATION_CODE = "/get_verification_code/";
    public static final String PATH_VERIFY_VERIFICATION_CODE = "/verify_verification_code/";
    public static final String PATH_UPDATE_USER_PUSH_INFO = "/update_user_push_info/";
    public static final String PATH_GET_OTHER_USER_INFO = "/get_other_user_info/";
    public static final String PATH_PUNISH_A = "/punish_a/";
    public static final String PATH_GET_RELATED_USERS = "/get_related_users/";
    public static final String PATH_ATTENTION = "/attention/";
    public static final String PATH_GET_TASK_LIST = "/get_task_list/";
    public static final String PATH_GET_TASK_REWARD = "/get_task_reward/";
    public static final String PATH_SYSTEM_GET_AD_INFO = "/system/get_ad_info/";
    public static final String PATH_HOME_FEED_PAGE = "/home_feed/get_home_feed_page/";
    /**
     * Ends with "?", so query parameters follow directly with no further separator.
     */
    public static final String PATH_HOME_FEED_INFO = "/home_feed/get_home_feed_info/?";
    public static final String PATH_COLLECT_HOME_FEED = "/home_feed/collect_home_feed/";
    public static final String PATH_HOME_FEED_COLLECTION = "/home_feed/get_home_feed_collection/";
    public static final String PATH_CHECK_USER_COLLECT = "/home_feed/check_user_collect/";
    public static final String PATH_SHARE_HOME_FEED = "/home_feed/share_home_feed/";
    public static final String PATH_SUBMIT_HOME_FEED_COMMENT = "/home_feed/submit_home_feed_comment/";
    public static final String PATH_GET_HOME_FEED_COMMENT = "/home_feed/get_home_feed_comment/";
    public static final String PATH_SUBMIT_EXERCISE_RESULT = "/my_notebook/submit_exercise_result/";
    public static final String PATH_GET_USER_EXERCISE_INFO = "/my_notebook/get_user_exercise_info/";
    public static final String PATH_TEACHERS_MIX_LIST = "/white_board/teachers/mix_list/";
    public static final String PATH_TEACHERS_DISCOVERY_LIST = "/white_board/teachers/discovery_list/";
    public static final String PATH_WB_GET_TEACHER_DETAIL = "/white_board/wb_get_teacher_detail/";
    public static final String PATH_WB_GET_STUDENT_COMMENTS = "/white_board/wb_get_student_comments/";
    public static final String PATH_WB_PREPARE_CONNECT = "/white_board/wb_prepare_connect/";
    public static final String PATH_QUALITY_PRE_CONNECTION = "/quality_course/pre_connection/";
    public static final String PATH_WB_TEACHERS = "/white_board/teachers/";
    public static final String PATH_TEACHER_ONLINE_REMINDING = "/white_board/teacher/online_reminding/";
    public static final String PATH_TEACHER_STATUS = "/white_board/teacher/status/";
    public static final String PATH_TEACHER_INFORM_RANDOM = "/white_board/teacher/inform_online/random/";
    public static final String PATH_TEACHER_INFORM_PREPARE = "/white_board/teacher/inform_online/prepare/";
    public static final String PATH_TEACHER_INFORM_PUSH = "/white_board/teacher/inform_online/push/";
    public static final String PATH_WB_GET_TUTOR_RECORDS = "/white_board/wb_get_tutor_records/";
    public static final String PATH_WB_SUBMIT_TUTOR_COMMENT = "/white_board/wb_submit_tutor_comment/";
    public static final String PATH_WB_GET_TEACHER_INFO = "/white_board/wb_get_teacher_info/";
    public static final String PATH_WB_GET_COMMENT_TAGS = "/white_board/wb_get_comment_tags/";
    public static final String PATH_WB_GET_AUDIO_VIDEO_INFO = "/white_board/wb_get_audio_video_info/";
    public static final String PATH_WB_GET_ASSIGN_INFO = "/white_board/wb_get_assign_info/";
    public static final String PATH_WB_ASSIGN_TUTOR = "/white_board/wb_assign_tutor/";
    public static final String PATH_WB_SUBMIT_QUESTION_IMAGE = "/white_board/wb_submit_question_image/";
    /**
     * Placeholders in braces, such as {tutor_record_id}, must be replaced by the caller; nothing
     * in this class fills them in.
     */
    public static final String PATH_WB_TUTOR_PAY = "/white_board/tutor_records/{tutor_record_id}/tutor_pay/";
    public static final String PATH_WB_SHARE_RED_PACKET = "/white_board/share_red_packet/";
    public static final String PATH_WB_SMART_COMMEND_TEACHER = "/white_board/wb_smart_commend_teacher/";
    public static final String PATH_WB_RECOMMEND_TEACHER = "/white_board/wb_recommend_teacher/";
    public static final String PATH_IMAGE_SEARCH_RESULT_FEEDBACK = "/image_search/result_feedback/";
    public static final String PATH_IMAGE_SEARCH_SUBMIT_COMMENT = "/image_search/submit_comment/";
    public static final String PATH_IMAGE_SEARCH_SUBMIT_COMMENT_DIALOGUE = "/image_search/submit_comment_for_dialogue/";
    public static final String PATH_IMAGE_SEARCH_GET_POST_COMMENTS = "/image_search/get_post_comments/";
    public static final String PATH_IMAGE_SEARCH_COMMENT_FEEDBACK = "/image_search/comment_feedback/";
    public static final String PATH_IMAGE_SEARCH_SEEK_FOR_HELP = "/image_search/seek_for_help/";
    public static final String PATH_IMAGE_SEARCH_DIRECT_SUBMIT_POST = "/image_search/direct_submit_post/";
    public static final String PATH_IMAGE_SEARCH_COMMENT_REPORT = "/image_search/comment_report/";
    public static final String PATH_GET_VERIFICATION_CODE2 = "/get_verification_code2/";
    public static final String PATH_IMAGE_SEARCH_MODIFY_POST = "/image_search/modify_post/";
    public static final String PATH_IMAGE_SEARCH_COMMENTS_BY_USER = "/image_search/get_comments_by_user/";
    public static final String PATH_IMAGE_SEARCH_DIALOGUE_DETAIL = "/image_search/get_dialogue_detail/";
    /**
     * A full URL rather than a path. It is reassigned by applyApiConfig and is null before the
     * first call.
     */
    public static String ANSWER_FEEDBACK_URL;
    public static final String PATH_IMAGE_SEARCH_AFANTIX_STATISTIC = "/image_search/afantix_statistic/";
    public static final String PATH_IMAGE_SEARCH_UPDATE_INFO = "/image_search/get_update_info/a/";
    public static final String PATH_STUDENT_VERSIONS = "/white_board/appointment/student/versions/";
    public static final String PATH_STUDENT_ACCOUNT = "/white_board/appointment/student/account/";
    public static final String PATH_APPOINTMENT_CHECK = "/white_board/appointment/check/";
    public static final String PATH_IMAGE_SEARCH_GET_POST = "/image_search/get_post/";
    public static final String PATH_IMAGE_SEARCH_DO_SHARE = "/image_search/do_share/";
    public static final String PATH_IMAGE_SEARCH_SUBMIT_QUESTION_IMAGE = "/image_search/submit_question_image/";
    public static final String PATH_IMAGE_SEARCH_SUBMIT_IMAGE_RESULT = "/image_search/submit_image_and_get_result/v1/";
    public static final String PATH_HW_LOGIN = "/api/hw/login/";
    public static final String PATH_HW_BINDING = "/api/hw/binding/";
    public static final String PATH_SYNC_NOTEBOOK = "/my_notebook/sync_notebook/";
    public static final String PATH_SUBMIT_NOTE = "/my_notebook/submit_note/";
    public static final String PATH_STUDENT_PREORDER = "/white_board/appointment/student/preorder/";
    public static final String PATH_STUDENT_PREORDER_ALT = "/white_board/appointment/student/preorder/";
    public static final String PATH_STUDENT_GLOBAL_PARAM = "/white_board/appointment/student/global_param/";
    public static final String PATH_STUDENT_TEACHERS = "/white_board/appointment/student/teachers/";
    public static final String PATH_STUDENT_TEACHERS_ALT = "/white_board/appointment/student/teachers/";
    public static final String PATH_WB_TUTOR_RECORDS = "/white_board/tutor_records/";
    public static final String PATH_APPOINTMENT_EVENT_TRACKING = "/white_board/appointment/event_tracking/";
    public static final String PATH_WB_RED_PACKET_ACTIVITY = "/white_board/red_packet_activity/";
    public static final String PATH_QUALITY_LESSON_ORDERS = "/quality_course/lesson_orders";
    public static final String PATH_QUALITY_LESSON_MATERIALS = "/quality_course/lesson_materials/";
    public static final String PATH_WX_PREPARE_PAY = "/pay_interface/wx_prepare_pay/";
    public static final String PATH_ALI_PREPARE_PAY = "/pay_interface/ali_prepare_pay/";
    public static final String PATH_WPAY_PREPARE_PAY = "/pay_interface/wpay_prepare_pay/";
    public static final String PATH_CMB_PREPARE_PAY = "/pay_interface/cmb_prepare_pay/";
    public static final String PATH_QQ_PREPARE_PAY = "/pay_interface/qq_prepare_pay/";
    public static final String PATH_HW_PREPARE_PAY = "/pay_interface/hw_prepare_pay/";
    public static final String PATH_SERIES_ORDER_HW_PREPARE_PAY = "/white_board/appointment/student/series_orders/payments/{payment_id}/hw_prepare_pay/";
    public static final String PATH_USE_CHARGE_CODE = "/pay_interface/use_charge_code/";
    public static final String PATH_RECHARGE_RECORDS = "/pay_interface/recharge_records/";
    public static final String PATH_WHITEBOARD_PACKAGE_RECORDS = "/pay_interface/whiteboard_package_records/";
    public static final String PATH_ACTIVE_WHITEBOARD_PACKAGE = "/pay_interface/active_white_board_package/";
    public static final String PATH_CONSUME_RECORDS = "/pay_interface/consume_records/";
    public static final String PATH_GET_REMAIN_BALANCE = "/pay_interface/get_remain_balance/";
    public static final String PATH_GET_REMAIN_BALANCE2 = "/pay_interface/get_remain_balance2/";
    public static final String PATH_PREPAY_MESSAGE = "/pay_interface/prepay_message/";
    public static final String PATH_RED_PACKETS = "/pay_interface/red_packets/";
    public static final String PATH_PAY_RECORDS = "/pay_interface/records/";
    public static final String PATH_GET_APP_LOADING_PAGE = "/get_app_loading_page/";
    public static final String PATH_SYSTEM_GET_LOADING_PAGES = "/system/get_loading_pages/";
    public static final String PATH_QUESTION_FEEDBACK = "/question_feedback/";
    public static final String PATH_GET_APP_SKIN_INFO = "/get_app_skin_info/";
    public static final String PATH_BUY_APP_SKIN = "/app_skin/buy_app_skin/";
    public static final String PATH_POST_ANSWERED_POSTS = "/post/get_answered_posts/";
    public static final String PATH_POST_FLYING_INFO = "/post/get_flying_info/";
    public static final String PATH_POST_SEEK_HELP_INFO = "/post/get_seek_help_info/";
    public static final String PATH_LIVE_WHITEBOARD_INTRO = "/latest_activity/show_activity_html/?activity=white_board/intro";
    public static final String PATH_TOOLS_SUBMIT_STUDY = "/tools/submit_study/";
    public static final String PATH_TOOLS_STUDY_HISTORY = "/tools/study_history/";
    public static final String PATH_STATISTIC = "/statistic";
    /**
     * A full URL, set by applyApiConfig from apiBaseUrl.
     */
    public static String APP_INSTALL_LOCATION_URL;
    public static final String PATH_ANSWER_STUDENT_HOMEWORK_REMAIN = "/answer/get_student_homework_remain/";
    public static final String PATH_COMPOSITION_HOT = "/composition/hot/";
    /**
     * The _EN variants already carry "?lang=en", so any further parameter must be joined with "&",
     * not "?".
     */
    public static final String PATH_COMPOSITION_HOT_EN = "/composition/hot/?lang=en";
    public static final String PATH_COMPOSITION_SEARCH = "/composition/search/";
    public static final String PATH_COMPOSITION_SEARCH_EN = "/composition/search/?lang=en";
    public static final String PATH_COMPOSITION_COLLECT_STATUS = "/composition/collect_status/";
    public static final String PATH_COMPOSITION_COLLECT_STATUS_EN = "/composition/collect_status/?lang=en";
    public static final String PATH_COMPOSITION_COLLECT = "/composition/collect/";
    public static final String PATH_COMPOSITION_COLLECT_EN = "/composition/collect/?lang=en";
    public static final String PATH_COMPOSITION_COLLECTION_BOOK = "/composition/collection_book/";
    public static final String PATH_COMPOSITION_COLLECTION_BOOK_EN = "/composition/collection_book/?lang=en";
    public static final String PATH_COMPOSITION_SPECIAL_PAPER = "/composition/special_paper/";
    public static final String PATH_COMPOSITION_SPECIAL_PAPER_EN = "/composition/special_paper/?lang=en";
    public static final String PATH_EN_WORDS_SEARCH = "/en_words/search/";
    /**
     * Used by reportAction.
     */
    public static final String PATH_RECORD_ACTION_ANALYSIS = "/system/record_action_analysis/";
    public static final String PATH_EN_WORDS_COLLECT = "/en_words/collect/";
    public static final String PATH_EN_WORDS_COLLECTION = "/en_words/collection/";
    public static final String PATH_HOMEWORK_SEARCH = "/homework/search/";
    public static final String PATH_HOMEWORK_FEEDBACK = "/homework/feedback/";
    /**
     * The live paths have fixed version segments (v1 or v2) and brace placeholders to fill in.
     */
    public final static String PATH_LIVE_GRADES = "/api/live/v2/app/course/grades";
    public final static String PATH_LIVE_COURSES = "/api/live/v1/app/courses";
    public final static String PATH_LIVE_TEACHER_COURSES = "/api/live/v1/teachers/{teacher_id}/courses";
    public final static String PATH_LIVE_COURSE_DETAIL = "/api/live/v1/app/courses/{course_id}";
    public final static String PATH_LIVE_TEACHER = "/api/live/v1/teachers/{teacher_id}";
    public final static String PATH_LIVE_MERCHANT_COURSES = "/api/live/v1/merchant/courses";
    public final static String PATH_LIVE_MERCHANT_COURSES_SLASH = "/api/live/v1/merchant/courses/";
    public final static String PATH_LIVE_MERCHANT_CLASSES = "/api/live/v1/merchant/classes/";
    /**
     * Ends with an open courseId parameter, so the id is appended directly.
     */
    public final static String PATH_LIVE_COURSE_DETAIL_HTML = "/web/m/161026/course-detail.html?courseId=";
    public final static String PATH_LIVE_CLASS_COMMENTS = "/api/live/v1/classes/{class_id}/comments";
    public final static String PATH_LIVE_CONSUME_RECORDS = "/api/live/v1/user/consume_records";
    public final static String PATH_LIVE_MIN_VERSION = "/api/live/v1/versions/min";
    public final static String PATH_LIVE_COUPONS = "/api/live/v2/coupons";
    public final static String PATH_LIVE_OPCOUPONS = "/api/live/v2/opcoupons/{opcoupon_id}/coupons";
    public final static String PATH_LIVE_CLASS_OPERATIONS = "/api/live/v2/classes/{class_id}/operations";

    /**
     * ---------------key of SharedPreferences start---------------
     */
    public static final String KEY_FIRST_INTO_NEW_FAVORITE = "APP_FIRST_INTO_NEW_FAVORITE_ACTIVITY";
    public static final String KEY_FIRST_INTO_AFANTIMATH = "APP_FIRST_INTO_AFANTIMATH";
    public static final String KEY_SHOW_WHITEBOARD = "show_whiteboard";
    public static final String KEY_SHOW_WHITEBOARD_GUIDE = "show_whiteboard_guide";
    public static final String KEY_SHOW_CAMERA_TIP = "is_show_camera_tip";
    public static final String KEY_SHOW_TOOLBAR_TIP = "is_show_toolbar_tip";
    /**
     * ---------------key of SharedPreferences end---------------
     */

    public static final int CODE_H = 16;
    public static final int CODE_I = 17;
    public static final int CODE_J = 19;
    public static final int CODE_K = 18;
    public static final int CODE_L = 20;
    public static final int CODE_M = 21;
    public static final int CODE_N = 22;

    public static final String KEY_TIP_TITLE = "tip_tittle";

    /**
     * Compile-time constants are inlined into every class that reads them, so changing one needs
     * those classes rebuilt too.
     */
    public static final boolean FLAG_B = false;

    public static final boolean FLAG_A = false;

    public static final int CODE_A = 9;
    public static final int CODE_B = 10;
    public static final int CODE_C = 11;
    public static final int CODE_D = 12;
    public static final int CODE_E = 13;
    public static final int CODE_F = 15;
    public static final int CODE_G = 14;
    public static final int CODE_O = 100;
    public static final int CODE_P = 1;
    /**
     * Some values repeat across groups: CODE_I and CODE_R are both 17, CODE_K and CODE_S both 18,
     * and CODE_J and CODE_T both 19. The same switch cannot use two of these as case labels.
     */
    public static final int CODE_R = 17;
    public static final int CODE_S = 18;
    public static final int CODE_T = 19;
    public static final int CODE_W = 1;
    public static final int CODE_X = 2;
    public static final int CODE_Y = 3;
    public static final int CODE_Z = 4;
    public static final int CODE_AN = 1;
    public static final int CODE_AO = 2;
    public static final int CODE_AP = 3;
    public static final int CODE_AQ = 4;
    public static final int CODE_AR = 5;

    public static final int FLAG_C_3 = 3;

}
