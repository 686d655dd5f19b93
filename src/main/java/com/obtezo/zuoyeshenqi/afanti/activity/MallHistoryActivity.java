/*
 * Shows the user's mall record page from the API in a WebView, with a progress bar, an empty view
 * and a retry button. onCreate finds the views and installs clients that switch those views as a
 * load starts, fails or finishes. It then loads the record URL. Back first walks the WebView
 * history and only then leaves the screen.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.CookieManager2;
import unnamed.Logger;
import unnamed.PlainMessageDialog;

/**
 * 历史记录活动页面
 * 展示学币换回的记录
 */
@Deprecated
public class MallHistoryActivity extends BackActionBarActivity {

    private static final String ERROR_HTML =
            "<html>" +
                    "<head>" +
                    "<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" />" +
                    "</head>" +
                    "<body>网络异常，请重新尝试</body>" +
                    "</html>";

    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton retryButton;
    private TextView emptyView;
    private String historyUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("我的物品");

        webView = (WebView) findViewById(R.id.wvMall);

        progressBar = (ProgressBar) findViewById(R.id.pbMall);
        retryButton = (ImageButton) findViewById(R.id.imbMallError);
        emptyView = (TextView) findViewById(R.id.tvMallEmpty);


        historyUrl = ObtezoUtils.apiBaseUrl + "/get_mall_record/";

        progressBar.setVisibility(View.VISIBLE);
        // When checkLoginOrRegister returns false the empty view is shown, but the record page is
        // still requested below.
        if (!ObtezoUtils.checkLoginOrRegister(this)) {
            emptyView.setVisibility(View.VISIBLE);
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry hides its own button, shows progress, replaces the page body with a
                // loading message through a javascript: URL, and reloads the same page.
                retryButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                webView.loadUrl("javascript:" + "document.body.innerHTML=\"" + "加载中..." + "\"");
                webView.reload();
            }
        });

        try {
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Throwable throwable) {
        }

        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                Logger.logDebug("Link", "start page: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Sets cookies for each link that is followed, then returns false so the WebView
                // loads the link itself.
                CookieManager2.setCookies(url);
                return false;
            }


            @Override
            public void onPageFinished(WebView webView, String url) {

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error hides the progress bar and shows the retry button.
                retryButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of going on.
                handler.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // Page alerts appear in the app's own dialog and are confirmed at once, so page
                // script goes on without waiting for the user.
                new PlainMessageDialog(MallHistoryActivity.this).showMessage(message);
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // The bar is hidden here at 99 or more and also in onPageFinished, whichever comes
                // first.
                if (newProgress >= 99) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        ObtezoUtils.loadWebUrl(webView, historyUrl);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_mall;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        boolean result;
        // While there is history, back returns to the previous page. On the first page the
        // activity handles back.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, keyEvent);
        }
        return result;
    }

}
