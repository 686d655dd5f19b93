/*
 * Routes every navigation of a WebView hosted by a BaseBrowserActivity and reacts to its load
 * events. An ordinary URL is first given a scheme if it lacks one. If its scheme is not http or
 * file, it is handed to the system. Otherwise it is scanned for marker substrings that open a new
 * browser activity, close activities on the stack or claim a coupon, and anything left is loaded
 * by the WebView after cookies are synced. Custom-scheme URLs carry an action, a JSON param and a
 * JS callback name, and are always consumed. The remaining callbacks drive the hosting activity's
 * progress, title, error and offline views.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.obtezo.zuoyeshenqi.afanti.activity.BaseBrowserActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.LiveCouponActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MallActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MallDuibaActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserWebViewClient2 extends WebViewClient {
	
	/**
	 * May be null; onLoadResource only shows it when it is present.
	 */
	private ImageButton reloadButton;
	private BaseBrowserActivity activity;
	/**
	 * The view hidden when the network is lost, which need not be the view passed to a callback.
	 */
	private WebView webView;

	public BrowserWebViewClient2(BaseBrowserActivity activity, WebView webView, ImageButton reloadButton) {
		this.activity = activity;
		this.webView = webView;
		this.reloadButton = reloadButton;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// Returning false at the end lets the WebView load the URL itself; returning true means
		// this client handled it.
		if (!url.startsWith("obtezo://")) {
			Uri uri = Uri.parse(url);
			if (uri != null && uri.getScheme() == null) {
                url = "http://" + url;
            }
			// Other schemes go to whatever app can view them, and true is returned even when no
			// such app exists, so the WebView never tries to load these URLs.
			if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("file")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			} else {
				// base_newPage, browser_newPage and mall_newPage all contain newPage, so they must
				// be tested before the generic newPage checks below; moved later, a URL with
				// mall_newPage would open the current activity class instead of MallActivity. Each
				// marker is replaced by none so the URL handed on no longer carries it.
				if (url.contains("base_newPage")) {
					url = url.replace("base_newPage", "none");
					activity.startActivityForResult(
							new Intent(activity, BaseBrowserActivity.class).putExtra("TARGET_URL", url),
							BaseBrowserActivity.LINK_RESULT_CODE);
					return true;
				}
				if (url.contains("browser_newPage")) {
					url = url.replace("browser_newPage", "none");
					activity.startActivityForResult(
							new Intent(activity, BrowserNewActivity.class).putExtra("TARGET_URL", url),
							BaseBrowserActivity.LINK_RESULT_CODE);
					return true;
				}
				if (url.contains("mall_newPage")) {
					url = url.replace("mall_newPage", "none");
					activity.startActivityForResult(
							new Intent(activity, MallActivity.class).putExtra("TARGET_URL", url),
							BaseBrowserActivity.LINK_RESULT_CODE);
					return true;
				}
				
				// Must precede the plain newPage branch, which would otherwise catch these URLs
				// too.
				if(url.contains("newPage") && url.contains("duiba")){
					url = url.replace("newPage", "none");
					activity.startActivityForResult(
							new Intent(activity, MallDuibaActivity.class).putExtra("TARGET_URL", url),
							BaseBrowserActivity.LINK_RESULT_CODE);
					return true;
				}
				// Opens another instance of the current activity's own class with the rewritten
				// URL.
				if (url.contains("newPage")) {
					url = url.replace("newPage", "none");
					activity.startActivityForResult(
							new Intent(activity, activity.getClass()).putExtra("TARGET_URL", url),
							BaseBrowserActivity.LINK_RESULT_CODE);
					return true;
				}

				// Where one marker contains another, the longer one is tested first:
				// dbbackrootrefresh before dbbackroot, and every specific form before bare dbback.
				// Only dbnewopen returns here; the back branches fall through to the cookie sync
				// and return false, so the WebView still loads the URL while activities close.
				if (url.contains("dbnewopen")) {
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
					// With a single activity there is nothing to pop, so the marker is ignored.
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
					// start is the index just past the marker, where the page count to close is
					// read from.
					int start = url.indexOf("dbbackpagerefresh_")
							+ "dbbackpagerefresh_".length();
					int counter = BrowserWebViewClient.parsePageIndex(url, start);
					// Runs only if the count is non-negative and leaves at least one activity.
					// With 3 activities and a count of 2, indices 0 and 1 are marked to reload and
					// finishTopActivities(2) is called; a count of 3 does nothing.
					if (counter >= 0 && activity.getActivityCount() > counter) {
						for (int i = 0; i < counter; i++) {
							if (activity.getActivityAt(i) != null) {
								activity.getActivityAt(i).setReloadOnResume(true);
							}
						}
						activity.finishTopActivities(counter);
					}
				} else if (url.contains("dbbackpage_")) {
					int start = url.indexOf("dbbackpage_")
							+ "dbbackpage_".length();
					int counter = BrowserWebViewClient.parsePageIndex(url, start);
					// Same as the refresh variant, except the marked activities will not reload on
					// resume.
					if (counter >= 0 && activity.getActivityCount() > counter) {
						for (int i = 0; i < counter; i++) {
							if (activity.getActivityAt(i) != null) {
								activity.getActivityAt(i).setReloadOnResume(false);
							}
						}
						activity.finishTopActivities(counter);
					}
				} else if (url.contains("dbback")) {
					activity.finish();
				} else if(url.contains("getLiveCoupon20170213")){
					//获取直播间优惠券
					if(ObtezoUtils.checkLoginOrRegister(activity)) {
						// Reached only after the login check passes. A URL without couponId does
						// nothing, and the URL is consumed in every case.
						Map<String, String> params = UrlUtils.parseQueryParams(url);
						if (params.containsKey("couponId")) {
							LiveCouponActivity.start(activity, params.get("couponId"));
						}
					}
					return true;
				}
				// Every URL that reaches this point is loaded by the WebView after syncCookies
				// runs.
				CookieManager2.syncCookies(url);
			}
		} else {
			// Only the ?-form is parsed; any other custom-scheme URL is consumed without action by
			// the return true below.
			if (url.contains("obtezo://?")) {
				//执行相关js方法后，标记location.href的以跳转URL
				String[] kvs = url.substring(url.indexOf("obtezo://?") + "obtezo://?".length(), url.length()).split("&");
				Map<String, String> paramsMap = new HashMap<String, String>();
				for(String kv: kvs){
					String[] pair = kv.split("=");
					if(pair.length == 2){
						paramsMap.put(pair[0], pair[1]);
					}
				}
				String actionKey = paramsMap.get("action");
				String params = paramsMap.get("param");
				String callback = paramsMap.get("callback");
				try {
					if (actionKey != null) {
						actionKey = URLDecoder.decode(actionKey, "UTF8");
					}
					// action stays null when absent, but param becomes an empty string, so later
					// checks see empty rather than null; callback is passed on undecoded.
					params = params == null ? "" : URLDecoder.decode(params, "UTF8");
				} catch (UnsupportedEncodingException e) {
					AppLog.logVerbose("TAG", "Encoding not supported, ignored:" + e);
				}
				boolean isHandleByClient = true;
				if("webview.open".equals(actionKey)){
					if(TextUtils.isEmpty(params)){
						ToastUtils2.showShort("参数传递错误!");
						return isHandleByClient;
					}else{
						try {
							JSONObject paramsJson = new JSONObject(params);
							String pageId = paramsJson.optString("id");
							String pageUrl = paramsJson.optString("url");
							AppLog.logVerbose("TAG", "pageId:" + pageId + ",pageUrl:" + pageUrl);
							// Both id and url must be non-empty; optString gives an empty string
							// for a missing key.
							if(TextUtils.isEmpty(pageId)){
								ToastUtils2.showShort("没有传递页面ID!");
								return true;
							}

							if(TextUtils.isEmpty(pageUrl)){
								ToastUtils2.showShort("没有传递页面Url!");
								return true;
							}

							Intent intent = new Intent(activity, BrowserNewActivity.class).putExtra("TARGET_URL", pageUrl).putExtra("PAGE_ID", pageId);
							activity.startActivityForResult(intent, BaseBrowserActivity.LINK_RESULT_CODE);
							// The JS callback runs right after the new activity is started,
							// without waiting for its result.
							activity.callJsFunction(callback);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else if("webview.goto".equals(actionKey)){
					try {
						// An empty param makes this constructor throw, and the catch below turns
						// that into a logged no-op.
						JSONObject paramsJson = new JSONObject(params);
						String pageId = paramsJson.optString("id");
						String shouldRefresh = paramsJson.optString("shouldRefresh");
						if(TextUtils.isEmpty(pageId)){
							ToastUtils2.showShort("没有传递页面ID!");
							return true;
						}

						boolean refresh = false;
						// Only shouldRefresh equal to 1 turns reloading on; any other value or a
						// missing key leaves it off.
						if("1".equals(shouldRefresh)){
							refresh = true;
						}

						// index 0 or a miss does nothing. For index 2, the activity at 1 receives
						// the refresh flag and finishTopActivities(2).
						int index = activity.indexOfUrl(pageId);
						if(index >= 1){
							BaseBrowserActivity parentActivity = activity.getActivityAt(index - 1);
							if(parentActivity != null){
								parentActivity.setReloadOnResume(refresh);
								parentActivity.finishTopActivities(index);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if("registerKeyEvents".equals(actionKey)){
					try {
						JSONObject paramsJson = new JSONObject(params);
						// The callback is called only when a back entry was registered; without
						// one, the action is still consumed by the final return.
						if(paramsJson.has("back")){
							String backTip = paramsJson.optString("back");
							activity.setBackCallback(backTip);
							activity.callJsFunction(callback);
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		// Checked for every resource, so losing the network mid-load stops the load, shows the
		// reload button if one was given and hides the WebView field.
		boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
		if (isNetworkAvailable == false) {
			// 停止加载
			view.stopLoading();

			// 显示网络不给力图片
			if(reloadButton!=null) {
				reloadButton.setVisibility(View.VISIBLE);
			}

			// 隐藏当前显示的WebView
			webView.setVisibility(View.GONE);
		} else {
			super.onLoadResource(view, url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
								String failingUrl) {
		// Any load error replaces the page with the activity's error page.
		activity.showErrorPage();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Progress is hidden in both cases; when offline, the title becomes a fixed message
		// instead of the page title.
		activity.hideProgress();
		boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
		if(!isNetworkAvailable){
			activity.showNetworkError();
			activity.setActionBarAsBack("网页无法打开");
		} else {
			activity.setActionBarAsBack(view.getTitle());
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Every certificate error cancels the load, so the page is never shown after one.
		handler.cancel();
	}
}
