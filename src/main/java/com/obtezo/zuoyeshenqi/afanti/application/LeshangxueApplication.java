/*
 * The process-wide Android application object: it installs MultiDex, loads the saved user session
 * and sets up the image loader, analytics, WeChat, video and push SDKs before any activity starts.
 * attachBaseContext runs first; it publishes the static instance and, on pre-Lollipop devices,
 * blocks while a separate ":dex" process shows a loading screen. onCreate then returns at once in
 * every process except "com.obtezo.toptutor", so the helper processes skip all SDK setup. The user
 * profile moves between the UserInfo singleton and AppPreferences: loadUserInfo reads it,
 * saveUserInfo and saveUserPreferences write it, and clearUserPreferences wipes it. The static
 * loginStatus is in memory only and is persisted solely by onLoginSuccess and onLoginFailed.
 */
package com.obtezo.zuoyeshenqi.afanti.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.adhoc.adhocsdk.AdhocTracker;
import com.adhoc.config.AdhocConfig;
import com.gensee.common.GenseeConfig;
import com.gensee.room.RtSdk;
import com.gensee.taskret.OnTaskRet;
import com.gensee.vod.VodSite;
import com.huawei.android.hms.agent.HMSAgent;
import com.obtezo.zuoyeshenqi.afanti.activity.DexLoadingActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.Code;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils.LoginStatus;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.AnalyticsInitializer;
import unnamed.AnalyticsNameProvider;
import unnamed.ApiConfig;
import unnamed.AppDatabaseHelper;
import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.AppSettings;
import unnamed.AppStartupManager;
import unnamed.BitmapUtil;
import unnamed.ConnectionManager;
import unnamed.CookieManager2;
import unnamed.CrashReporter;
import unnamed.InstallationIdManager;
import unnamed.MultiDexInstaller;
import unnamed.OkHttpImageDownloader;
import unnamed.SkinManager;
import unnamed.StudyClockManager;

public class LeshangxueApplication extends Application implements AnalyticsNameProvider{
    private static final String TAG = "LeshangxueApplication";
    /**
     * Set in both attachBaseContext and onCreate, so getGlobalContext works in code that runs
     * during MultiDex install and in every process, including those where onCreate returns early.
     */
    static LeshangxueApplication sInstance;
    private static MediaStateReceiver mediaReceiver;
    /**
     * Marker file used by installMultiDex: its presence makes the main process keep waiting for
     * the ":dex" process.
     */
    private static final String dexFilePath = "/sdcard/dex";
    /**
     * Created and registered once in initWeChat; null in processes that skip onCreate's setup.
     */
    public static IWXAPI wxApi;
    /**
     * In-memory state only; initUserState overwrites this default from the saved user and
     * LOGIN_STATUS preference on each start of the main process.
     */
    static LoginStatus loginStatus = LoginStatus.INIT_S;
    public static boolean isReady = false;
    public static Boolean isDebug = false;

    /**
     * Keeps externalStorageMounted in step with media broadcasts. Eject and removed clear the
     * flag; mounted re-reads the real storage state. The shared, unmounted and checking actions
     * are also delivered but leave the flag unchanged.
     */
    class MediaStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_MEDIA_EJECT) ||  action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                externalStorageMounted.set(false);
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                externalStorageMounted.set(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the process check, so the reflection tweak applies to the ":dex" and other
        // helper processes as well.
        disableHiddenApiWarning();
        // Every init below is skipped in secondary processes; those processes still get MultiDex
        // from attachBaseContext.
        if (!isCurrentProcess("com.obtezo.toptutor")) {
            return;
        }

        AppLog.info("SVR", "application::onCreate +++++ ");
        LeshangxueApplication.sInstance = this;

        // 初始化Crash Reporter
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter.getInstance());

        // 初始化皮肤管理器
        SkinManager.getInstance().init(this);

        ApiConfig.setContext(LeshangxueApplication.this);
        // Must come after ApiConfig.setContext and the sInstance assignment, because initUserState
        // calls getGlobalContext and initImageLoader builds on it.
        initUserState();

        if(AppSettings.getBoolean("TD_ENABLED", this)) {
            // Store channel "cn_afanti_yingyongbao" is reported as "Sjqq_2"; every other build
            // reports the OBTEZO_CHANNEL setting.
            AnalyticsInitializer.init(this, "YOUR_TALKINGDATA_APP_ID",
                    TextUtils.equals(ObtezoUtils.getChannelName(), "cn_afanti_yingyongbao") ? "Sjqq_2" : AppSettings.getString("OBTEZO_CHANNEL"));
            TCAgent.init(this);
        }

        // Overwrites the field's default of true, so isPpucChannel holds true only on the ppuc
        // channel once the main process is initialised.
        if(TextUtils.equals(ObtezoUtils.getChannelName(), "cn_afanti_ppuc")) {
            isPpucChannel = true;
        } else {
            isPpucChannel = false;
        }
        if (isPpucChannel) {
            StudyClockManager.getInstance(this).loadSettings();
        }
        // Must run before any isExternalStorageMounted call; until then the flag keeps its default
        // of true.
        registerMediaReceiver();
        Analytics.startPageByName("starting_afanti", this);

        initVodSdk();
        initAdhoc();
        startCodeThread();
        initScreenMetrics();

        if ("cn_afanti_huawei".equalsIgnoreCase(ObtezoUtils.getChannelName())){
            HMSAgent.init(this);
        }

    }


    @Override
    public void onTerminate(){
        super.onTerminate();
        // Called whatever the channel, although HMSAgent.init runs only on the huawei channel.
        HMSAgent.destroy();
    }

    public static int screenHeight;
    public static int screenWidth;
    /** A large-screen device: whiteboard photos go to the pad camera. */
    public static boolean isPad;
    /**
     * Stores the default display's pixel size in the static fields, taken once at startup, so
     * later rotation does not update them.
     */
    private void initScreenMetrics(){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth  = dm.widthPixels;
        isPad = unnamed.ScreenUtils2.isTablet();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LeshangxueApplication.sInstance = this;
        // attachBaseContext runs before onCreate, so classes outside the main dex must be
        // installed here before any code reaches them.
        installMultiDex();
    }

    private void installMultiDex() {
        long lackOfDexBeginTime= System.currentTimeMillis();
        AppLog.debug(TAG, "installMultiDex " + android.os.Process.myPid());
        // Blocking only happens below API 21, when this version has not yet been recorded under
        // DEX_INSTALL, and when this is not the ":dex" process itself; on later launches of the
        // same version the check is skipped.
        if(Build.VERSION.SDK_INT < 21 && !AppPreferences.getInstance().get("DEX_INSTALL","").equals(ObtezoUtils.getAppVersion())  && !isCurrentProcess("com.obtezo.toptutor" + ":dex")) {
            Intent intent = new Intent(this, DexLoadingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            File dexFile = new File(dexFilePath);
            try {
                // createNewFile returns false when the marker already exists; then nothing waits
                // and DEX_INSTALL is not written, so the next launch tries again.
                if(dexFile.createNewFile()) {
                    // wait until the marker file is gone, for at most 20 seconds
                    while(dexFile.exists() && System.currentTimeMillis() - lackOfDexBeginTime < 20000) {
                        Thread.sleep(100);
                    }
                    AppPreferences.getInstance().put("DEX_INSTALL", ObtezoUtils.getAppVersion()).commit();
                }
            } catch (IOException | InterruptedException e) {
                // A failed file create or an interrupt also records the version, so a failure here
                // is not repeated on every launch.
                AppPreferences.getInstance().put("DEX_INSTALL", ObtezoUtils.getAppVersion()).commit();
            }
        }
        AppLog.debug(TAG, "installMultiDex sec " + android.os.Process.myPid());
        // Every process except ":dex" installs MultiDex here, including the main one after the
        // wait above.
        if (!isCurrentProcess("com.obtezo.toptutor:dex")){
            MultiDexInstaller.install(this);
        }
    }

    /**
     * Finds the running-process entry with this pid and compares its name exactly; returns false
     * when no entry matches the pid.
     */
    private boolean isCurrentProcess(String processName){
        int pid  = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                if(appProcess.processName.equals(processName)){
                    return true;
                }else{
                    return false;
                }
            }
        }
        return false;
    }

    private void initAdhoc(){
        AdhocTracker.init(new AdhocConfig.Builder().context(this).appKey("YOUR_ADHOC_APP_KEY").build());
    }

    private void startCodeThread() {
        // Only the Code constructor runs, on its own thread; the instance is discarded when run
        // returns.
        Thread t = new Thread(){
            @Override
            public void run() {
                Code code = new Code();
            }
        };
        t.start();
    }

    private void initVodSdk() {
        // Both the Gensee VOD init and the native library load happen only when whiteboard support
        // was detected; releaseVodSdk checks the same flag.
        if(AppStartupManager.whiteboardSupported) {
            GenseeConfig.thirdCertificationAuth = true;

            // The completion callback is empty, so a failed VOD init is not reported anywhere.
            VodSite.init(getApplicationContext(), new OnTaskRet() {
                @Override
                public void onTaskRet(boolean success, int code, String msg) {
                }
            });
            RtSdk.loadLibrarys();
        }
    }

    public void releaseVodSdk(){
        if(AppStartupManager.whiteboardSupported) {
            VodSite.release();
        }
    }

    public static LeshangxueApplication getGlobalContext() {
        return sInstance;
    }

    public static boolean isExternalStorageMounted() {
        return externalStorageMounted.get();
    }

    /**
     * Defaults to true so callers see storage as available before registerMediaReceiver seeds it
     * with the real state.
     */
    private static AtomicBoolean externalStorageMounted = new AtomicBoolean(true);

    private void registerMediaReceiver() {
        // Seeds the flag with the current state, since the receiver only reacts to later changes.
        externalStorageMounted.set(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI; without this data scheme the filter would match none
        // of them.
        intentFilter.addDataScheme("file");
        intentFilter.setPriority(1000);

        mediaReceiver = new MediaStateReceiver() ;
        registerReceiver(mediaReceiver, intentFilter);
    }

    public static boolean isPpucChannel = true;

    private boolean initDone = false;

    /**
     * Order matters: the API host is set first, the singleton is wiped and refilled from
     * preferences, and only then is loginStatus derived from the loaded user ID.
     */
    private void initUserState() {

        ObtezoUtils.initApiHost();
        // clear info of previous user and pick up needed info
        clearUserInfo();
        loadUserInfo();

        // loadUserInfo uses -1 as the default for the USER key, so a device with no saved user is
        // treated as anonymous.
        if (UserInfo.getInstance().userID == -1) {
            loginStatus = LoginStatus.ANONYMOUS_USER_S;
        } else {
            // A saved user with no stored LOGIN_STATUS is restored as ACCOUNT_PREPARE_LOGIN_S.
            loginStatus = LoginStatus.intToEnum(AppPreferences.getInstance().get("LOGIN_STATUS", LoginStatus.ACCOUNT_PREPARE_LOGIN_S.getIndex()));
        }
        AppLog.debug(TAG, "loginStatus " + getGlobalContext().getLoginStatus());
        initImageLoader();
        initWeChat();
    }

    /**
     * Expects a JSON array whose element at index 1 is a string holding the user object, for
     * example [0, "{...}"]. Any parse error is swallowed and nothing is saved.
     */
    public void saveUserInfo(String response, String password, String source) {
        try {
            String userJson = new JSONArray(response).getString(1);
            saveUserInfo(new JSONObject(userJson), password, source);
        } catch (Exception e) {
        }
    }

    public void saveUserInfo(JSONObject params) {
        saveUserInfo(params, "", "aishangxue");
    }

    /**
     * Fills the UserInfo singleton from the JSON, then mirrors it into preferences in one commit.
     * USER_ID stores the telephone number, not the numeric user ID. An exception anywhere, even in
     * parsing, is swallowed, so the in-memory and stored profile can differ.
     */
    public void saveUserInfo(JSONObject params, String password, String source) {
        try {
            UserInfo.getInstance().initWithJSONObject(params);
            AppPreferences.getInstance()
                    .put("USER", UserInfo.getInstance().userID)
                    .put("USER_NAME", UserInfo.getInstance().getName())
                    .put("ICON_URL", UserInfo.getInstance().iconURL)
                    .put("TELEPHONE_NUMBER", UserInfo.getInstance().getTelephone())
                    .put("ACCOUNT_BALANCE", UserInfo.getInstance().getAccount_balance())
                    .put("PASSWORD", password)
                    .put("SOURCE", source)
                    .put("USER_ID", UserInfo.getInstance().getTelephone())
                    .put("NUM_ACCEPTED", UserInfo.getInstance().getNum_accepted())
                    .put("NUM_ACCEPTING", UserInfo.getInstance().getNum_accepting())
                    .put("NUM_POST", UserInfo.getInstance().getNum_post())
                    .put("NUM_REPLY", UserInfo.getInstance().getNum_reply())
                    .put("NUM_SEARCH", UserInfo.getInstance().getNum_search())
                    .put("STAR_SIGN", UserInfo.getInstance().getStar_sign())
                    .put("SEXTUAL", UserInfo.getInstance().getSextual())
                    .put("AGE", UserInfo.getInstance().getAge())
                    .put("GRADE", UserInfo.getInstance().getGrade())
                    .put("BIRTH_DAY", UserInfo.getInstance().getBirthdayString())
                    .put("QQ", UserInfo.getInstance().getQQ())
                    .put("NUM_ATTENTION", UserInfo.getInstance().getAttentionNum())
                    .put("NUM_FUN", UserInfo.getInstance().getFanNum())
                    .put("INVITE_CODE", UserInfo.getInstance().getInviteCode())
                    .put("USER_TYPE", UserInfo.getInstance().getUserType())
                    .put("USED_INVITE_CODE", UserInfo.getInstance().getUsedInviteCode())
                    .put("USER_CERTIFY", UserInfo.getInstance().getUserCertify())
                    .put("SECRET_USER_ID", UserInfo.getInstance().getSecretId())
                    .commit();
            // Runs after the commit so the refreshed user agent and the cached icon both see the
            // new user.
            ConnectionManager.getInstance().refreshUserAgent();
            cacheUserIcon(UserInfo.getInstance().iconURL);
        } catch (Exception e) {
            // Do nothing right now.
        }
    }

    public void saveAccountBalance(int balance) {
        try {
            AppPreferences.getInstance()
                    .put("ACCOUNT_BALANCE", balance)
                    .commit();
        } catch(Exception e) {
        }
    }

    public void saveSecretUserId(String secretUserId) {
        AppPreferences.getInstance()
                .put("SECRET_USER_ID", secretUserId)
                .commit();

    }

    /**
     * Saves only the counters and profile fields, not identity or credentials; USER_FCLOVER is
     * written here but not by saveUserInfo.
     */
    public void saveUserPreferences() {
        AppPreferences.getInstance()
                .put("ACCOUNT_BALANCE", UserInfo.getInstance().getAccount_balance())
                .put("NUM_ACCEPTED", UserInfo.getInstance().getNum_accepted())
                .put("NUM_ACCEPTING", UserInfo.getInstance().getNum_accepting())
                .put("NUM_POST", UserInfo.getInstance().getNum_post())
                .put("NUM_REPLY", UserInfo.getInstance().getNum_reply())
                .put("NUM_SEARCH", UserInfo.getInstance().getNum_search())
                .put("STAR_SIGN", UserInfo.getInstance().getStar_sign())
                .put("SEXTUAL", UserInfo.getInstance().getSextual())
                .put("AGE", UserInfo.getInstance().getAge())
                .put("GRADE", UserInfo.getInstance().getGrade())
                .put("BIRTH_DAY", UserInfo.getInstance().getBirthdayString())
                .put("QQ", UserInfo.getInstance().getQQ())
                .put("NUM_ATTENTION", UserInfo.getInstance().getAttentionNum())
                .put("NUM_FUN", UserInfo.getInstance().getFanNum())
                .put("USER_CERTIFY", UserInfo.getInstance().getUserCertify())
                .put("USER_FCLOVER", UserInfo.getInstance().getFcloverLevel())
                .commit();
    }

    /**
     * Downloads the icon scaled to 50×50 on a background thread and puts it in BitmapUtil's memory
     * cache; an empty URL does nothing, and errors are only logged.
     */
    private void cacheUserIcon(final String iconUrl) {
        AppLog.debug("CacheImage", "user icon url: " + iconUrl);

        Thread caching = new Thread() {
            @Override
            public synchronized void run() {
                try {
                    if(!TextUtils.isEmpty(iconUrl)) {
                        Bitmap bitmap = BitmapUtil.loadBitmapSized(iconUrl, 50, 50);
                        BitmapUtil.cacheBitmapInMemory(iconUrl, bitmap);
                        AppLog.debug("CacheImage", "cache user image success");
                    }
                } catch(Exception e) {
                    AppLog.error("CacheImage", "cache user image error! " + e);
                }
            }
        };

        caching.start();
    }

    /**
     * Reads back what saveUserInfo and saveUserPreferences store, using -1 for a missing user ID
     * or balance, "" for most text fields and 0 for the numeric counters. PASSWORD, SOURCE,
     * INVITE_CODE and USER_TYPE are not loaded into the singleton.
     */
    public void loadUserInfo() {
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.installId = AppPreferences.getInstance().get("INSTALL_ID", null);
        userInfo.setUserId(AppPreferences.getInstance().get("USER", -1));
        userInfo.setUserName(AppPreferences.getInstance().get("USER_NAME", null));
        userInfo.setTelephone(AppPreferences.getInstance().get("TELEPHONE_NUMBER", null));
        userInfo.setAccount_balance(AppPreferences.getInstance().get("ACCOUNT_BALANCE", -1));
        userInfo.iconURL = AppPreferences.getInstance().get("ICON_URL", "");
        userInfo.setNum_accepted(AppPreferences.getInstance().get("NUM_ACCEPTED", ""));
        userInfo.setNum_accepting(AppPreferences.getInstance().get("NUM_ACCEPTING", ""));
        userInfo.setNum_post(AppPreferences.getInstance().get("NUM_POST", ""));
        userInfo.setNum_reply(AppPreferences.getInstance().get("NUM_REPLY", ""));
        userInfo.setNum_search(AppPreferences.getInstance().get("NUM_SEARCH", ""));
        userInfo.setSextual(AppPreferences.getInstance().get("SEXTUAL", ""));
        userInfo.setStar_sign(AppPreferences.getInstance().get("STAR_SIGN", ""));
        userInfo.setAge(AppPreferences.getInstance().get("AGE", ""));
        userInfo.setGrade(AppPreferences.getInstance().get("GRADE", ""));
        userInfo.setBirthdayString(AppPreferences.getInstance().get("BIRTH_DAY", ""));
        userInfo.setQQ(AppPreferences.getInstance().get("QQ", ""));
        userInfo.setFanNum(AppPreferences.getInstance().get("NUM_FUN", 0));
        userInfo.setAttentionNum(AppPreferences.getInstance().get("NUM_ATTENTION", 0));
        userInfo.setUserCertify(AppPreferences.getInstance().get("USER_CERTIFY", 0));
        userInfo.setFcloverLevel(AppPreferences.getInstance().get("USER_FCLOVER", 0));
        userInfo.setSecretId(AppPreferences.getInstance().get("SECRET_USER_ID", ""));

        AppLog.debug("loading UserInfo", userInfo.toString());
    }

    /**
     * Removes the user's keys and commits them, then clears the per-subject keys and the login
     * token with its cookies. INSTALL_ID and SECRET_USER_ID are not among the keys removed.
     */
    public void clearUserPreferences() {
        AppPreferences.getInstance().remove("USER");
        AppPreferences.getInstance().remove("USER_NAME");
        AppPreferences.getInstance().remove("TELEPHONE_NUMBER");
        AppPreferences.getInstance().remove("ACCOUNT_BALANCE");
        AppPreferences.getInstance().remove("PASSWORD");
        AppPreferences.getInstance().remove("SOURCE");
        AppPreferences.getInstance().remove("USER_ID");
        AppPreferences.getInstance().remove("ICON_URL");
        AppPreferences.getInstance().remove("NUM_ACCEPTED");
        AppPreferences.getInstance().remove("NUM_ACCEPTING");
        AppPreferences.getInstance().remove("NUM_POST");
        AppPreferences.getInstance().remove("NUM_REPLY");
        AppPreferences.getInstance().remove("NUM_SEARCH");
        AppPreferences.getInstance().remove("SEXTUAL");
        AppPreferences.getInstance().remove("STAR_SIGN");
        AppPreferences.getInstance().remove("AGE");
        AppPreferences.getInstance().remove("GRADE");
        AppPreferences.getInstance().remove("BIRTH_DAY");
        AppPreferences.getInstance().remove("QQ");
        AppPreferences.getInstance().remove("sign_in_status");
        AppPreferences.getInstance().remove("sign_in_last_time");
        AppPreferences.getInstance().remove("INVITE_CODE");
        AppPreferences.getInstance().remove("USER_TYPE");
        AppPreferences.getInstance().remove("USED_INVITE_CODE");
        AppPreferences.getInstance().remove("USER_CERTIFY");
        AppPreferences.getInstance().remove("VERIFIED_SIP");
        AppPreferences.getInstance().remove("LOGIN_STATUS");
        AppPreferences.getInstance().remove("ORIGINAL_EXPIRY");
        AppPreferences.getInstance().remove("USER_FCLOVER");
        AppPreferences.getInstance().remove("SHOW_SYN");
        AppPreferences.getInstance().commit();

        clearSubjectPreferences();

        clearToken();
    }

    /**
     * 清理登录Token
     */
    private void clearToken() {
        //token
        AppPreferences.getInstance().delete("TOKEN");

        // Cookies are cleared as well as the stored token, so the next request carries neither.
        CookieManager2.clearAllCookies();
    }

    public void clearSubjectPreferences() {
        // The keys are subject names: maths, English, Chinese, history, politics, geography,
        // physics, chemistry, biology and other.
        String[] subjects = { "数学", "英语", "语文", "历史", "政治", "地理", "物理", "化学", "生物", "其他" };
        for (String subject : subjects) {
            AppPreferences.getInstance().remove(subject);
        }
        AppPreferences.getInstance().commit();
    }

    public void clearUserInfo() {
        UserInfo.getInstance().clearAll();
    }

    /**
     * With flag 1 the register screen is started with CLEAR_TOP; the flag is always passed on
     * under the REGISTER_OR_FORGOTPASS extra.
     */
    public void openRegister(Context context, int flag) {
        Intent registerIntent = new Intent();
        registerIntent.setClass(context, RegisterActivity.class);
        if (flag == 1) {
            registerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        registerIntent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", flag);
        context.startActivity(registerIntent);
    }

    public void setLogoutFlag(boolean flag) {
        AppPreferences.getInstance().put("IS_LOGOUT_MAN", flag).commit();
    }

    public boolean isLogoutFlag() {
        return AppPreferences.getInstance().get("IS_LOGOUT_MAN", false);
    }

    /**
     * Returns the in-memory state, which may differ from the stored LOGIN_STATUS after
     * setLoginStatus.
     */
    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    /**
     * Changes memory only; nothing is written to preferences here.
     */
    public void setLoginStatus(LoginStatus loginStatus) {
        LeshangxueApplication.loginStatus = loginStatus;
    }

    /**
     * Must run before any ImageLoader.getInstance() display call. It uses 3 FIFO worker threads,
     * keeps one size per image in a 5 × 1024 × 1024-byte LRU memory cache, and uses a
     * 52428800-byte (50 × 1024 × 1024) disk cache with MD5 file names. Downloads go through
     * OkHttpImageDownloader.
     */
    private void initImageLoader() {
        LeshangxueApplication app = getGlobalContext();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                app);
        builder.threadPoolSize(3);
        builder.threadPriority(3);
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheSize(52428800);
        builder.memoryCache(new LruMemoryCache(5 * 1024 * 1024));
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.denyCacheImageMultipleSizesInMemory();
        builder.imageDownloader(new OkHttpImageDownloader(getApplicationContext()));
        builder.imageDecoder(new BaseImageDecoder(true));
        builder.defaultDisplayImageOptions(DisplayImageOptions.createSimple());
        ImageLoader.getInstance().init(builder.build());
    }

    /**
     * UserInfo.userID must already hold the logged-in user, usually via saveUserInfo, because the
     * video_storage database is opened for that ID to reassign question owners.
     */
    public void onLoginSuccess() {
        getGlobalContext().setLogoutFlag(false);
        getGlobalContext().setLoginStatus(LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);

        AppDatabaseHelper databaseHelper= AppDatabaseHelper.getInstance(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
        databaseHelper.fixQuestionUserIds();

        databaseHelper.closeDatabase();

        // Persisting the status lets the next initUserState restore ACCOUNT_LOGIN_SUCCESS_S for a
        // saved user.
        AppPreferences.getInstance().put("LOGIN_STATUS", LoginStatus.ACCOUNT_LOGIN_SUCCESS_S.getIndex())
                .commit();
        AppLog.debug(TAG, "loginStatus " + getGlobalContext().getLoginStatus());
    }

    /**
     * Persists the failure and drops the token and cookies, but leaves the in-memory loginStatus
     * unchanged.
     */
    public void onLoginFailed() {
        AppPreferences.getInstance()
                .put("LOGIN_STATUS", LoginStatus.ACCOUNT_LOGIN_FAILED_S.getIndex())
                .commit();

        clearToken();
    }

    /**
     * 获取InstallId。
     */
    public String getInstallId() {
        // Delegates to InstallationIdManager; loadUserInfo reads the INSTALL_ID preference
        // separately.
        return InstallationIdManager.getInstance().getOrCreateInstallId();
    }

    @Override
    public String getAnalyticsName() {
        return TAG;
    }

    private void initWeChat(){
        // The static wxApi is created and registered with the same app ID, so other classes can
        // use it once onCreate has run.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void emptyHook(){

    }

    /**
     * Removes the two loading-page keys in one commit.
     */
    public static void clearLoadingCache(){
        AppPreferences
                .getInstance()
                .remove("LOADING_PAGE_MD5")
                .remove("CURRENT_PAGE")
                .commit();
    }
    /**
     * Two independent best-effort steps, each printing and ignoring any failure. The first looks
     * up PackageParser$Package's String constructor and makes it accessible. The second sets the
     * current ActivityThread's mHiddenApiWarningShown field to true, so the runtime treats the
     * hidden-API warning as already shown.
     */
    private void disableHiddenApiWarning() {

        try {
            Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class<?> activityThreadClazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClazz.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object activityThread = currentActivityThreadMethod.invoke(null);
            Field mHiddenApiWarningShownField = activityThreadClazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShownField.setAccessible(true);
            mHiddenApiWarningShownField.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
