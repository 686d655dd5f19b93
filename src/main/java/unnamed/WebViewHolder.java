/*
 * A plain holder: getters return null until the screen calls the matching setter, and the
 * controller then reaches the views through it, none of which it creates itself.
 */
package unnamed;

import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

/**
 * The views of a browser screen that its web controller drives: the WebView, the page progress
 * bar and the button shown when the page fails to load.
 */
public class WebViewHolder {
    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton reloadButton;

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public ImageButton getReloadButton() {
        return reloadButton;
    }

    public void setReloadButton(ImageButton reloadButton) {
        this.reloadButton = reloadButton;
    }
}
