/*
 * Hosts a WebView page that takes its URL from Intent extras, adds install and user ids to it, and
 * lets the page drive the title bar, sharing, audio playback and recording, payments and
 * navigation through public callback methods. Every instance pushes itself onto the static
 * activityStack in onCreate, and finishActivity and the finish helpers pop or remove entries
 * again, so all open browser pages share one stack. JavaScript callbacks are run by loading
 * "javascript:name()" URLs into the WebView. Subclasses fill in the empty hooks (initData,
 * initViews, setupWebView, onPayResult, the pay and share callbacks). onDestroy releases the
 * recorder, the order poll timer, the player and the WebView.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.ApiResult;
import unnamed.AppLog;
import unnamed.BrowserWebController;
import unnamed.CookieManager2;
import unnamed.GenericVolleyListener;
import unnamed.MediaPathUtil;
import android.support.annotation.NonNull;
import unnamed.PayResult;
import unnamed.PaySuccessEvent;
import unnamed.RefreshEvent;
import unnamed.ReportKeys;
import unnamed.ResponseDecoder;
import unnamed.ShareInfo;
import unnamed.ShareManager;
import unnamed.Subscribe;
import unnamed.ToastUtils2;
import unnamed.WBNetWorkManager;
import unnamed.WebViewHolder;

/**
 * Base Activity for openning Uniform Resource Identifiers.
 */
public class BaseBrowserActivity extends ChargeBaseActivity {
    /**
     * Request code whose RESULT_OK result makes onActivityResult reset cookies for targetUrl and
     * reload the page.
     */
    public static final int RELOAD_REQUEST_CODE = 26;
    private static final String NETWORK_ERROR_HTML = "<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" /></head><body>网络异常，请重新尝试</body></html>";
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 13;

    /**
     * Shared by every instance: the constructor creates it once, onCreate pushes, and
     * finishActivity, popActivity and the finish helpers remove entries. Index 0 is the oldest
     * page still on the stack.
     */
    public static Stack<BaseBrowserActivity> activityStack;
    /**
     * Used both as the request code when the right title-bar button opens a new page and as the
     * result code that onActivityResult checks for a returned TARGET_URL.
     */
    public static int LINK_RESULT_CODE = 100;

    public RelativeLayout helpLayout;

    /**
     * Name of a JS function run instead of closing the page when back is pressed or goBackOrFinish
     * is called; empty or null means finish normally.
     */
    protected String backCallback;

    /**
     * Set to this in onCreate; shareFromJson passes it to ShareManager from inside its own code.
     */
    protected BaseBrowserActivity self;
    public String secondaryCallback;
    protected String rightActionUrl;  //标题栏右侧按钮点击要打开的链接
    protected String rightActionCallback; //标题栏右侧按钮点击要执行的js callback

    protected String shareTitle;
    protected String shareContent;
    protected String shareTargetUrl;
    protected String shareImage;
    protected String shareOriginImage;

    protected long messageId;
    protected int activityId;
    protected long postId;

    protected boolean shareable;
    private ShareManager shareDialog;
    protected int shareFrom;
    private ShareInfo shareInfo;

    /**
     * When true, every onResume loads targetUrl again; it is false until setReloadOnResume changes
     * it.
     */
    private boolean reloadOnResume = false;

    //webview relative information
    protected ProgressBar progressBar;
    protected WebView webView;
    protected ImageButton networkErrorButton;
    protected String targetUrl = "";
    private WebViewHolder webViewHelper;
    BrowserWebController webController;
    /**
     * Holds the WebView upload callback only while onActivityResult delivers the chosen file, and
     * is cleared after each delivery.
     */
    private ValueCallback<Uri> fileChooserCallback;
    private Bundle savedInstanceBundle;

    /*Audio play or record*/
    MediaPlayer mediaPlayer;
    MediaRecorder audioRecorder;
    boolean playInBackground; //is audio playing in background
    /**
     * When set, showSuccessPage hands the payment result to this JS function instead of the
     * superclass success page.
     */
    public String payCallback;
    protected boolean showShareIcon = true;
    protected String pageId = "";
    /**
     * Non-null only while an order status poll is pending; onDestroy cancels it and sets it to
     * null, which makes a late network reply return early.
     */
    private CountDownTimer orderPollTimer;

    /**
     * Creates the shared stack lazily, so the first instance of any subclass sets it up and later
     * ones reuse it.
     */
    public BaseBrowserActivity() {
        if (activityStack == null) {
            activityStack = new Stack<BaseBrowserActivity>();
        }
        playInBackground = false;
    }

    public String getBackCallback() {
        return backCallback;
    }

    public void setBackCallback(String callback) {
        backCallback = callback;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * 执行指定名称的js函数
     *
     * @param jsFunName js函数名
     */
    public void callJsFunction(String jsFunName) {
        // Null and empty names are ignored; otherwise a name such as "refresh" becomes the URL
        // "javascript:refresh()".
        if (!TextUtils.isEmpty(jsFunName)) {
            webView.loadUrl("javascript:" + jsFunName + "()");
        }
    }

    /**
     * The order matters: extras are read before initViews and before the URL is built, the WebView
     * holder must be wired before webController.init, and setupWebView runs before the first load
     * so subclasses can configure the WebView first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        // Null when the Intent carries no PAGE_ID; getPageId returns it as is.
        pageId = getIntent().getStringExtra("PAGE_ID");
        // initData runs before pushActivity, so the page joins activityStack only after the
        // subclass data hook returns.
        initData();
        shouldInputMethodUp();
        pushActivity();
        String title = getIntent().getStringExtra("BROWSER_TITLE") == null ? "" : getIntent().getStringExtra("BROWSER_TITLE");
        setActionBarAsBack(title);
        // The check goes through getSdkVersion, which a subclass can override; API level 14 and
        // above get the window hardware acceleration flag.
        if (getSdkVersion() >= 14) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Fills targetUrl and the share fields from the extras; initViews and buildShareInfo below
        // rely on those values.
        readIntentExtras();
        initViews();

        progressBar = (ProgressBar) findViewById(R.id.pbHelp);
        networkErrorButton = (ImageButton) findViewById(R.id.imbNetError);
        webView = (WebView) findViewById(R.id.wvHelp);
        helpLayout = (RelativeLayout) findViewById(R.id.fl_help);
        // The holder gathers the progress bar, reload button and WebView so that
        // BrowserWebController receives them in one object.
        webViewHelper = new WebViewHolder();
        webViewHelper.setProgressBar(progressBar);
        webViewHelper.setReloadButton(networkErrorButton);
        webViewHelper.setWebView(webView);
        webController = new BrowserWebController(this);
        // The second argument is the MIME filter handed to the controller, here image files only.
        webController.init(webViewHelper, "image/*");
        setupWebView();

        // Access provided URI.
        if (!TextUtils.isEmpty(targetUrl)) {
            // Install id and user id are appended as query parameters: "page" becomes
            // "page?install_id=X", "page?a=1" becomes "page?a=1&install_id=X", and a logged-in
            // user adds "&id=Y". A null or empty targetUrl loads nothing.
            if (targetUrl.indexOf("?") == -1) {
                targetUrl += "?install_id=" + UserInfo.getInstance().getInstallId();
            } else {
                targetUrl += "&install_id=" + UserInfo.getInstance().getInstallId();
            }
            if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                //logined user, send the user's id to server
                targetUrl += "&id=" + UserInfo.getInstance().getUserId();
            }
            ObtezoUtils.loadWebUrl(webView, targetUrl);
        }
        //设置分享按钮
        if (shareable && showShareIcon) {
            setActionBarRightResId(R.drawable.selector_share_detail);
        }
        // Built even when sharing is off, so shareInfo always reflects the extras read above.
        buildShareInfo();

        // Asked at every creation; nothing here waits for the answer.
        requestStoragePermission();
    }

    /**
     * Only asks when WRITE_EXTERNAL_STORAGE is not yet granted; the answer arrives in
     * onRequestPermissionsResult with request code 13.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, is ignored; only the first
        // entry is read because a single permission was requested.
        if (STORAGE_PERMISSION_REQUEST_CODE == requestCode && grantResults.length > 0) {
            switch (grantResults[0]) {
                case PackageManager.PERMISSION_GRANTED:
                    break;

                // If the system still allows a rationale, the request is repeated; otherwise the
                // user has blocked it and a long toast says downloading cannot work.
                case PackageManager.PERMISSION_DENIED:
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
                    } else {
                        Toast.makeText(this, "保存文件权限被禁用，无法使用下载功能！", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Empty hook called in onCreate before the page is pushed and before extras are read.
     */
    public void initData() {
    }

    /**
     * Empty hook called after extras are read and before the WebView views are looked up.
     */
    public void initViews() {
    }


    /**
     * Stack helpers over activityStack; popActivity takes the newest page and throws
     * EmptyStackException when the stack is empty.
     */
    public void pushActivity() {
        activityStack.push(this);
    }

    public Activity popActivity() {
        return activityStack.pop();
    }

    public int getActivityCount() {
        return activityStack.size();
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public BaseBrowserActivity getRootActivity() {
        // Returns the oldest page; on an empty stack Stack.get(0) throws
        // ArrayIndexOutOfBoundsException.
        return activityStack.get(0);
    }

    public BaseBrowserActivity getActivityAt(int index) {
        // Returns null when index is not below the stack size, e.g. index 3 with three pages open.
        return index < getActivityCount() ? activityStack.get(index) : null;
    }

    public int indexOfUrl(String urlStart) {
        // Base version never finds a match and always returns -1.
        return -1;
    }

    /**
     * Empty hook for subclasses to configure the WebView before the first URL load.
     */
    public void setupWebView() {
    }

    /**
     * read the Extras information passed from the caller activity to initialize this activity
     */
    public void readIntentExtras() {
        // With no extras at all, targetUrl keeps its initial "" and the share strings stay null;
        // with extras, missing share strings become "".
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // Becomes null when the extras lack TARGET_URL; onCreate checks it with
            // TextUtils.isEmpty, so nothing is loaded then.
            targetUrl = bundle.getString("TARGET_URL"); // Web url program should load.
            //分享相关参数
            shareTitle = bundle.getString("SHARE_TITLE") == null ? "" : bundle.getString("SHARE_TITLE");
            shareContent = bundle.getString("SHARE_CONTENT") == null ? "" : bundle.getString("SHARE_CONTENT");
            shareTargetUrl = bundle.getString("SHARE_TARGET_URL") == null ? "" : bundle.getString("SHARE_TARGET_URL");
            shareImage = bundle.getString("SHARE_IMAGE") == null ? "" : bundle.getString("SHARE_IMAGE");
            shareOriginImage = bundle.getString("SHARE_ORIGIN_IMAGE") == null ? "" : bundle.getString("SHARE_ORIGIN_IMAGE");
            shareable = bundle.getBoolean("SHARE_ABLE", false);
            // -1 when absent; the value goes into ShareInfo unchanged through buildShareInfo.
            shareFrom = bundle.getInt("SHARE_FROM", -1);

            messageId = bundle.getLong("MESSAGE_ID");
            activityId = bundle.getInt("ACTIVITY_ID");
            postId = bundle.getLong("POST_ID");
            // 跟踪广告位的点击率
            int adRefID = bundle.getInt(ReportKeys.adRefKey,-1);
            // -1 is the default for a missing key, so only a real ad reference starts an analytics
            // page named by adRefKey plus the id, e.g. id 7 gives adRefKey + "7".
            if (-1 != adRefID) {
                AppLog.logDebug("AnalyticsConstant", "ADVERTISEMENT_REFERENCE = " + adRefID);
                Analytics.startPageByName(ReportKeys.adRefKey + adRefID, this);
            }
        }
    }


    //用于判断设置硬件加速的时机
    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        //分享的Activity回调处理
        if (shareDialog != null) {
            // Every result is first forwarded to the current share dialog so the share flow it
            // started can finish.
            shareDialog.onActivityResult(requestCode, resultCode, data);
        }
        // Handles the file chosen for an upload from the WebView.
        if (requestCode == 3) {
            ValueCallback<Uri> uploadCallback = webController.getUploadCallback();
            if (null == uploadCallback) {
                return;
            }
            fileChooserCallback = uploadCallback;
            // A cancelled chooser has no data; null is passed back so the page's pending file
            // request still gets an answer.
            if (null == data) {
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
                return;
            }
            // File URIs are first turned into media URIs; if that fails, only names ending in
            // .jpg, .jpeg, .png, .gif or .bmp are passed on, and any other file gives null plus a
            // toast asking for an image. Other schemes are passed on unchanged.
            if (null != data.getData() && data.getData().getScheme().equals("file")) {
                if (data.getData().getScheme().equals("file")) {
                    Uri usableUri = MediaPathUtil.getMediaUriFromFilePath(data.getData());
                    if (null != usableUri) {
                        fileChooserCallback.onReceiveValue(usableUri);
                    } else if (data.getData().toString().endsWith(".jpg")
                            || data.getData().toString().endsWith(".jpeg")
                            || data.getData().toString().endsWith(".png")
                            || data.getData().toString().endsWith(".gif")
                            || data.getData().toString().endsWith(".bmp")) {
                        fileChooserCallback.onReceiveValue(data.getData());
                    } else {
                        fileChooserCallback.onReceiveValue(null);
                        ToastUtils2.showLong("文件格式不合法，请选择图片");
                    }
                } else {
                    fileChooserCallback.onReceiveValue(data.getData());
                }
            } else {
                fileChooserCallback.onReceiveValue(data.getData());
            }
            // Cleared after every delivery so the same callback is never answered twice.
            fileChooserCallback = null;
        }
        // A RESULT_OK for RELOAD_REQUEST_CODE shows the progress bar, sets cookies for targetUrl
        // and reloads. Otherwise a result code of LINK_RESULT_CODE with a TARGET_URL extra
        // replaces targetUrl and loads it here, as when a page opened from the right title-bar
        // button returns a link.
        if (requestCode == RELOAD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (webView != null) {
                CookieManager2.setCookies(targetUrl);
                webView.reload();
            }
        } else if (resultCode == LINK_RESULT_CODE && data.getStringExtra("TARGET_URL") != null) {
            //其他页面返回LINK_RESULT_CODE时加载返回的链接
            targetUrl = data.getStringExtra("TARGET_URL");
            AppLog.logDebug("Link", "BaseBrowserActivity " + targetUrl);
            ObtezoUtils.loadWebUrl(webView, targetUrl);
        }
        // Request code 1000 with RESULT_OK calls the onPayResult hook, which is empty here.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            onPayResult();
        }
    }

    //--------------------------------支付结果返回回调----------------------------------
    public void onPayResult() {
    }

    @Override
    protected void onDestroy() {
        // release, not stop: stop throws a RuntimeException when nothing was recorded yet
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        // Cancelled and nulled before the WebView is destroyed, so a poll reply arriving later
        // sees a null timer and stops.
        if (orderPollTimer != null) {
            orderPollTimer.cancel();
            orderPollTimer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Child views are removed before destroy so the WebView is torn down empty.
        if (null != webView) {
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_help;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads targetUrl, not the current page, so links followed inside the WebView are
        // dropped.
        if (reloadOnResume) {
            ObtezoUtils.loadWebUrl(webView, targetUrl);
        }
        // Resumes only foreground audio that onPause paused; background audio keeps playing and is
        // not restarted.
        if (mediaPlayer != null && !mediaPlayer.isPlaying() && !playInBackground) {
            mediaPlayer.start();
        }
        // WebView.onResume is called by reflection; any reflection failure is printed and the
        // resume goes on without it.
        try {
            Method method = webView.getClass().getMethod("onResume");
            method.invoke(webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (webView != null) {
            // Lets the page know the activity came back from being stopped, by calling
            // AftJsCallback.onRestart() in the page.
            webView.loadUrl("javascript:AftJsCallback.onRestart()");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground audio (mode 0 in playAudio) is paused here and resumed in onResume;
        // background audio keeps playing.
        if (!playInBackground) {
            pauseAudio();
        }
        try {
            Method method = webView.getClass().getMethod("onPause");
            method.invoke(webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置标题栏右侧按钮文本和点击后打开的url地址
     *
     * @param text        非空,右侧显示的文本
     * @param redirectUrl 右侧按钮点击要打开的链接
     */
    public void setRightAction(String text, String redirectUrl) {
        // Stores the link used by onActionBarRightItemClick; it is only used when sharing is off
        // and no right-button callback is set.
        rightActionUrl = redirectUrl;
        setActionBarRightText(text);
    }

    /**
     * 设置标题栏右侧按钮文本和点击后执行的js callback
     *
     * @param text     非空,右侧显示的文本
     * @param callback 右侧按钮点击要执行的js callback
     */
    public void setRightActionCallback(String text, String callback) {
        // Takes precedence over rightActionUrl on click, but sharing takes precedence over both.
        rightActionCallback = callback;
        setActionBarRightText(text);
    }

    /**
     * 设置标题栏右侧按钮图片和点击后打开的链接url
     *
     * @param imageUrl    非空,右侧显示的图片
     * @param redirectUrl 右侧按钮点击要打开的链接
     */
    public void loadRightActionImage(String imageUrl, String redirectUrl) {
        rightActionUrl = redirectUrl;
        // The image is fetched off the main thread by ShareImageLoader; the link is stored at
        // once, before the image arrives.
        new ShareImageLoader().execute(imageUrl);
    }

    /**
     * 设置标题栏右侧按钮图片和点击后执行的js callback
     *
     * @param imageUrl 非空,右侧显示的图片
     * @param callback 右侧按钮点击要执行的js callback
     */
    public void loadRightActionImageWithCallback(String imageUrl, String callback) {
        rightActionCallback = callback;
        new ShareImageLoader().execute(imageUrl);
    }

    @Override
    protected void onActionBarRightItemClick() {
        // Priority on click: the share dialog when shareable, else the JS callback, else a new
        // page of the same class opened with rightActionUrl as TARGET_URL and request code
        // LINK_RESULT_CODE (100).
        if (shareable) {
            //开启分享
            showShareDialog();
        } else if (!TextUtils.isEmpty(rightActionCallback)) {
            // 调用对应的js callback
            webView.loadUrl("javascript:" + rightActionCallback + "()");
        } else if (!TextUtils.isEmpty(rightActionUrl)) {
            //打开新窗口
            startActivityForResult(new Intent(this, getClass()).putExtra("TARGET_URL", rightActionUrl), BaseBrowserActivity.LINK_RESULT_CODE);
        }
    }

    /**
     * Without shareInfo, a share script is injected into the page instead of showing a dialog.
     * Otherwise a new ShareManager is created at each call and kept in shareDialog so
     * onActivityResult can forward results to it.
     */
    public void showShareDialog() {
        if (shareInfo == null) {
            loadShareScript();
        } else {
            // Only failure and cancel produce feedback, as short toasts; start and success do
            // nothing here.
            shareDialog = new ShareManager(this, shareInfo, new ShareManager.ShareListener() {
                @Override
                public void onShareStarted(int channel) {
                }

                @Override
                public void onShareSucceeded(int channel) {
                }

                @Override
                public void onShareFailed() {
                    ToastUtils2.showShort("分享错误");
                }

                @Override
                public void onShareCancelled() {
                    ToastUtils2.showShort("已取消");
                }
            });
            shareDialog.setTitle(shareTitle);
            shareDialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always reported handled. If the WebView has history or a custom view is showing,
        // webController decides; otherwise the back JS callback runs, or the page finishes. Other
        // keys go to the superclass.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && (webView.canGoBack() || webController.isCustomViewShowing())) {
            handled = webController.handleBackKey(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!TextUtils.isEmpty(getBackCallback())) {
                // 调用对应的js callback
                webView.loadUrl("javascript:" + getBackCallback() + "()");
            } else {
                goBackOrFinish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onActionBarBackClick() {
        goBackOrFinish();
    }

    @Override
    protected void onActionBarTitleClick() {
        goBackOrFinish();
    }

    /**
     * Stops and releases the player; playAudio calls it first so only one player exists at a time.
     */
    void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 播放音频文件
     *
     * @param path url
     * @param mode 1. 后台播放 0. 前台播放
     */
    public void playAudio(String path, int mode) {
        // Mode 1 means background playback, which onPause leaves running; any other mode is
        // foreground. prepare() runs synchronously before start, and a failure in either releases
        // the player and leaves mediaPlayer null.
        stopAudio();
        playInBackground = (mode == 1);
        mediaPlayer = createPlayer(path);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void pauseAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * 创建MediaPlayer
     *
     * @param path 可以是url，也可以是本地文件
     * @return MediaPlayer
     */
    public MediaPlayer createPlayer(String path) {
        // Returns null when the data source is rejected, e.g. a malformed path, so callers must
        // check for null.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            player = null;
        }
        return player;
    }

    /**
     * 开始录音
     *
     * @param extras 扩展参数
     * @return 路径名
     */
    public String startRecording(JSONObject extras) {
        // Returns null while a recording is already running, so only one recorder exists at a
        // time.
        if (audioRecorder != null) {
            return null;
        }
        String name = extras.optString("location_name", "");
        String folder = Environment.getExternalStorageDirectory() + File.separator + "AfantiAudio";
        // The file name is location_name from extras, or the current time in milliseconds when
        // that is empty.
        String path = folder + File.separator + (TextUtils.isEmpty(name) ? System.currentTimeMillis() : name);
        // Rejects names that resolve outside the AfantiAudio folder, e.g. "../x", and returns null
        // without creating a recorder.
        if (!isInsideFolder(new File(folder), new File(path))) {
            return null;
        }
        // MediaRecorder needs this order: source, then output format, then output file and
        // encoder, then prepare and start; a failure releases the recorder and returns null.
        audioRecorder = new MediaRecorder();
        audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //获得输出格式
        audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);

        audioRecorder.setOutputFile(path);

        //获得输出编码
        audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            audioRecorder.prepare();
            audioRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            audioRecorder.release();
            audioRecorder = null;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            audioRecorder.release();
            audioRecorder = null;
            return null;
        }
        return "file://" + path;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check; an
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator stops a sibling like "AfantiAudio2/x" from matching the
            // prefix of "AfantiAudio".
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 停止录制音频文件
     */
    public void stopRecording() {
        // stop and release run only when a recorder exists; an IllegalStateException from stop is
        // printed and the method returns.
        try {
            if (audioRecorder != null) {
                audioRecorder.stop();
                audioRecorder.release();
                audioRecorder = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null JSON changes nothing and returns true. Otherwise the fields are updated and
     * shareInfo rebuilt; false means the JSON could not be parsed or lacked a required key.
     */
    public boolean applyShareInfo(String jsonData) {
        try {
            if (!TextUtils.isEmpty(jsonData)) {
                // Set before parsing, so shareable stays true even if a required key below is
                // missing.
                shareable = true;
                JSONObject shareInfo = new JSONObject(jsonData);
                // shared_title, shared_url and shared_content are required and throw when missing;
                // share_img, show_dialog and show_icon are optional.
                shareTitle = shareInfo.getString("shared_title");
                shareTargetUrl = shareInfo.getString("shared_url");
                shareContent = shareInfo.getString("shared_content");
                shareImage = shareInfo.optString("share_img", "");
                int showDialogOnLoad = shareInfo.optInt("show_dialog", 0);
                // The icon flag is true only for show_icon equal to 1; a missing key gives 0,
                // which hides the icon for later checks.
                showShareIcon = (shareInfo.optInt("show_icon", 0) == 1);
                buildShareInfo();
                if(showDialogOnLoad == 1) {
                    showShareDialog();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the current share fields, so it must be called again after any of them change, as
     * applyShareInfo does.
     */
    public void buildShareInfo() {
        this.shareInfo = new ShareInfo.ShareInfoBuilder(shareTargetUrl, shareTitle, shareContent, shareOriginImage)
                .setAutoShare(true)
                .setMessageId(messageId)
                .setActivityId(activityId)
                .setImageUrl(shareImage)
                .setScene(4) // 默认朋友圈!!!
                .setShareFrom(shareFrom)
                .build();
    }

    /**
     * Passes the channel number to the page, e.g. channel 2 runs "javascript:doShareSuccess(2)".
     */
    public void onShareSuccess(int channel) {
        // 调用对应的js callback
        webView.loadUrl("javascript:doShareSuccess(" + channel + ")");
    }

    /**
     * Both unsupported variants only show the same long toast; subclasses that support payment
     * override them.
     */
    public void onPayUnsupported(int payType, int doPayResult, String tradeNo, String redirectUrl) {
        ToastUtils2.showLong("此页面暂不支持支付哦");
    }

    public void onPayUnsupportedDetailed(int doPayResult, int payType, int price, String tradeNo, String text, String type) {
        ToastUtils2.showLong("此页面暂不支持支付哦");
    }

    /**
     * Empty payment and share hooks for subclasses.
     */
    public void onPayProgress(int payType, int doPayResult, int orderPrice, int secretPrice, String orderTradeNo, int finalPrice, String orderType) {
    }

    public void onPayProgressDetailed(int payType, int doPayResult, int orderPrice, int secretPrice, String orderTradeNo, int finalPrice, String orderType, String textCallback) {
    }

    public void onShareFinished(String action, String timeStamp, String token) {
    }

    public void onOpenExternal(String url,String extraInfo) {
        // nothing to do
    }

    public void onPageTitleChanged(String title) {
        // nothing to do
    }

    /**
     * 展示成功支付页面
     */
    @Override
    public void showSuccessPage(PayResult chargeResult) {
        //如果有payCallback则优先调用payCallback
        if (!TextUtils.isEmpty(payCallback)) {
            // A poll result of 1 means the order must be checked with the server first; any other
            // value calls payCallback('success') at once.
            if (chargeResult.getPollResult() == 1) {
                queryOrderStatus(chargeResult.getOrderNo());
            } else {
                webView.loadUrl("javascript:" + payCallback + "('success')");
            }
        } else {
            super.showSuccessPage(chargeResult);
        }
    }

    /**
     * Polls the order roughly once a second: the timer's single tick fires onFinish after 1000 ms,
     * which requests the payment record and restarts the timer while the order status is not 0.
     */
    protected void queryOrderStatus(final String orderId) {
        showProgressDialog("正在查询订单状态...");
        // onTick is empty; only onFinish does work, so the timer acts as a one-second delay.
        orderPollTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                WBNetWorkManager.getInstance().getPaymentRecordInfo(orderId, new GenericVolleyListener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        // A reply after onDestroy finds the timer null and is dropped, so it never
                        // touches the destroyed WebView.
                        if (orderPollTimer == null) {
                            return;
                        }
                        ApiResult apiResult = ResponseDecoder.parseMeta(response);
                        if (apiResult == null) {
                            dismissProgress();
                            ToastUtils2.showLong("请检查网络!");
                        } else if (apiResult.getStatus() == 0) {
                            try {
                                final String orderDetail = ResponseDecoder.getData(response);
                                JSONObject order = new JSONObject(orderDetail);
                                if (order != null && order.has("status")) {
                                    int orderStatus = order.optInt("status");
                                    if (orderStatus == 0) {
                                        // Status 0 ends polling and passes the whole server
                                        // response, not just the order data, to payCallback.
                                        webView.loadUrl("javascript:" + payCallback + "(" + response + ")");
                                    } else {
                                        // Any other status schedules another check one second
                                        // later.
                                        orderPollTimer.start();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // Runs on every success path, so the progress dialog is dismissed
                                // even while polling goes on.
                                dismissProgress();
                            }

                        } else {
                            dismissProgress();
                            ToastUtils2.showShort(apiResult.getMessage());
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        dismissProgress();
                        ToastUtils2.showLong("请检查网络");
                    }
                });

            }
        };
        orderPollTimer.start();
    }

    /**
     * Removes the page from the shared stack before finishing it; null is ignored.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            removeActivity(activity);
            activity.finish();
        }
    }

    public void finishAllActivities() {
        // Pops size minus one pages, leaving the root; with four pages open, three are finished.
        int size = getActivityCount();
        for (int i = 0; i < size-1; i ++) {
            popActivity().finish();
        }
    }

    public void finishTopActivities(int fromTop) {
        // Finishes pages from the top until fromTop remain: five pages with fromTop 2 finish
        // three. A fromTop at or above the count finishes none.
        int n = getActivityCount();
        for (int i = 0 ; i < n-fromTop; i++) {
            popActivity().finish();
        }
    }

    /**
     * 如果定义了返回点击事件的回调js函数，执行该js回调函数
     * 否则按照默认行为进行
     */
    protected void goBackOrFinish() {
        // Shared by the title-bar back and title clicks: the page's back callback wins, otherwise
        // the page finishes.
        if (!TextUtils.isEmpty(getBackCallback())) {
            // 调用对应的js callback
            webView.loadUrl("javascript:" + getBackCallback() + "()");
        } else {
            // Result code 99 with an empty Intent tells the caller the page was closed by back
            // navigation.
            setResult(99, new Intent());
            finishActivity(this);
        }
    }

    /**
     * 设置是否在回到当前页面后是否更新
     */
    public void setReloadOnResume(boolean reload) {
        // Read in onResume; once true it stays on until set false again.
        reloadOnResume = reload;
    }

    /**
     * showNetworkError and showErrorPage do the same thing: hide the WebView and show the reload
     * button.
     */
    public void showNetworkError() {
        networkErrorButton.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    public void showErrorPage() {
        webView.setVisibility(View.GONE);
        networkErrorButton.setVisibility(View.VISIBLE);
    }

    /**
     * Progress 100 or more hides the bar; e.g. 40 shows the bar at 40, then 100 hides it.
     */
    public void updateProgress(int newProgress) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(newProgress);
        if (newProgress >= 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    @Subscribe
    public void onEvent(RefreshEvent event) {
        // Cookies for targetUrl are set again before reload so the refreshed page sees the current
        // session.
        super.onEvent(event);
        CookieManager2.setCookies(targetUrl);
        webView.reload();
    }

    @Subscribe
    public void onEvent(PaySuccessEvent event) {
    }

    /**
     * Adds a script element loaded from API_BASE_URL to the page and calls getShareInfo() once it
     * has loaded; the dialog is not shown here.
     */
    private void loadShareScript() {
        String parseScript = "var newscript = document.createElement(\"script\");" +
                "newscript.src=\"" + ObtezoUtils.API_BASE_URL + "/search/static/js/getShareInfo.js\";";
        parseScript += "newscript.onload=function(){getShareInfo();};";
        parseScript += "document.body.appendChild(newscript);";
        webView.loadUrl("javascript:" + parseScript);

    }

    public void shareFromJson(String json) {
        try {
            // Empty JSON is ignored and a parse failure is only printed. The share type also sets
            // the scene, and the dialog is kept in shareDialog so onActivityResult can forward
            // results to it.
            if (!TextUtils.isEmpty(json)) {
                JSONObject shareInfo = new JSONObject(json);
                String title = shareInfo.optString("share_title");
                String content = shareInfo.optString("share_content");
                String targetUrl = shareInfo.optString("share_target_url");
                String image = shareInfo.optString("share_image");
                String originalImage = shareInfo.optString("share_origin_image");
                // A missing share_type reads as 0, which matches no case below, so nothing is
                // shared.
                int type = shareInfo.optInt("share_type");
                ShareInfo pageShareInfo = new ShareInfo.ShareInfoBuilder(targetUrl, title, content, originalImage)
                        .setImageUrl(image)
                        .setScene(type)
                        .build();
                shareDialog = new ShareManager(self, pageShareInfo, new ShareManager.ShareListener() {
                    @Override
                    public void onShareStarted(int channel) {
                    }

                    @Override
                    public void onShareSucceeded(int channel) {

                    }

                    @Override
                    public void onShareFailed() {
                        ToastUtils2.showShort("分享错误");
                    }

                    @Override
                    public void onShareCancelled() {
                        ToastUtils2.showShort("已取消");
                    }
                });
                // Types 1 to 4 each start a different ShareManager share method directly, without
                // showing the dialog.
                if (shareDialog != null) {
                    switch (type) {
                        case 1:
                            shareDialog.shareQq();
                            break;
                        case 2:
                            shareDialog.shareQzone();
                            break;
                        case 3:
                            shareDialog.shareWeixin();
                            break;
                        case 4:
                            shareDialog.shareWeixinCircle();
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Downloads the right title-bar button image in the background and applies it on the main
     * thread.
     */
    class ShareImageLoader extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... args) {

            return loadBitmap(args);

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            applyBitmap(result);
        }

        protected Bitmap loadBitmap(String... args) {
            Bitmap bitmap = null;
            try {
                // Only the first argument is used; any failure, including a bad URL or the 5 s
                // connect or 10 s read timeout, gives null.
                URL url = new URL(args[0]);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            } catch (Exception e) {
                // 加载失败时返回null
            }
            return bitmap;
        }

        protected void applyBitmap(Bitmap bitmap) {
            // A null bitmap leaves the right button unchanged, while the stored link or callback
            // still applies.
            if (bitmap != null) {
                setActionBarRightBitmap(bitmap);
            }
        }
    }
}
