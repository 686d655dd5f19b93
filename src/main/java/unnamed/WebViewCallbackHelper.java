/*
 * Wraps a WebView so callers can pass a JSON argument array to a named callback in the page
 * through WebViewCallbacks.invokeJsCallback.
 */
package unnamed;

import android.webkit.WebView;

import org.json.JSONArray;

public class WebViewCallbackHelper {

	 public WebViewCallbackHelper(){
		
	}

	public WebView webView;

	public WebViewCallbackHelper(WebView webView) {
		this.webView = webView;
	}

	public void handleCallBack(JSONArray args, boolean keepCallback,
			String callBackFunction) {
		WebViewCallbacks.invokeJsCallback(webView, args, keepCallback,
				callBackFunction);
	}

}
