/*
 * Sends a Volley request and hands back the raw response body as a byte array, set up through a
 * Builder whose method defaults to GET. OkHttpStack calls parseHttpResponse on the thread running
 * the stack. That call goes through entityToBytes, which copies the entity into a pooled stream in
 * chunks and reports each chunk to the progress listener. Volley then passes the bytes to
 * parseNetworkResponse, which saves the response headers on the request and returns the data with
 * a cache entry built from those headers.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ByteArrayRequest extends RequestPlus<byte[]> {

    public static interface StreamListener {
        void onStream(InputStream in);
    }

    public static class Builder {
        private String url;
        /**
         * When setMethod is not called the request goes out as GET.
         */
        private int method = Method.GET;

        private Response.Listener<byte[]> listener;
        private Response.ErrorListener errorListener;
        private DownloadProgressListener progressListener;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public Builder setListener(Response.Listener<byte[]> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setProgressListener(DownloadProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public ByteArrayRequest build() {
            return new ByteArrayRequest(this);
        }
    }

    private StreamListener streamListener;
    private Map<String, String> headers2;
    /**
     * Stays null until parseNetworkResponse runs, and the same field is overwritten on each parse.
     * Volley parses before it delivers, so a listener that reads it in onResponse sees the headers
     * of that response.
     */
    public Map<String, String> responseHeaders;

    public ByteArrayRequest(Builder builder) {
        super(builder.method, builder.url, builder.listener, builder.errorListener);

        // RequestPlus.deliverProgress forwards chunk counts to this listener on the main thread; a
        // null listener means progress is dropped.
        setProgressListener(builder.progressListener);
    }

    public void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }


    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        responseHeaders = response.headers;
        // The cache entry comes from the response's caching headers, so how long Volley serves the
        // bytes from cache depends on what the server sent.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }


    @Override
    public byte[] parseHttpResponse(HttpResponse response, ByteArrayPool byteArrayPool, ProgressListener progressListener) throws IOException, ServerError {
        byte[] result = null;
        // A response with no entity still yields a non-null body: the empty array.
        if (response.getEntity() != null) {
            result = entityToBytes(response, byteArrayPool, progressListener);
        } else {
            result = new byte[0];
        }


        return result;
    }

    @Override
    public byte[] entityToBytes(HttpResponse response, ByteArrayPool byteArrayPool, ProgressListener progressListener) throws IOException, ServerError {
        HttpEntity entity = response.getEntity();
        PoolingByteArrayOutputStream bytes =
                new PoolingByteArrayOutputStream(byteArrayPool, (int) entity.getContentLength());
        byte[] buffer = null;
        try {
            // For an entity of unknown length this is negative, and the progress listener receives
            // that value unchanged as the total.
            long total = entity.getContentLength();
            InputStream in = entity.getContent();
            if (in == null) {
                throw new ServerError();
            }
            // Each read takes up to one pooled buffer of at least 1024 bytes, so progress is
            // reported once per chunk rather than once per byte.
            buffer = byteArrayPool.getBuf(1024);


            int len;

            long transferred = 0L;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
                transferred += len;
                // For a 2500-byte body read in full 1024-byte chunks, the calls report 1024, 2048
                // and 2500 against a total of 2500.
                progressListener.onProgress(this, total, transferred);
            }
            return bytes.toByteArray();
        } finally {
            try {
                // Close the InputStream and release the resources by "consuming the content".
                entity.consumeContent();
            } catch (IOException e) {
                VolleyLog.v("Error occured when calling consumingContent");
            }
            // The finally block runs on every exit. That includes the ServerError thrown before a
            // buffer is taken, when buffer is still null.
            byteArrayPool.returnBuf(buffer);
            // Closing the stream gives its own pooled backing array back to the same pool.
            bytes.close();
        }
    }

}
