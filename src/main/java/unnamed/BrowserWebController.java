/*
 * Configures a screen's WebView once in init and then serves the screen's key and upload requests.
 * init takes the view and the reload button from the holder, applies the settings, wires the
 * reload button and installs both clients. Every other method uses the webView or chromeClient
 * that init stored, so init must run first.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.obtezo.zuoyeshenqi.afanti.activity.BaseBrowserActivity;

/**
 * Sets up the WebView of a BaseBrowserActivity: its settings, BrowserWebViewClient2 (page URL
 * routing) and BrowserChromeClient (progress, title, dialogs, file choosing, full-screen video),
 * and the JavaScript interfaces the screen adds.
 */
public class BrowserWebController {
    private BaseBrowserActivity activity;
    private WebView webView;
    private BrowserChromeClient chromeClient;

    public BrowserWebController(BaseBrowserActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init(WebViewHolder holder, String fileType) {
        webView = holder.getWebView();
        final ImageButton reloadButton = holder.getReloadButton();

        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage and the database are switched on for the pages' scripts, and a
        // wide viewport with overview mode fits wide pages to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from Lollipop on; with it, an https page never loads
            // http resources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (reloadButton != null) {
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button hides and the page shows again before reloading, undoing whatever
                    // hid the page.
                    reloadButton.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.reload();
                }
            });
        }

        chromeClient = new BrowserChromeClient(activity, webView);
        chromeClient.setFileType(fileType);
        webView.setWebViewClient(new BrowserWebViewClient2(activity, webView, reloadButton));
        webView.setWebChromeClient(chromeClient);
    }

    public void addJavascriptInterface(Object jsInterface, String name) {
        webView.addJavascriptInterface(jsInterface, name);
    }

    public ValueCallback<Uri> getUploadCallback() {
        return chromeClient.getUploadMessage();
    }

    public boolean isCustomViewShowing() {
        return chromeClient.isInHideView();
    }

    /** Leaves full-screen video first; otherwise goes back one page. */
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        // Returns true in both branches, so the Back key is always consumed even when the page has
        // no history; after going back, the page is made visible again.
        if (chromeClient.isInHideView()) {
            chromeClient.onHideCustomView();
        } else {
            webView.goBack();
            webView.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
