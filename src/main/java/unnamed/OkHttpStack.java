package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.Protocol;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Volley HttpStack that runs each request through HttpClient and rewraps the result as an Apache
 * HttpResponse.
 */
public class OkHttpStack implements HttpStack {

    private static final String TAG = "OkHttpStack";
    private HttpClient client;


    public OkHttpStack(HttpClient.OkHttpClientBuilder clientBuilder) {
        // Fails at construction rather than on the first request.
        if (clientBuilder == null) {
            throw new IllegalArgumentException("OkHttpClient can't be null.");
        }
        client = clientBuilder.build();

    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        HttpRequest.RequestBuilder rb = new HttpRequest.RequestBuilder();
        rb.url(request.f());
        Map<String, String> headers = request.getHeaders();
        Set<String> headerNames = headers.keySet();
        // Headers with null values are skipped, so a null Authorization token is not sent. The
        // request's own headers are added first, then additionalHeaders.
        for (String key : headerNames) {
            if (headers.get(key) != null) {
                rb.addHeader(key, headers.get(key));
            }
        }
        Set<String> extraHeaderNames = additionalHeaders.keySet();
        for (String key : extraHeaderNames) {
            if (additionalHeaders.get(key) != null) {
                rb.addHeader(key, additionalHeaders.get(key));
            }
        }
        applyRequestBody(rb, request);
        HttpRequest httpRequest = rb.build();
        // The latest call is kept so getCall can expose it. The field is shared by all requests on
        // this stack, so with concurrent requests it holds whichever started last.
        this.call = null;
        this.call = client.newCall(httpRequest);
        // Blocks the calling thread until the response arrives.
        HttpResponse2 okHttpResponse = call.execute();
        StatusLine statusLine = new BasicStatusLine(toProtocolVersion(okHttpResponse.protocol()),
                                                    okHttpResponse.code(), okHttpResponse.message());
        HttpResponse response = new BasicHttpResponse(statusLine);
        // The entity wraps the unread body stream; whoever reads it must consume it, as the
        // request classes do in their finally blocks.
        response.setEntity(toHttpEntity(okHttpResponse));

        Headers okResponseHeaders = okHttpResponse.headers();
        int size = okResponseHeaders.size();
        for (int i = 0; i < size; i++) {
            String name = okResponseHeaders.name(i);
            String value = okResponseHeaders.value(i);
            // Headers with a null name are dropped.
            if (name == null) {

            } else {
                // Header values may carry session cookies, so only the name is logged.
                AppLog.logError("Volley", "Header name " + name);
                Header header = new BasicHeader(name, value);
                response.addHeader(header);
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
    private static HttpEntity toHttpEntity(HttpResponse2 okHttpResponse) throws IOException {
        BasicHttpEntity entity = new BasicHttpEntity();
        ResponseBody2 body = okHttpResponse.body();
        entity.setContent(body.byteStream());
        entity.setContentLength(body.contentLength());
        AppLog.logError("Volley", "Content length " + body.contentLength() + " header " + okHttpResponse
                .header("Content-" +
                                "Length"));
        entity.setContentEncoding(okHttpResponse.header("Content-Encoding"));

        if (body.contentType() != null) {
            entity.setContentType(body.contentType().a());
        }
        return entity;
    }

    private static void applyRequestBody(HttpRequest.RequestBuilder builder, Request<?> request) throws IOException,
            AuthFailureError {
        builder.url(request.f());
        switch (request.getMethod()) {
            // Volley's legacy GET-or-POST value: a non-null body is posted, otherwise no method is
            // set here.
            case -1:
                byte[] postBody = request.s();
                if (postBody != null) {
                    RequestBody2 requestBody = RequestBody2.create(MediaType.parse(request.r()), postBody);
                    builder.post(requestBody);

                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.POST:
                builder.post(buildRequestBody(request));
                break;
            case Request.Method.PUT:
                builder.put(buildRequestBody(request));
                break;
            case Request.Method.DELETE:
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
                // Any other method value is rejected.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * SPDY_3 is reported as SPDY 3.0; protocols not listed here throw.
     */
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
                throw new IllegalAccessError("Unknown protocol.");
        }

        return protocolVersion;

    }

    /**
     * Returns null when there is no body. When request.I() is non-null, the body is wrapped in a
     * ProgressRequestBody together with it.
     */
    private static RequestBody2 buildRequestBody(Request<?> request) throws AuthFailureError {
        byte[] body = request.s();
        RequestBody2 rb = null;
        if (body == null) {
            rb = null;
        } else if (request.I() == null) {
            rb = RequestBody2.create(MediaType.parse(request.r()), body);

        } else {
            rb = new ProgressRequestBody(MediaType.parse(request.r()), body, request.I());
        }
        return rb;
    }

    private HttpCall call;

    public HttpCall getCall() {
        return call;
    }

    public HttpClient getClient() {
        return client;
    }
}
