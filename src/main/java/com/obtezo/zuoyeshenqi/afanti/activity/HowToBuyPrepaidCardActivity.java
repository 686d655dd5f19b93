/*
 * Displays a web page given by the TARGET_URL extra, under the title from the TITLE extra, in a
 * WebView that has JavaScript enabled. Cookies are set for each URL the page navigates to. Load
 * errors replace the page with a local notice, and SSL errors cancel the load. JavaScript alerts
 * appear in the app's own dialog, and the back key steps back through the web history before it
 * closes the screen.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.CookieManager2;
import unnamed.PlainMessageDialog;

public class HowToBuyPrepaidCardActivity extends BackActionBarActivity {
    private String targetUrl;

    /**
     * Inline page shown after a load error; it tells the user a network error occurred and asks
     * them to retry.
     */
    private static final String NETWORK_ERROR_HTML =
            "<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" /></head><body>网络异常，请重新尝试</body></html>";

    private WebView webView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_prepaid_card_tips;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getIntent().getStringExtra("TITLE"));
        webView = (WebView) findViewById(R.id.wvPrepaidTips);
        // Any Throwable from enabling JavaScript is ignored, so the page still loads without
        // scripts.
        try {
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Throwable throwable) {

        }
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        targetUrl = getIntent().getStringExtra("TARGET_URL");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CookieManager2.setCookies(url);
                // Returning false lets the WebView load the URL itself after cookies for it are
                // set.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                webView.loadData(NETWORK_ERROR_HTML, "text/html; charset=UTF-8", null);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Cancelling stops loading any page whose certificate fails.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String url, String message,
                                     JsResult result) {
                // Returning true suppresses the WebView's default alert; the message is shown and
                // confirmed in PlainMessageDialog only while the activity is alive.
                if (!isDestroyed()) {
                    PlainMessageDialog dialog = new PlainMessageDialog(HowToBuyPrepaidCardActivity.this);
                    dialog.showMessage(message);
                    result.confirm();
                }

                return true;
            }

            @Override
            public void onProgressChanged(final WebView webView, final int progress) {
                super.onProgressChanged(webView, progress);
            }
        });
        ObtezoUtils.loadWebUrl(webView, targetUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back, and back with no web history, fall through to the default
        // handling, which closes the activity.
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }
}
