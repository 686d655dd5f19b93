/*
 * Shows the agreement page, whose address is the agreement_url string, in a WebView with a
 * progress bar. A background thread sends two messages to the Handler: the first shows the bar at
 * 25, and the second sets it to 50 and loads the URL. WebChromeClient progress then maps 0..100
 * onto 50..100 until the page has content height, and onPageFinished hides the bar. The back key
 * walks WebView history before leaving the screen.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obtezo.toptutor.R;

public class AgreementActivity extends BackActionBarActivity {
    private static final int MSG_SHOW_PROGRESS = 424535;
    private static final int MSG_LOAD_URL = 1814;
    private WebView webView;
    private ProgressBar progressBar;
    private String url;
    /**
     * The Handler is created while the activity is constructed, so its messages are handled on
     * that thread, where the views may be touched.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(25);
                    break;
                case MSG_LOAD_URL:
                    progressBar.setProgress(50);
                    // The thread writes url before sending MSG_LOAD_URL; the check skips loading
                    // if it is still null.
                    if (url != null) {
                        webView.loadUrl(url);
                    }
                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("官方声明");

        progressBar = (ProgressBar) findViewById(R.id.pbHelp);
        webView = (WebView) findViewById(R.id.wvHelp);
        try {
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Throwable e) {

        }
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps link taps from navigating: the WebView stays on the
                // agreement page and hands the URL nowhere else.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load when the certificate check fails, instead of
                // proceeding.
                handler.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Until content has height, progress fills the second half of the bar; newProgress
                // 40 shows 70 and 100 shows 100.
                if (webView.getContentHeight() != 0) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress / 2 + 50);
                }
            }
        });
        new Thread() {
            public void run() {

                handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                url = getResources().getString(R.string.agreement_url);
                handler.sendEmptyMessage(MSG_LOAD_URL);
            }
        }.start();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_help;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to the previous page while there is history, and leaves the screen only after
        // that.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }


        return super.onKeyDown(keyCode, event);
    }

}
