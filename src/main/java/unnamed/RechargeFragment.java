/*
 * Hosts the recharge web page in a WebView and routes its link taps. initViews configures the
 * WebView, installs RechargeWebViewClient and exposes two JavaScript bridges named obtezo and
 * mall. onResume then loads the URL stored under whiteborad_recharge_url, or the built-in default,
 * each time the fragment resumes. The client shows the error button on load failures and hides the
 * progress bar when a page finishes.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

public class RechargeFragment extends ListenerFragment {
    private WebView webView;
    private ImageButton errorButton;
    protected ProgressBar progressBar;
    private BrowserChromeClient payBridge;

    public String rechargeUrl;
    /**
     * Fallback used when the preference holds no recharge URL.
     */
    private String defaultRechargeUrl = ObtezoUtils.WEB_BASE_URL + "/web/recharge/HuaWeiPay/m/pay.html?web_source=recharge";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dynamic_charge, container, false);
        initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView) {
        errorButton = (ImageButton) rootView.findViewById(R.id.networkError);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progressbar);

        webView = (WebView) rootView.findViewById(R.id.charge_webview);
        configureWebView(webView);

        webView.setWebViewClient(new RechargeWebViewClient());
        // Both bridges take the host as BackActionBarActivity, so the fragment must be attached to
        // that activity type or the casts fail; page scripts reach them by the names obtezo and
        // mall.
        webView.addJavascriptInterface(new WebJsBridge((BackActionBarActivity) getActivity(), webView), "obtezo");
        webView.addJavascriptInterface(new MallJsInterface((BackActionBarActivity) getActivity(), webView), "mall");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means returning to this screen shows a fresh page; an empty
        // stored URL skips loading.
        String url = AppPreferences.getInstance().getString("whiteborad_recharge_url", defaultRechargeUrl);
        if (!TextUtils.isEmpty(url)) {
            ObtezoUtils.loadWebUrl(webView, url);
        }
    }

    /**
     * Turns on JavaScript, automatic window opening, DOM storage, databases and file access, sets
     * UTF-8 and text sizing, and tags the user agent.
     */
    private void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Any Throwable from enabling JavaScript is swallowed so the remaining settings still
        // apply.
        try {
            webSettings.setJavaScriptEnabled(true);
        } catch (Throwable earlyVmError) {
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLightTouchEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultFontSize(16);

        webSettings.setBuiltInZoomControls(false);
        String originalUA = webView.getSettings().getUserAgentString();
        // Replacing # in the stock agent keeps # reserved as the separator of the combined string,
        // which reads custom agent, then #mall#, then the stock agent.
        String str = originalUA.replace("#", "*");
        webView.getSettings().setUserAgentString(UserAgentManager.getUserAgent()
                + "#mall#"
                + str);
    }

    public void showNetworkError() {
        this.errorButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the bar at each step and hides it once progress reaches 100.
     */
    public void updateProgress(int progress) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
        if (progress >= 100) {
            progressBar.setVisibility(View.GONE);
        }
    }


    class ProgressChromeClient extends WebChromeClient {
        private ProgressChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            updateProgress(newProgress);
        }
    }

    class RechargeWebViewClient extends WebViewClient {
        private RechargeWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView this method took the URL; only web or file URLs
            // without newPage are left for the WebView to load.
            boolean urlHandled = true;
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String scheme = uri.getScheme();
                // A URL with no scheme is treated as http, so it takes the web branch below.
                if (scheme == null) {
                    url = "http://" + url;
                }
            }
            if (url.startsWith("http") || url.startsWith("https") || url.startsWith("file")) {
                // Web URLs containing newPage open in BrowserNewActivity with newPage replaced by
                // none, so the copy passed on no longer carries the marker.
                if (url.contains("newPage")) {
                    Intent intent = new Intent(getActivity(), BrowserNewActivity.class);
                    intent.putExtra("TARGET_URL", url.replace("newPage", "none"));
                    startActivity(intent);
                } else {
                    urlHandled = false;
                }
            } else {
                // Any other scheme goes to the system as ACTION_VIEW; if no app can take it, the
                // exception is only printed and the WebView still does not load it.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    activityNotFoundException.printStackTrace();
                }
            }
            return urlHandled;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error shows the error button over the page.
            showNetworkError();
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            // Hides the bar when a page finishes, even if progress never reported 100.
            progressBar.setVisibility(View.GONE);
        }

    }
}
