/*
 * Shows the help (FAQ) page in a WebView, with a progress bar and a retry button for load errors.
 * onCreate wires up the views, enables JavaScript and exposes a JsBridge so pages can open the
 * customer-service call dialog. It then starts a background thread that reads the help URL from
 * preferences, falling back to a path under webBaseUrl. That thread hands work back through the
 * Handler: MSG_SHOW_PROGRESS shows the bar at 25, then MSG_LOAD_URL sets it to 50 and loads the
 * URL. After that, onProgressChanged maps WebView progress into the 50 to 100 range.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.AppPreferences;
import unnamed.CustomerServiceDialog;
import unnamed.NetworkUtils;

/**
 * 常见问题Activity
 */
public class HelpActivity extends BackActionBarActivity {
    private static final int MSG_SHOW_PROGRESS = 424535;
    private static final int MSG_LOAD_URL = 1814;
    private ImageButton errorButton;//网络错误时显示的按钮
    private WebView webView;
    private ProgressBar progressBar;
    private String helpUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置标题栏
        setActionBarAsBack("常见问题");
        //初始化资源
        progressBar = (ProgressBar) findViewById(R.id.pbHelp);
        errorButton = (ImageButton) findViewById(R.id.imbNetError);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry happens only when the network is available. Otherwise the tap does
                // nothing and the button stays.
                if (NetworkUtils.isNetworkAvailable()) {
                    errorButton.setVisibility(View.GONE);
                    webView.reload();
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
        webView = (WebView) findViewById(R.id.wvHelp);
        // Any Throwable from enabling JavaScript is ignored, and setup continues.
        try {
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Throwable ignored) {
        }
        // Pages call window.obtezo.callPhone(). Only methods marked @JavascriptInterface are
        // reachable from script.
        webView.addJavascriptInterface(new JsBridge(), "obtezo");
        //设置WebView参数
        WebSettings settings = webView.getSettings();
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        //设置WebView的客户端
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing "tel:" is dropped. Other URLs are loaded into the same view
                // through ObtezoUtils.loadWebUrl. Returning true stops the WebView from loading
                // the URL itself.
                if (!url.contains("tel:")) {
                    ObtezoUtils.loadWebUrl(view, url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // An SSL error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error hides the WebView and shows the retry button.
                webView.setVisibility(View.GONE);
                errorButton.setVisibility(View.VISIBLE);
            }
        });
        //显示加载进度
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // While content height is 0, the bar shows 50 plus half the progress: progress 40
                // gives 70. The bar hides once any content height is reported.
                if (webView.getContentHeight() != 0) {//当高度不为０时结束
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(50 + newProgress / 2);
                }
            }
        });
        //获取ＷebViewＵＲＬ
        new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                // helpUrl is written on this thread before MSG_LOAD_URL is sent, so the handler
                // reads it after it is set.
                helpUrl = AppPreferences.getInstance().getString("configure_help_url", ObtezoUtils.webBaseUrl + "/web/others/subscribe-course/m/170420/help.html");
                handler.sendEmptyMessage(MSG_LOAD_URL);
            }
        }.start();
    }

    @Override
    protected void onActionBarRightItemClick(View view) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_help;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and reaches the default handling only when
        // there is no page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created in a field initializer, so it is bound to the thread that constructs the activity.
     * That is where the background thread's messages are handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_URL:
                    progressBar.setProgress(50);
                    // With no URL, nothing loads and the bar stays at 50.
                    if (helpUrl != null) {
                        ObtezoUtils.loadWebUrl(webView, helpUrl);
                    }
                    break;
                case MSG_SHOW_PROGRESS:
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(25);
                    break;
            }
        }
    };

    class JsBridge {
        private JsBridge() {
        }

        /**
         * Opens the customer-service call dialog over this activity.
         */
        @JavascriptInterface
        public void callPhone() {
            CustomerServiceDialog.showCallDialog(HelpActivity.this);
        }
    }
}
