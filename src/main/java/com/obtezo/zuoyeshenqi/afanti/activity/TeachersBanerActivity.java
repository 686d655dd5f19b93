/*
 * Shows the page at the URL given in the "web_url" extra in a WebView titled with the app name.
 * JavaScript is turned on and wide-viewport settings are applied, and before the WebView follows a
 * link, cookies are set for that URL.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.CookieManager2;

public class TeachersBanerActivity extends BackActionBarActivity{

    /**
     * Intent key for the URL; a missing or empty value leaves the WebView blank.
     */
    public static final String EXTRA_WEB_URL="web_url";
    WebView webView;
    String webUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.app_name));
        webUrl = getIntent().getStringExtra(EXTRA_WEB_URL);

        webView = (WebView)this.findViewById(R.id.act_teachers_baner_wb);
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebChromeClient chromeClient = new WebChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Cookies are set for the target URL first; the super call returns false, so the
                // WebView then loads the link itself.
                CookieManager2.setCookies(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书错误时取消加载
                super.onReceivedSslError(view, handler, error);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // 0 is a fully transparent color, so the layout behind shows through until the page draws.
        webView.setBackgroundColor(0); // 设置背景色
        webView.requestFocusFromTouch();
        WebSettings webSettings = webView.getSettings();

        // enable JavaScript
        try {
            // Any Throwable from enabling JavaScript is swallowed, and the page still loads
            // without it.
            webSettings.setJavaScriptEnabled(true);
        } catch (Throwable t) {

        }
        // Together with overview mode, the page is laid out at its viewport width and zoomed out
        // to fit the screen.
        webSettings.setUseWideViewPort(true); //设置此属性，可任意比例缩放。
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        // Loading goes through ObtezoUtils rather than calling the WebView directly.
        if(webUrl != null && !webUrl.equals("")){
            ObtezoUtils.loadWebUrl(webView, webUrl);
        }
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_teachers_baner;
    }
}
