package unnamed;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

/**
 * Base for the app's requests: adds cookie and Authorization headers, runs a response interceptor,
 * and reports NORMAL when no priority is set.
 */
public abstract class RequestPlus<T> extends Request<T> {

    private static final String TAG = "RequestPlus";

    private Map<String, String> headers = new HashMap<String, String>();

    private Priority priority;
    private RequestPlus.ResponseInterceptor interceptor;
    private Response.Listener<T> listener;

    public RequestPlus(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener,
                       ResponseInterceptor interceptor) {
        super(method, url, errorListener);
        this.listener = listener;
        // A null interceptor is replaced by DefaultInterceptor, so notifyInterceptor always has
        // one unless setInterceptor(null) is called later.
        this.interceptor = (interceptor == null) ? new DefaultInterceptor() : interceptor;
    }

    public RequestPlus(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, listener, errorListener, null);
    }

    public interface ResponseInterceptor {
        void onIntercept(RequestPlus request, NetworkResponse response);
    }

    public static class DefaultInterceptor implements ResponseInterceptor {
        @Override
        public void onIntercept(RequestPlus request, NetworkResponse response) {
            // Nothing happens without a Date header, including the auth check. lastDate is static,
            // so it holds the Date of whichever response was intercepted last.
            if (response != null && response.headers != null && response.headers.get("Date") != null) {
                lastDate = response.headers.get("Date");

                if (TokenManager.hasAuthErrorInMap(response.headers)) {
                    AppLog.logDebug(TAG, "thread id " + Thread.currentThread().getId());
                    // Refreshes without blocking response parsing.
                    SessionManager.getInstance().refreshSessionAsync();
                }
            }
        }
    }

    /**
     * Refreshes the session synchronously inside the call chain. The original response is returned
     * either way and is not retried.
     */
    class DateHeaderInterceptor implements Interceptor {
        @Override
        public HttpResponse2 intercept(Chain chain) throws IOException {

            HttpResponse2 response = chain.proceed(chain.request());

            String serverDate = response.headers().get("Date");
            if (serverDate == null) {
                AppLog.logInfo(TAG, "Http response does not contains date header.");
            } else {
                boolean isSessionExpired = SessionManager.getInstance().isSessionExpired(serverDate);
                if (isSessionExpired) {
                    boolean loginSuccess = SessionManager.getInstance().refreshSession();
                    if (loginSuccess) {
                        AppLog.logDebug(TAG, "Login success.");
                    }
                }
            }
            return response;
        }
    }

    public static String lastDate;

    public ResponseInterceptor getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(ResponseInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return this.priority == null ? Priority.NORMAL : this.priority;
    }

    public Response.Listener<T> getListener() {
        return listener;
    }

    public String redirectUrl;

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }


    @Override
    public String g() {
        // Falls back to f() when no redirect URL is set.
        return this.redirectUrl == null ? f() : this.redirectUrl;
    }

    /**
     * Cookie and Authorization are overwritten on every call, while other entries added through
     * putHeader persist. Cookies a=1 and b=2 give "a=1;b=2;AFT_UA=<encoded UA>;".
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        //adding cookies
        List<Cookie> cookies = CookieManager2.getCookies2();
        String cookieHeaderValue = buildCookieString(cookies);
        String UA = cookieHeaderValue + "AFT_UA=" + UserAgentManager.getEncodedUserAgent() + ";";
        headers.put("Cookie", UA);

        //adding tokens
        headers.put("Authorization", TokenManager.getToken());

        return headers;
    }


    /**
     * Values set here for Cookie or Authorization are replaced by getHeaders.
     */
    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    private String buildCookieString(List<Cookie> cookies) {
        StringBuilder sb = new StringBuilder();
        for (Cookie cookie : cookies) {
            sb.append(cookie.getName());
            sb.append("=");
            sb.append(cookie.getValue());
            sb.append(";");
        }
        return sb.toString();
    }


    @Override
    protected void deliverResponse(T response) {
        if (this.listener != null) {
            this.listener.onResponse(response);
        }
    }


    /**
     * True if Accept-Ranges is exactly "bytes" or Content-Range starts with "bytes".
     */
    public static boolean isRangeSupported(HttpResponse response) {
        return TextUtils.equals(getHeader(response, "Accept-Ranges"), "bytes") || (getHeader(response,
                                                                                              "Content-Range") !=
                                                                                           null && getHeader
                                                                                                           (response,
                                                                                                            "Content-Range")
                                                                                                           .startsWith
                                                                                                                   ("bytes"));
    }

    public static String getHeader(HttpResponse response, String name) {
        Header  h = response.getFirstHeader(name);
        return h == null ? null : h.getValue();
    }

    public static boolean isGzipped(HttpResponse response) {
        return TextUtils.equals(getHeader(response, "content-Encoding"), "gizp");
    }

    private boolean isSecureUrl(String url) {
        return ResponseDecoder.getFirstStatus(url) == 1 ||
                       ResponseDecoder.parseMeta(url).getStatus() == 1;
    }


    protected void notifyInterceptor(NetworkResponse response) {
        // Null only after setInterceptor(null).
        if (this.interceptor != null) {
            this.interceptor.onIntercept(this, response);
        }
    }
}
