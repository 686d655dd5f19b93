/*
 * Base for the app's Volley requests, adding state and hooks that the subclasses and OkHttpStack
 * rely on. Subclasses call notifyInterceptor from their parse step; unless another one is given, a
 * DefaultInterceptor records the server Date and may start a session refresh. getHeaders attaches
 * cookies, a user-agent cookie and an auth token on every call. getUrl, getCacheKey and
 * getPriority fall back to Volley's values when nothing is set. parseHttpResponse and
 * entityToBytes are the body-reading hooks that OkHttpStack calls, and their progress comes back
 * through deliverProgress.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

public abstract class RequestPlus<T> extends Request<T> {

    private static final String TAG = "RequestPlus";

    /**
     * Entries added with putHeader stay; Cookie and Authorization are overwritten on each
     * getHeaders call.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    private Priority priority;
    private RequestPlus.ResponseInterceptor interceptor;
    private Response.Listener<T> listener;

    public RequestPlus(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener,
                       ResponseInterceptor interceptor) {
        super(method, url, errorListener);
        this.listener = listener;
        // A null interceptor is replaced, so notifyInterceptor has one to run unless
        // setInterceptor(null) is called later.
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
            // Only responses carrying a Date header are looked at. The auth check sits inside that
            // branch, so a response without Date never triggers a refresh.
            if (response != null && response.headers != null && response.headers.get("Date") != null) {
                // lastDate is static, so it holds the Date from whichever request was intercepted
                // last.
                lastDate = response.headers.get("Date");

                if (TokenManager.hasAuthErrorInMap(response.headers)) {
                    AppLog.logDebug(TAG, "thread id " + Thread.currentThread().getId());
                    // The refresh is started without waiting, from the thread that is parsing the
                    // response.
                    SessionManager.getInstance().refreshSessionAsync();
                }
            }
        }
    }

    class DateHeaderInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {

            // The request proceeds first; the expiry check uses the server's Date on the response.
            okhttp3.Response response = chain.proceed(chain.request());

            String serverDate = response.headers().get("Date");
            if (serverDate == null) {
                AppLog.logInfo(TAG, "Http response does not contains date header.");
            } else {
                boolean isSessionExpired = SessionManager.getInstance().isSessionExpired(serverDate);
                if (isSessionExpired) {
                    // This refresh blocks inside the OkHttp chain. Its result is only logged, and
                    // the response is returned unchanged either way.
                    boolean loginSuccess = SessionManager.getInstance().refreshSession();
                    if (loginSuccess) {
                        AppLog.logDebug(TAG, "Login success.");
                    }
                }
            }
            return response;
        }
    }

    /**
     * Null until the first intercepted response that has a Date header.
     */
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

    /**
     * When set, every later getUrl call, including those from OkHttpStack, uses this URL instead
     * of the one given at construction.
     */
    public String redirectUrl;

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }


    @Override
    public String getUrl() {
        // Falls back to the original URL when no redirect URL is set.
        return this.redirectUrl == null ? super.getUrl() : this.redirectUrl;
    }

    private String cacheKey;

    /**
     * Stores the answer in the cache under key, so a screen can read it back with
     * NetworkManager.getCachedString(key) before the next answer arrives.
     */
    public void setCacheKey(String key) {
        this.cacheKey = key;
    }

    @Override
    public String getCacheKey() {
        // Left null, Volley's own key is used.
        return this.cacheKey == null ? super.getCacheKey() : this.cacheKey;
    }

    private UploadProgressListener uploadListener;
    private DownloadProgressListener progressListener;

    public void setUploadListener(UploadProgressListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * Called before the headers are read; a request that resumes a download adds its Range here.
     */
    public void addRangeHeader() {
    }

    public UploadProgressListener getUploadListener() {
        return uploadListener;
    }

    public void setProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Called on the main thread with the bytes of the body read so far.
     */
    public void deliverProgress(long total, long transferred) {
        // Progress for canceled requests, and for requests without a listener, is dropped.
        if (this.progressListener != null && !isCanceled()) {
            this.progressListener.onProgress(total, transferred);
        }
    }

    /**
     * Reads the body of the raw response into bytes, telling progressListener as it goes. The
     * stack calls this on the network thread; a request that stores the body elsewhere (a file)
     * overrides it.
     */
    public byte[] parseHttpResponse(HttpResponse response, ByteArrayPool byteArrayPool,
                                    ProgressListener progressListener) throws IOException, ServerError {
        // A response without an entity gives an empty array instead of null.
        return response.getEntity() != null ? entityToBytes(response, byteArrayPool, progressListener) : new byte[0];
    }

    public byte[] entityToBytes(HttpResponse response, ByteArrayPool byteArrayPool,
                                ProgressListener progressListener) throws IOException, ServerError {
        HttpEntity entity = response.getEntity();
        // The initial capacity comes from the content length.
        PoolingByteArrayOutputStream bytes =
                new PoolingByteArrayOutputStream(byteArrayPool, (int) entity.getContentLength());
        byte[] buffer = null;
        try {
            long total = entity.getContentLength();
            InputStream in = entity.getContent();
            if (in == null) {
                throw new ServerError();
            }
            buffer = byteArrayPool.getBuf(1024);
            int len;
            long trans = 0L;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
                trans += len;
                // progressListener must not be null: it is called for every chunk, and OkHttpStack
                // passes its main-thread poster.
                progressListener.onProgress(this, total, trans);
            }
            return bytes.toByteArray();
        } finally {
            try {
                // Consuming the content closes the underlying stream, even when the read failed
                // partway.
                entity.consumeContent();
            } catch (IOException e) {
                VolleyLog.v("Error occured when calling consumingContent");
            }
            byteArrayPool.returnBuf(buffer);
            bytes.close();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        //adding cookies
        List<Cookie> cookies = CookieManager2.getCookies();
        String cookieHeaderValue = buildCookieString(cookies);
        // With cookies sid=1 and lang=en, the value is "sid=1;lang=en;AFT_UA=<encoded agent>;".
        // With no cookies, only the AFT_UA part is sent.
        String cookieWithUserAgent = cookieHeaderValue + "AFT_UA=" + UserAgentManager.getEncodedUserAgent() + ";";
        headers.put("Cookie", cookieWithUserAgent);

        //adding tokens
        headers.put("Authorization", TokenManager.getToken());

        return headers;
    }


    public void putHeader(String key, String value) {
        // Values put under Cookie or Authorization are replaced the next time getHeaders runs.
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
            // Only the success path is handled here; errors go through the error listener kept by
            // Volley's Request.
            this.listener.onResponse(response);
        }
    }


    public static boolean isRangeSupported(HttpResponse response) {
        // True when Accept-Ranges is exactly "bytes", or when Content-Range begins with "bytes",
        // as in "bytes 0-99/200".
        return TextUtils.equals(getHeader(response, "Accept-Ranges"), "bytes") || (getHeader(response,
                                                                                              "Content-Range") !=
                                                                                           null && getHeader
                                                                                                           (response,
                                                                                                            "Content-Range")
                                                                                                           .startsWith
                                                                                                                   ("bytes"));
    }

    public static String getHeader(HttpResponse response, String name) {
        // Only the first header with this name is read, and Apache matches names ignoring case,
        // which is why "content-Encoding" below still matches.
        Header header = response.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }

    public static boolean isGzipped(HttpResponse response) {
        // Case-sensitive exact match, so "GZIP" or "gzip, br" returns false.
        return TextUtils.equals(getHeader(response, "content-Encoding"), "gzip");
    }

    private boolean isSecureUrl(String url) {
        return ResponseDecoder.getFirstStatus(url) == 1 ||
                       ResponseDecoder.parseMeta(url).getStatus() == 1;
    }


    protected void notifyInterceptor(NetworkResponse response) {
        // Skipped when the interceptor was set to null after construction.
        if (this.interceptor != null) {
            this.interceptor.onIntercept(this, response);
        }
    }
}
