/*
 * Lets Volley run its requests through OkHttp and turns each OkHttp response into the Apache
 * HttpResponse that Volley expects. performRequest copies the URL, headers, method and body into
 * an OkHttp request, executes it synchronously, and maps the status line, headers and entity back.
 * For RequestPlus requests it then has the request read the body itself through parseHttpResponse,
 * passing the stack's shared byte pool and a listener that posts progress to the main thread. The
 * client, the pool and the last Call are shared by every request that runs on one stack.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class OkHttpStack implements HttpStack {

    private static final String TAG = "OkHttpStack";
    /**
     * Built once from the given builder, and reused by every request on this stack.
     */
    private OkHttpClient client;


    public OkHttpStack(OkHttpClient.Builder clientBuilder) {
        if (clientBuilder == null) {
            throw new IllegalArgumentException("OkHttpClient can't be null.");
        }
        client = clientBuilder.build();

    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        // getUrl on a RequestPlus returns its redirect URL when one is set; applyRequestBody sets
        // the same value again.
        builder.url(request.getUrl());
        // Runs before getHeaders so that any header added here is copied below.
        if (request instanceof RequestPlus) {
            ((RequestPlus<?>) request).addRangeHeader();
        }
        // For RequestPlus, this call rebuilds the Cookie and Authorization values each time.
        Map<String, String> headers = request.getHeaders();
        Set<String> headerNames = headers.keySet();
        for (String key : headerNames) {
            // Entries with null values are left off, so an absent token sends no Authorization
            // header.
            if (headers.get(key) != null) {
                builder.addHeader(key, headers.get(key));
            }
        }
        Set<String> extraHeaderNames = additionalHeaders.keySet();
        for (String key : extraHeaderNames) {
            // addHeader appends, so a name present in both maps is sent twice.
            if (additionalHeaders.get(key) != null) {
                builder.addHeader(key, additionalHeaders.get(key));
            }
        }
        applyRequestBody(builder, request);
        okhttp3.Request httpRequest = builder.build();
        // The latest call is kept so getCall can expose it. The field is shared by all requests on
        // this stack, so with concurrent requests it holds whichever started last; each request
        // runs its own call.
        Call call = client.newCall(httpRequest);
        this.call = call;
        // Blocks the calling thread until the response headers have arrived.
        okhttp3.Response okHttpResponse = call.execute();
        StatusLine statusLine = new BasicStatusLine(toProtocolVersion(okHttpResponse.protocol()),
                                                    okHttpResponse.code(), okHttpResponse.message());
        HttpResponse response = new BasicHttpResponse(statusLine);
        // This entity wraps OkHttp's live body stream. For RequestPlus it is read and replaced
        // below.
        response.setEntity(toHttpEntity(okHttpResponse));

        Headers okResponseHeaders = okHttpResponse.headers();
        int size = okResponseHeaders.size();
        // Repeated header names are copied as separate headers, in OkHttp's order.
        for (int i = 0; i < size; i++) {
            String name = okResponseHeaders.name(i);
            String value = okResponseHeaders.value(i);
            if (name == null) {

            } else {
                // Header values may carry session cookies, so only the name is logged.
                AppLog.logError("Volley", "Header name " + name);
                Header header = new BasicHeader(name, value);
                response.addHeader(header);
            }


        }
        // The app's requests read the body themselves (with progress, or into a file).
        if (request instanceof RequestPlus) {
            try {
                // The whole body is read here, on this thread, and the streaming entity is
                // replaced with an in-memory one, so Volley's later read of the entity sees the
                // same bytes. A null result becomes an empty array.
                byte[] body = ((RequestPlus<?>) request).parseHttpResponse(response, bytePool, progressDelivery);
                response.setEntity(new ByteArrayEntity(body == null ? new byte[0] : body));
            } catch (ServerError e) {
                // Wrapped because performRequest may throw only IOException or AuthFailureError.
                throw new IOException(e);
            }
        }
        return response;
    }

    /**
     * Create HttpEntity according to OkHttp response resultMessage.
     *
     * @param okHttpResponse http resultMessage from OkHttp
     * @return HttpEntity
     * @throws java.io.IOException
     */
    private static HttpEntity toHttpEntity(okhttp3.Response okHttpResponse) throws IOException {
        // OkHttp reports -1 as the content length when it is unknown, and that value reaches the
        // progress totals.
        BasicHttpEntity entity = new BasicHttpEntity();
        ResponseBody body = okHttpResponse.body();
        entity.setContent(body.byteStream());
        entity.setContentLength(body.contentLength());
        AppLog.logError("Volley", "Content length " + body.contentLength() + " header " + okHttpResponse
                .header("Content-" +
                                "Length"));
        // The encoding header is copied as given, and is null when absent.
        entity.setContentEncoding(okHttpResponse.header("Content-Encoding"));

        if (body.contentType() != null) {
            entity.setContentType(body.contentType().toString());
        }
        return entity;
    }

    private static void applyRequestBody(okhttp3.Request.Builder builder, Request<?> request) throws IOException,
            AuthFailureError {
        builder.url(request.getUrl());
        switch (request.getMethod()) {
            // Sends POST only when there is a body; otherwise OkHttp's default method, GET,
            // applies.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getBody();
                if (postBody != null) {
                    RequestBody requestBody = RequestBody.create(MediaType.parse(request.getBodyContentType()), postBody);
                    builder.post(requestBody);

                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.POST:
                // POST, PUT and PATCH all go through buildRequestBody, which never returns null.
                builder.post(buildRequestBody(request));
                break;
            case Request.Method.PUT:
                builder.put(buildRequestBody(request));
                break;
            case Request.Method.DELETE:
                // DELETE, HEAD, OPTIONS and TRACE are sent without a body, whatever getBody
                // returns.
                builder.delete();
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(buildRequestBody(request));
                break;
            default:
                // Any method constant not listed here fails the request before it is sent.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private static ProtocolVersion toProtocolVersion(Protocol protocol) {
        ProtocolVersion protocolVersion;
        switch (protocol) {
            case HTTP_1_0:
                protocolVersion = new ProtocolVersion("HTTP", 1, 0);
                break;
            case HTTP_1_1:
                protocolVersion = new ProtocolVersion("HTTP", 1, 1);
                break;
            case SPDY_3:
                protocolVersion = new ProtocolVersion("SPDY", 3, 0);
                break;
            case HTTP_2:
                protocolVersion = new ProtocolVersion("HTTP", 2, 0);
                break;

            default:
                // Any other Protocol constant throws IllegalAccessError, which is an Error and not
                // an IOException.
                throw new IllegalAccessError("Unknown protocol.");
        }

        return protocolVersion;

    }

    /**
     * Returns null when there is no body. When the request has an upload listener, the body is wrapped in a
     * ProgressRequestBody together with it.
     */
    private static RequestBody buildRequestBody(Request<?> request) throws AuthFailureError {
        // For plain Volley requests this is the URL-encoded getParams map; MultipartRequest
        // supplies its own bytes.
        byte[] body = request.getBody();
        UploadProgressListener uploadListener =
                request instanceof RequestPlus ? ((RequestPlus<?>) request).getUploadListener() : null;
        RequestBody requestBody = null;
        if (body == null) {
            // OkHttp refuses POST, PUT and PATCH without a body; a request with no params sends an
            // empty one.
            requestBody = RequestBody.create(null, new byte[0]);
        } else if (uploadListener == null) {
            requestBody = RequestBody.create(MediaType.parse(request.getBodyContentType()), body);

        } else {
            requestBody = new ProgressRequestBody(MediaType.parse(request.getBodyContentType()), body, uploadListener);
        }
        return requestBody;
    }

    private Call call;

    public Call getCall() {
        return call;
    }

    public OkHttpClient getHttpClient() {
        return client;
    }

    /**
     * One pool serves every request on this stack; each buffer taken in entityToBytes comes back
     * to it.
     */
    private final ByteArrayPool bytePool = new ByteArrayPool(4096);

    /**
     * Bound to the main looper, so posted progress runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Hands body progress to the request on the main thread, where its listeners run.
     */
    private final ProgressListener progressDelivery = new ProgressListener() {
        @Override
        public void onProgress(final Request<?> request, final long total, final long transferred) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((RequestPlus<?>) request).deliverProgress(total, transferred);
                }
            });
        }

        @Override
        public void onComplete(Request<?> request) {
        }
    };
}
