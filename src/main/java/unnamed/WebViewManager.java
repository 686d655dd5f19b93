/*
 * Sets up a WebView taken from a WebViewHolder and connects it to two clients: a
 * BrowserWebViewClient for link routing and a FullScreenChromeClient for video, dialogs and file
 * uploads. Both clients share the owner's StatusHandler. init must run before any other method,
 * because it creates the view fields and clients they use. After that the owner forwards back-key
 * presses, which leave full-screen video or go back in history. It also forwards file-chooser
 * results, which are turned into a Uri for the page's upload callback.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BaseBrowserActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionImageActivity;

public class WebViewManager {
    private static final String DOWNLOAD_ID_KEY = "DOWNLOAD_ID";

    private ProgressBar progressBar;
    private ImageButton reloadButton;

    WebView webView;
    private FullScreenChromeClient chromeClient;
    BrowserWebViewClient webViewClient;

    BackActionBarActivity activity;
    private FullScreenProvider fullScreenProvider;
    private StatusHandler statusHandler;

    public String url;
    /**
     * Alias of the chooser request code, so owners can match onActivityResult without referring to
     * the chrome client.
     */
    public static final int REQUEST_FILE_CHOOSER = FullScreenChromeClient.FILECHOOSER_RESULTCODE;

    public WebViewManager(BackActionBarActivity activity, FullScreenProvider fullScreenProvider, StatusHandler statusHandler) {
        this.activity = activity;
        this.fullScreenProvider = fullScreenProvider;
        this.statusHandler = statusHandler;
    }

    @SuppressLint("NewApi")
    public void init(WebViewHolder holder, String url) {
        this.url = url;
        this.webView = holder.getWebView();
        this.progressBar = holder.getProgressBar();
        this.reloadButton = holder.getReloadButton();

        WebSettings webSettings = webView.getSettings();
        // Any Throwable from enabling JavaScript here is swallowed; JavaScript is enabled again
        // after the reload button is wired.
        try {
            webSettings.setJavaScriptEnabled(true);
        } catch (Throwable e) {
            // do nothing
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLightTouchEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultFontSize(16);
        webView.setLongClickable(false);
        // From Lollipop on, an HTTPS page may not load HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (reloadButton != null) {
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button hides itself and then reloads the current page.
                    reloadButton.setVisibility(View.GONE);
                    webView.reload();
                }
            });
        }

        webSettings.setJavaScriptEnabled(true);

        //下载文件
        webView.setDownloadListener(new DownloadHandler());

        // Both clients get the same StatusHandler. Progress and title reach it from the chrome
        // client, and page-finished and errors from the view client.
        webViewClient = new BrowserWebViewClient(this.activity, webView, statusHandler);
        chromeClient = new FullScreenChromeClient(activity, webView, fullScreenProvider, statusHandler);
        chromeClient.setFileType(url);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView webView = (WebView) v;
                WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                if (null == hitTestResult) {
                    return false;
                }
                // Only a long press on an image opens QuestionImageActivity, passing the image URL
                // from getExtra. Returning false in every case leaves the event to the WebView's
                // default handling.
                switch (hitTestResult.getType()) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                        Intent intent = new Intent(activity, QuestionImageActivity.class);
                        intent.putExtra("QUESTION_PHOTO_URL", hitTestResult.getExtra());
                        activity.startActivity(intent);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Exposes the object to page JavaScript under bridgeAlias. init must have run first so that
     * webView is set.
     */
    public void addJsBridge(Object jsBridge, String bridgeAlias) {
        webView.addJavascriptInterface(jsBridge, bridgeAlias);
    }

    public boolean isInFullScreen() {
        return chromeClient.isInHideView();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Always returns true, consuming the key. In full screen it only leaves the video; otherwise
     * it goes back in the page history and shows the WebView.
     */
    public boolean onKeyBack(int keyCode, KeyEvent event) {
        if (!isInFullScreen()) {
            webView.goBack();
            webView.setVisibility(View.VISIBLE);
        } else {
            chromeClient.onHideCustomView();
        }
        return true;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return chromeClient.getUploadMessage();
    }

    @SuppressLint("NewApi")
    public class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            // Only the URL is used; user agent, content disposition, MIME type and length are
            // ignored. The progress bar is hidden if the holder provided one.
            DownloadHelper.download(WebViewManager.this.activity, url);
            if (WebViewManager.this.progressBar != null) {
                WebViewManager.this.progressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * requestCode and resultCode are not read, so call this only for REQUEST_FILE_CHOOSER results.
     * When a callback is pending, every branch delivers exactly one value, null when the chooser
     * was cancelled or the file is rejected.
     */
    public void handleFileResult(int requestCode, int resultCode, Intent intent) {
        ValueCallback<Uri> uploadMessage = this.getUploadMessage();
        if (uploadMessage != null) {
            if (intent == null) {
                uploadMessage.onReceiveValue(null);
            } else {
                // Content URIs and null data pass through unchanged; only file URIs are converted
                // or checked.
                if (intent.getData() == null || (!intent.getData().getScheme().equals("file"))) {
                    uploadMessage.onReceiveValue(intent.getData());
                    return;
                }
                if (intent.getData().getScheme().equals("file")) {
                    Uri fileUri = MediaPathUtil.getMediaUriFromFilePath(intent.getData());
                    if (fileUri != null) {
                        uploadMessage.onReceiveValue(fileUri);
                        return;
                    }
                }
                if (intent.getData().toString().endsWith(".jpg") || intent.getData().toString().endsWith(".jpeg") || intent.getData().toString().endsWith(".png") || intent.getData().toString().endsWith(".gif") || intent.getData().toString().endsWith(".bmp")) {
                    uploadMessage.onReceiveValue(intent.getData());
                } else {
                    uploadMessage.onReceiveValue(null);
                    ToastUtils2.showLong("文件格式不合法，请选择图片");
                }
            }
        }
    }

    /**
     * Callbacks the owner supplies for page status. getActivity also provides the activity whose
     * stack BrowserWebViewClient manipulates.
     */
    public interface StatusHandler {
        void onProgress(int progress);

        void onPageFinished(WebView view, String url);

        void onReceivedTitle(WebView view, String title);

        void onReceivedError();

        BaseBrowserActivity getActivity();
    }

    /**
     * Supplies the container for full-screen video and is notified when full screen begins and
     * ends.
     */
    public interface FullScreenProvider {

        FrameLayout getContainer();

        void enterFullScreen();

        void exitFullScreen();
    }

}
