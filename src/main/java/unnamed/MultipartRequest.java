/*
 * Uploads text fields and files as a multipart/form-data POST and delivers the response body as a
 * String. The Builder adds parts to an OkHttp MultipartBody.Builder, and the constructor builds it
 * once into the body field. OkHttpStack then asks for that body through getBody, which serializes
 * it into a byte array, and through getBodyContentType, which supplies the matching boundary. The
 * response is read by an entityToBytes override that takes one byte first and passes it to the
 * optional FirstByteListener, then reads the rest in chunks with progress. This class stores
 * priority itself, starting at NORMAL.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class MultipartRequest extends RequestPlus<String> {
    private static final String TAG = "MultipartRequest";
    /**
     * Every file part is labelled as generic binary, whatever the file actually contains.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    /**
     * The method is fixed; the Builder has no way to change it.
     */
    private static final int POST_METHOD = Method.POST;
    /**
     * Set once in the constructor, and both getBody and getBodyContentType read it.
     */
    private MultipartBody body = null;

    private FirstByteListener firstByteListener;
    /**
     * Shadows RequestPlus's priority storage; getPriority and setPriority below use only this
     * field.
     */
    private Priority priority = Priority.NORMAL;

    public static class Builder {
        private String url;

        private Response.Listener<String> listener;
        private Response.ErrorListener errorListener;
        private UploadProgressListener uploadListener;
        private DownloadProgressListener progressListener;

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();

        public Builder() {
            // The FORM type makes the request's content type multipart/form-data.
            bodyBuilder.setType(MultipartBody.FORM);
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder addField(String name, String value) {
            // A null or empty value becomes "", so the part is still added.
            String fieldValue = TextUtils.isEmpty(value) ? "" : value;
            bodyBuilder.addFormDataPart(name, fieldValue);
            return this;
        }

        public Builder addFields(Map<String, String> params) {
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                // Each entry goes through addField, so null map values also become empty parts.
                addField(entry.getKey(), entry.getValue());
            }
            return this;
        }

        public Builder addFile(String fieldName, String filePath) {
            // The file is skipped without any error if the name or path is empty, if the path is
            // not a regular file, or if the file has zero length.
            if (!TextUtils.isEmpty(fieldName) && !TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.isFile() && file.length() > 0) {
                    // OkHttp reads the file when the body is written, that is, when getBody runs,
                    // not when it is added here.
                    bodyBuilder.addFormDataPart(fieldName, extractFileName(filePath),
                                                RequestBody.create(OCTET_STREAM, file));
                }
            }
            return this;
        }


        public Builder setListeners(GenericVolleyListener volleyListener) {
            this.listener = volleyListener;
            this.errorListener = volleyListener;
            return this;
        }

        public Builder setListener(Response.Listener<String> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * Despite the name, this sets the upload listener, which OkHttpStack uses to wrap the
         * request body. Download progress is set with setDownloadProgressListener.
         */
        public Builder setProgressListener(UploadProgressListener uploadListener) {
            this.uploadListener = uploadListener;
            return this;
        }

        public Builder setDownloadProgressListener(DownloadProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }


        //version
        //platform
        //install_id
        public Builder addDefaultFields() {
            addField("platform", "a");
            addField("version", ObtezoUtils.getAppVersion());
            addField("install_id", UserInfo.getInstance().getInstallId());
            return this;
        }


        public MultipartRequest build() {
            // Only the URL is checked here. The constructor then builds the MultipartBody, and
            // OkHttp refuses to build one with no parts, so a builder with nothing added fails at
            // that point.
            if (TextUtils.isEmpty(this.url)) {
                throw new IllegalArgumentException("Url is empty");
            }
            return new MultipartRequest(this);
        }

        /**
         * For "/sdcard/pics/a.jpg" this returns "a.jpg"; a path with no '/' gives "".
         */
        private String extractFileName(String path) {
            AppLog.logDebug(TAG, "File path: " + path);
            if (!TextUtils.isEmpty(path)) {
                int index = path.lastIndexOf("/");
                if (index != -1) {
                    return path.substring(index + 1);
                }
            }
            return "";
        }
    }


    public MultipartRequest(Builder builder) {
        // The upload listener and the download listener are stored separately in RequestPlus.
        super(POST_METHOD, builder.url, builder.listener, builder.errorListener);
        setUploadListener(builder.uploadListener);
        setProgressListener(builder.progressListener);
        // Building here fixes the boundary, and both getBody and getBodyContentType rely on that
        // single body.
        body = builder.bodyBuilder.build();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Unlike FormRequest, no interceptor is run on this response.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }


    @Override
    public byte[] getBody() throws AuthFailureError {
        //OkHttpクラスを利用する場合
        Buffer buffer = new Buffer();
        try {
            // The whole body, file contents included, is copied into memory. An exception is only
            // logged, and readByteArray returns whatever the buffer holds.
            body.writeTo(buffer);
        } catch (Exception e) {
            AppLog.logDebug(TAG, "getBody() error: " + e);
        }
        return buffer.readByteArray();
    }

    @Override
    public String getBodyContentType() {
        // The content type carries the boundary, so it matches the bytes from getBody only because
        // both come from the same body object.
        return body.contentType().toString();
    }

    @Override
    public Priority getPriority() {
        return this.priority;
    }

    @Override
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setFirstByteListener(FirstByteListener firstByteListener) {
        this.firstByteListener = firstByteListener;
    }

    @Override
    public byte[] entityToBytes(HttpResponse response, ByteArrayPool byteArrayPool, ProgressListener progressListener) throws IOException, ServerError {
        HttpEntity entity = response.getEntity();
        PoolingByteArrayOutputStream bytes =
                new PoolingByteArrayOutputStream(byteArrayPool, (int) entity.getContentLength());
        byte[] buffer = null;
        try {
            long total = entity.getContentLength();
            AppLog.logDebug(TAG, "totalSize " + total);
            InputStream in = entity.getContent();
            if (in == null) {
                throw new ServerError();
            }
            buffer = byteArrayPool.getBuf(1024);

            // Reads a single byte before the chunk loop; the value is -1 when the body is empty.
            int firstByte = in.read();
            AppLog.logDebug(TAG, "First byte is " + firstByte);
            if (this.firstByteListener != null) {
                // The listener runs on the thread performing the request, before the rest of the
                // body has been read.
                this.firstByteListener.onFirstByte(firstByte);
            }

            // An empty body has no first byte to keep.
            if (firstByte != -1) {
                bytes.write(firstByte);
            }

            int len;

            long transferred = 0L;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
                transferred += len;
                // Progress counts only the bytes read in this loop, after the first byte.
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
            byteArrayPool.returnBuf(buffer);
            bytes.close();
        }
    }


    public static interface FirstByteListener {
        void onFirstByte(int firstByte);
    }
}
