/*
 * Routes every link opened inside a browser WebView. Links without a web or file scheme go to
 * another app through an ACTION_VIEW intent. Web links are checked for marker words that open a
 * new browser activity, close one or more activities on the stack of the StatusHandler's activity,
 * or swallow the link. Links that reach the end have their cookies synced and are left for the
 * WebView to load; page-finished and error events are forwarded to the StatusHandler.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BaseBrowserActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MallActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MallDuibaActivity;

public class BrowserWebViewClient extends WebViewClient {

    private BackActionBarActivity activity;
    private WebViewManager.StatusHandler statusHandler;
    private WebView webView;

    public BrowserWebViewClient(BackActionBarActivity activity, WebView webView, WebViewManager.StatusHandler statusHandler) {
        this.activity = activity;
        this.statusHandler = statusHandler;
        this.webView = webView;
    }

    /**
     * Returns true when the app has taken over the link and false when the WebView should load it
     * itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AppLog.logDebug("ObtezoWebViewClient", "Second Url " + url);
        boolean handled = true;
        Uri uri = Uri.parse(url);
        if (uri != null) {
            if (uri.getScheme() == null) {
                url = "http://" + url;
            }
        }
        // startsWith("http") also matches https, so anything that is neither web nor file, for
        // example a tel: link, is handed to other apps.
        if (!(url.startsWith("http") || url.startsWith("https") || url.startsWith("file"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component lets the system resolve the intent. If no app can open it,
            // the exception is only logged and the link still counts as handled.
            intent.setComponent(null);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            if (statusHandler != null && statusHandler.getActivity() != null) {
                // deal with scheme "new"
                BaseBrowserActivity activity = statusHandler.getActivity();
                // Markers are tested from most specific to most general. base_newPage,
                // browser_newPage and mall_newPage all contain newPage, so testing newPage first
                // would send them to the wrong activity. Each marker is replaced by none before
                // the URL is passed on as TARGET_URL.
                if (url.contains("base_newPage")) {
                    Intent intent = new Intent(activity, BaseBrowserActivity.class);
                    url = url.replace("base_newPage", "none");
                    intent.putExtra("TARGET_URL", url);
                    activity.startActivityForResult(intent, BaseBrowserActivity.LINK_RESULT_CODE);
                    return true;
                } else if (url.contains("browser_newPage")) {
                    Intent intent = new Intent(activity, BrowserNewActivity.class);
                    url = url.replace("browser_newPage", "none");
                    intent.putExtra("TARGET_URL", url);
                    activity.startActivityForResult(intent, BaseBrowserActivity.LINK_RESULT_CODE);
                    return true;
                } else if (url.contains("mall_newPage")) {
                    Intent intent = new Intent(activity, MallActivity.class);
                    url = url.replace("mall_newPage", "none");
                    intent.putExtra("TARGET_URL", url);
                    activity.startActivityForResult(intent, BaseBrowserActivity.LINK_RESULT_CODE);
                    return true;
                } else if (url.contains("newPage") && url.contains("duiba")) {
                    Intent intent = new Intent(activity, MallDuibaActivity.class);
                    url = url.replace("newPage", "none");
                    intent.putExtra("TARGET_URL", url);
                    activity.startActivityForResult(intent, BaseBrowserActivity.LINK_RESULT_CODE);
                    return true;
                } else if (url.contains("newPage")) {
                    Intent intent = new Intent(activity, activity.getClass());
                    url = url.replace("newPage", "none");
                    intent.putExtra("TARGET_URL", url);
                    activity.startActivityForResult(intent, BaseBrowserActivity.LINK_RESULT_CODE);
                    return true;
                } else if (url.contains("dbnewopen")) {
                    Intent intent = new Intent();
                    intent.setClass(activity, activity.getClass());
                    url = url.replace("dbnewopen", "none");
                    intent.putExtra("TARGET_URL", url);
                    activity.startActivityForResult(intent, BaseBrowserActivity.LINK_RESULT_CODE);
                    return true;
                } else if (url.contains("dbbackrefresh")) {
                    url = url.replace("dbbackrefresh", "none");
                    Intent intent = new Intent();
                    intent.putExtra("TARGET_URL", url);
                    activity.setResult(BaseBrowserActivity.LINK_RESULT_CODE, intent);
                    activity.finishActivity(activity);
                } else if (url.contains("dbbackrootrefresh")) {
                    // With only one activity on the stack nothing is finished. Otherwise the root
                    // activity is told whether to reload on resume, and then all activities are
                    // finished.
                    if (activity.getActivityCount() != 1) {
                        activity.getRootActivity().setReloadOnResume(true);
                        activity.finishAllActivities();
                    }
                } else if (url.contains("dbbackroot")) {
                    if (activity.getActivityCount() != 1) {
                        activity.getRootActivity().setReloadOnResume(false);
                        activity.finishAllActivities();
                    }
                } else if (url.contains("dbbackpagerefresh_")) {
                    int start = url.indexOf("dbbackpagerefresh_") + "dbbackpagerefresh_".length();
                    // For dbbackpagerefresh_3 the index is 3. The branch acts only when the stack
                    // holds more than 3 activities: it flags entries 0 to 2 from getActivityAt to
                    // reload on resume, then calls finishTopActivities(3).
                    int index = parsePageIndex(url, start);
                    if (index >= 0 && activity.getActivityCount() > index) {
                        for (int i = 0; i < index; i++) {
                            if (activity.getActivityAt(i) != null) {
                                activity.getActivityAt(i).setReloadOnResume(true);
                            }
                        }
                        activity.finishTopActivities(index);
                    }
                } else if (url.contains("dbbackpage_")) {
                    int start = url.indexOf("dbbackpage_") + "dbbackpage_".length();
                    int index = parsePageIndex(url, start);
                    if (index >= 0 && activity.getActivityCount() > index) {
                        for (int i = 0; i < index; i++) {
                            if (activity.getActivityAt(i) != null) {
                                activity.getActivityAt(i).setReloadOnResume(false);
                            }
                        }
                        activity.finishTopActivities(index);
                    }
                } else if (url.contains("dbback")) {
                    activity.finish();
                } else if (url.contains("getLiveCoupon20170213")) {
                    return true;
                }
            }
            // Cookies are synced for the URL as it now stands, with any marker already replaced,
            // before the WebView loads it.
            CookieManager2.syncCookies(url);
            handled = false;
        }
        return handled;
    }

    /** The page index of up to two digits at start in url, or -1 when no digit stands there. */
    static int parsePageIndex(String url, int start) {
        int end = start;
        // At most two digits are read, so dbbackpage_123 gives 12 and dbbackpage_x gives -1. The
        // two-digit limit also keeps parseInt well inside int range.
        while (end < url.length() && end < start + 2 && Character.isDigit(url.charAt(end))) {
            end++;
        }
        return end > start ? Integer.parseInt(url.substring(start, end)) : -1;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors and page completion are reported only when a StatusHandler was given.
        if (statusHandler != null) {
            statusHandler.onReceivedError();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (statusHandler != null) {
            statusHandler.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // 证书校验失败时拒绝访问
        handler.cancel();
    }
}
