/*
 * Shows a mall web page in a WebView and turns special links in the page into native moves between
 * stacked copies of this activity. Every instance is pushed onto the static activityStack in
 * onCreate and removed in closeActivity or onDestroy, so the root screen sits at index 0.
 * handleUrl catches link loads: marker words in the URL open a new instance, close this one, or
 * unwind to the root, and the next URL travels in TARGET_URL extras with result code 100. onResume
 * and onActivityResult then reload the page or call the page's onDBNewOpenBack hook, and JsBridge
 * passes page calls to DuibaListener on the UI thread.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.Stack;

import unnamed.CookieManager2;
import unnamed.Logger;
import unnamed.RefreshEvent;
import unnamed.Subscribe;
import unnamed.UserAgentManager;

/**
 * 对吧商城活动
 * <p/>
 * 非常规web，拥有很多刷新需求
 */
public class MallDuibaActivity extends BackActionBarActivity {

    /**
     * Shared by all open instances. closeActivity, finishAllButRoot and onDestroy trim it, so
     * index 0 is the oldest surviving screen and the top is the newest.
     */
    private static Stack<MallDuibaActivity> activityStack;

    protected WebView webView;
    protected String targetUrl;
    protected String redirectUrl;

    protected String shareTitle;
    protected String shareText;
    protected String shareImage;
    protected String shareLink;

    protected String lastUrl;
    protected Long startTime;

    /**
     * A dbbackrootrefresh link on a higher screen sets this on the root instance. The root's next
     * onResume reloads its own TARGET_URL extra and clears the flag.
     */
    protected Boolean reloadPending = false;
    protected Boolean flagUnused = false;
    /**
     * Static, so it applies to whichever instance resumes next. onResume clears it only in the
     * home-path reload branch, not when it calls the hook.
     */
    public static boolean needsRefresh = false;
    public final static String DUIBA_VERSION = "1.0.8";
    /**
     * onResume looks for this fragment in targetUrl to choose between a full reload with cookies
     * and a call to the page hook.
     */
    public static String homePath = "/chome/index";

    public DuibaListener listener;
    /**
     * Used both as the request code for child screens and as the result code a child sets when it
     * returns a URL. onActivityResult checks the result code against it.
     */
    private int requestCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("学币商城");

        // handleUrl and onResume both read targetUrl, so a missing extra stops creation with an
        // exception.
        targetUrl = this.getIntent().getStringExtra("TARGET_URL");
        if (targetUrl == null) {
            throw new RuntimeException("url can't be blank");
        }

        if (activityStack == null)
            activityStack = new Stack<MallDuibaActivity>();
        activityStack.push(this);

        webView = (WebView) findViewById(R.id.wvMall);
        this.configureWebView();

        String defaultUserAgent = webView.getSettings().getUserAgentString();
        // '#' separates the parts of the agent built below, so any '#' in the default agent
        // becomes '*'. The result is the app agent, then '# Duiba/1.0.8#', then the default agent.
        defaultUserAgent = defaultUserAgent.replace("#", "*");
        webView.getSettings().setUserAgentString(
                UserAgentManager.getUserAgent() + "# Duiba/" + this.DUIBA_VERSION + "#" + defaultUserAgent
        );

        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                updateTitle(webView, title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return handleUrl(webView, url);
            }
        });

        ObtezoUtils.loadWebUrl(webView, targetUrl);

        // Only onLoginClick acts: it opens RegisterActivity for a result, which returns through
        // onActivityResult. The share, copy-code and local-refresh callbacks are empty.
        listener = new DuibaListener() {
            @Override
            public void onShare(WebView webView, String title, String text, String image, String link) {
            }

            @Override
            public void onLoginClick(WebView webView, String url) {
                startActivityForResult(new Intent(MallDuibaActivity.this, RegisterActivity.class), requestCode);
            }

            @Override
            public void onCopyCode(WebView webView, String code) {
            }

            @Override
            public void onLocalRefresh(WebView webView, String url) {
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Three cases, checked in order. A pending root reload loads the intent's TARGET_URL. A
        // refresh request either reloads a home-path page or calls the hook. Otherwise the hook is
        // called on every resume.
        if (reloadPending) {
            this.targetUrl = getIntent().getStringExtra("TARGET_URL");
            ObtezoUtils.loadWebUrl(webView, this.targetUrl);
            reloadPending = false;
        } else if (this.needsRefresh) {
            // indexOf > 0 needs the home path after the first character, as in any absolute URL. A
            // match at position 0 goes to the hook branch.
            if (this.targetUrl.indexOf(this.homePath) > 0) {
                // Cookies are set for the URL before the reload, so the reloaded page gets the
                // current session.
                CookieManager2.setCookies(this.targetUrl);
                webView.reload();
                this.needsRefresh = false;
            } else {
                // evaluateJavascript exists from API 19. Older versions, and any exception it
                // throws, fall back to a javascript: URL with the same script. The script runs the
                // hook only if the page defines it.
                if (Build.VERSION.SDK_INT >= 19) {
                    try {
                        webView.evaluateJavascript("if(window.onDBNewOpenBack){onDBNewOpenBack()}", new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object value) {
                                handleValue((String) value);
                            }

                            public void handleValue(String value) {
                            }
                        });
                    } catch (Exception e) {
                        webView.loadUrl("javascript:if(window.onDBNewOpenBack){onDBNewOpenBack()}");
                    }
                } else {
                    webView.loadUrl("javascript:if(window.onDBNewOpenBack){onDBNewOpenBack()}");
                }
            }
        } else {
            // Same hook call, made on every ordinary resume, for example after a child screen
            // closes with result 99.
            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    webView.evaluateJavascript("if(window.onDBNewOpenBack){onDBNewOpenBack()}", new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            handleValue((String) value);
                        }

                        public void handleValue(String value) {
                        }
                    });
                } catch (Exception e) {
                    webView.loadUrl("javascript:if(window.onDBNewOpenBack){onDBNewOpenBack()}");
                }
            } else {
                webView.loadUrl("javascript:if(window.onDBNewOpenBack){onDBNewOpenBack()}");
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_mall;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean result;
        // Back always closes this screen with result 99 instead of stepping back through the
        // WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, keyEvent);
        }
        return result;
    }

    public void configureWebView() {
        WebSettings ws = webView.getSettings();

        if (Build.VERSION.SDK_INT >= 19) {
            // WebView remote debugging is turned on only in debuggable builds on API 19 or later.
            if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        try {
            ws.setJavaScriptEnabled(true);
        } catch (Throwable throwable) {
        }
        ws.setLoadsImagesAutomatically(true);

        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);

        ws.setSaveFormData(true);
        ws.setSavePassword(false);

        ws.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        ws.setSupportZoom(true);
        ws.setTextSize(WebSettings.TextSize.NORMAL);

        CookieManager.getInstance().setAcceptCookie(true);

        if (Build.VERSION.SDK_INT > 8) {
            ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        ws.setSupportMultipleWindows(true);
        webView.setLongClickable(true);

        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setDrawingCacheEnabled(true);

        ws.setAppCacheEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setDomStorageEnabled(true);

        // Exposes JsBridge to page script as duiba_app.
        webView.addJavascriptInterface(new JsBridge(), "duiba_app");
    }

    /**
     * Decides what each navigation does and returns true when the WebView must not load the URL
     * itself. The first match wins. A URL equal to targetUrl is loaded again, tel: opens the
     * dialer, and for http(s) the special paths and markers are tested before the generic load.
     * Markers are matched with contains, so dbbackrefresh, dbbackrootrefresh and dbbackroot must
     * all be tested before dbback, which each of them contains.
     */
    protected boolean handleUrl(WebView webView, String url) {
        final Uri uri = Uri.parse(url);
        if (targetUrl.equals(url)) {
            Logger.logDebug("Link", "url: " + url);
            ObtezoUtils.loadWebUrl(webView, url);
            return true;
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
            return true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // The content parameter holds title|text|image|link. Exactly four parts, as in
            // 'A|B|C|D', are stored; any other count is dropped. The load is consumed either way.
            if ("/client/dbshare".equals(uri.getPath())) {
                String content = uri.getQueryParameter("content");
                if (listener != null && content != null) {
                    String[] params = content.split("\\|");
                    if (params.length == 4) {
                        saveShareParams(params[0], params[1], params[2], params[3]);
                    }
                }
                return true;
            } else if ("/client/dblogin".equals(uri.getPath())) {
                if (listener != null) {
                    // Posted to the WebView so the login callback runs on the UI thread after
                    // shouldOverrideUrlLoading has returned.
                    this.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoginClick(MallDuibaActivity.this.webView,
                                    MallDuibaActivity.this.webView.getUrl());
                        }
                    });
                }
                return true;
            } else if (url.contains("dbnewopen")) {
                Intent intent = new Intent();
                intent.setClass(this, getClass());
                intent.putExtra("TARGET_URL", url.replace("dbnewopen", "none"));
                startActivityForResult(intent, requestCode);
                return true;
            } else if (url.contains("dbbackrefresh")) {
                // Gives the URL, with its marker replaced, back to the previous screen under
                // result code 100 and closes this one. The previous screen loads it in
                // onActivityResult.
                String targetUrl = url.replace("dbbackrefresh", "none");

                Intent intent = new Intent();
                intent.putExtra("TARGET_URL", targetUrl);
                setResult(requestCode, intent);
                closeActivity(this);
                return true;
            } else if (url.contains("dbbackrootrefresh")) {
                String targetUrl = url.replace("dbbackrootrefresh", "none");
                // With only this screen on the stack there is no root to refresh, so it just
                // closes. Otherwise the root is flagged so its onResume reloads its original
                // TARGET_URL, and every screen above it is finished.
                if (activityStack.size() == 1) {
                    closeActivity(this);
                } else {
                    MallDuibaActivity first = activityStack.get(0);
                    first.reloadPending = true;
                    finishAllButRoot();
                }
                return true;
            } else if (url.contains("dbbackroot")) {
                // Same unwinding, but the root is not flagged, so on resume it only calls its
                // onDBNewOpenBack hook.
                String targetUrl = url.replace("dbbackroot", "none");
                if (activityStack.size() == 1) {
                    closeActivity(this);
                } else {
                    finishAllButRoot();
                }
                return true;
            } else if (url.contains("dbback")) {
                String targetUrl = url.replace("dbback", "none");
                closeActivity(this);
                return true;
            } else if (url.endsWith(".apk") || url.contains(".apk?")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            } else {
                Logger.logDebug("Link", "url: " + url);
                ObtezoUtils.loadWebUrl(webView, url);
                return true;
            }
        } else {
            // Other schemes are left for the WebView to handle.
            return false;
        }
    }

    protected void updateTitle(WebView webView, String title) {
        setActionBarAsBack(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a child that finished with result 100 and a TARGET_URL sends a page to load. Result
        // 99 from finishWithResult is ignored here.
        if (resultCode == this.requestCode && data.getStringExtra("TARGET_URL") != null) {
            targetUrl = data.getStringExtra("TARGET_URL");
            ObtezoUtils.loadWebUrl(webView, targetUrl);
            // Cleared so the onResume that follows does not replace this URL with the original
            // intent URL.
            reloadPending = false;
        }
    }

    protected void saveShareParams(String title, String text, String image, String link) {
        shareTitle = title;
        shareText = text;
        shareLink = link;
        shareImage = image;
    }

    /**
     * Pops and finishes count - 1 screens from the top and leaves index 0. For example, with 3 on
     * the stack the top two finish and the root stays.
     */
    public void finishAllButRoot() {
        int count = activityStack.size();
        for (int i = 0; i < count - 1; i++) {
            activityStack.pop().finish();
        }
    }

    /**
     * The screen is removed from the stack before it finishes, so a size check made right
     * afterwards no longer counts it.
     */
    public void closeActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Covers screens finished any other way; removing a screen that is already gone changes
        // nothing.
        if (activityStack != null) {
            activityStack.remove(this);
        }
        super.onDestroy();
    }

    @Override
    public void onActionBarTitleClick() {
        finishWithResult();
    }

    @Override
    public void onActionBarBackClick() {
        finishWithResult();
    }

    protected void finishWithResult() {
        Intent result = new Intent();
        // 99 differs from requestCode 100, so the parent's onActivityResult loads nothing and only
        // runs its hook on resume.
        setResult(99, result);
        closeActivity(this);
    }

    @Subscribe
    @Override
    public void onEvent(RefreshEvent event) {
        super.onEvent(event);

        String url;
        url = ObtezoUtils.apiBaseUrl + "/mall/duiba/login/?dbredirect=" + Uri.encode(this.targetUrl);
        ObtezoUtils.loadWebUrl(webView, url);
        reloadPending = false;
    }

    /**
     * Page script calls these methods off the UI thread, so each one posts to the WebView before
     * calling listener. Each does nothing while listener is null.
     */
    class JsBridge {
        @JavascriptInterface
        public void login() {
            if (listener != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoginClick(webView, webView.getUrl());
                    }
                });
            }
        }

        @JavascriptInterface
        public void copyCode(final String code) {
            if (listener != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCopyCode(webView, code);
                    }
                });
            }
        }

        @JavascriptInterface
        public void localRefresh(final String param) {
            if (listener != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLocalRefresh(webView, param);
                    }
                });
            }
        }
    }

    /**
     * handleUrl and JsBridge call this with page requests, always passing the WebView the request
     * came from.
     */
    public interface DuibaListener {
        void onShare(WebView webView, String title, String text, String image, String link);

        void onLoginClick(WebView webView, String targetUrl);

        void onCopyCode(WebView webView, String code);

        void onLocalRefresh(WebView webView, String param);
    }
}
