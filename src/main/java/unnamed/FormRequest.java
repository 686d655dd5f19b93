/*
 * Sends form parameters with Volley and delivers the response body as a String. The Builder
 * collects parameters into a map, with POST as the default method, and offers helpers that add
 * shared fields taken from UserInfo, ObtezoUtils and the app context. For GET, build() also writes
 * the map into the URL query string. The constructor keeps the map, and getParams hands it to
 * Volley, which encodes it into the body that OkHttpStack sends for POST, PUT and PATCH. On the
 * way back, parseNetworkResponse runs the interceptor first, keeps the raw response, and then
 * decodes the bytes.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.Code;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FormRequest extends RequestPlus<String> {
    private static final String TAG = "FormRequest";
    /**
     * This is the builder's own map object, not a copy. Changes made through the builder after
     * construction show up in the request.
     */
    private Map<String, String> params;
    /**
     * Null until the first response is parsed; after that it holds the latest raw response.
     */
    private NetworkResponse lastResponse;

    public static class Builder {
        private String url;
        private int method = Method.POST;

        private Response.Listener<String> listener;
        private Response.ErrorListener errorListener;

        /**
         * Starts empty, so a request built with no put calls sends no parameters.
         */
        private Map<String, String> params = new HashMap<>();;
        /**
         * Left null, RequestPlus substitutes its DefaultInterceptor.
         */
        private ResponseInterceptor interceptor;
        /**
         * Left null, getPriority reports NORMAL.
         */
        private Priority priority;

        public Builder setInterceptor(ResponseInterceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setMethod(int method) {
            this.method = method;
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
         * One object serves as both the success listener and the error listener.
         */
        public Builder setListeners(GenericVolleyListener volleyListener) {
            this.listener = volleyListener;
            this.errorListener = volleyListener;
            return this;
        }

        /**
         * Replaces only the success listener; any error listener set earlier stays.
         */
        public Builder setListeners(Response.Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder addDefaultParams() {
            return addCommonParams();
        }

        public Builder addPlaybackVersion() {
            // The whiteboard's current version number is sent as its decimal string.
            String version = String.valueOf(WhiteBoardSocketData.getCurrentVer());
            this.params.put("playback_version", version);
            return this;
        }

        //version
        //platform
        //install_id
        public Builder addCommonParams() {
            this.params.put("platform", "a");
            this.params.put("version", ObtezoUtils.getAppVersion());
            // addInstallId writes the same key, so calling both leaves a single install_id entry.
            this.params.put("install_id", UserInfo.getInstance().getInstallId());
            return this;
        }

        public Builder addInstallId() {
            this.params.put("install_id", UserInfo.getInstance().getInstallId());
            return this;
        }

        public Builder addPushId() {
            String pushId = UserInfo.getInstance().getPushId();
            // When no push id is stored, a fixed placeholder is sent instead, so the key is always
            // present.
            this.params.put("third_part_push_id", pushId == null ? "12345" : pushId);
            return this;
        }

        public Builder addImei() {
            // The IMEI is read through the application's global context, not a caller-supplied
            // one.
            this.params.put("imei", ScreenUtils.getImei(LeshangxueApplication.getGlobalContext()));
            return this;
        }

        //terminal_type
        public Builder addTerminalType() {
            this.params.put("terminal_type", "2");
            return this;
        }

        public Builder addSignature() {
            Code code = new Code();

            String customerGUID = UserInfo.getInstance().getInstallId();

            String appVersion = ObtezoUtils.getAppVersion();
            String platform = "a";

            // The name is computed first, the value takes the name as input, and the signature
            // takes both, so these three calls must stay in this order.
            String randomName = code.getA(System.currentTimeMillis(), customerGUID, platform, appVersion); //随机参数名
            String randomValue = code.getB(System.currentTimeMillis(), customerGUID, platform, appVersion, randomName); //随机参数值

            // 签名
            String signature = code.getC(System.currentTimeMillis(), customerGUID, platform, appVersion, randomName, randomValue);
            //random id and signature
            this.params.put("random_para_name", randomName);
            // The parameter name randomName is itself generated, so the server reads
            // random_para_name to learn which key holds randomValue. If randomName matches a key
            // already in the map, that entry is replaced.
            this.params.put(randomName, randomValue);
            // The signature goes under a fixed key, next to random_para_name and the generated
            // pair.
            this.params.put("signature", signature);
            return this;
        }

        public Builder putAll(Map<String, String> params) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                // Entries overwrite existing keys. Null values are stored as they are, unlike
                // putParam, which turns null into an empty string.
                this.params.put(p.getKey(), p.getValue());
            }
            return this;
        }


        public Builder putParam(String key, String value) {
            if (value != null) {
                this.params.put(key, value);
            } else {
                // A null value still sends the key, with an empty value.
                this.params.put(key, "");
            }
            return this;
        }

        public Builder putParamIfNotEmpty(String key, String value) {
            // TextUtils.isEmpty treats null and "" alike, so in both cases the key is left out
            // entirely.
            if (!TextUtils.isEmpty(value)) {
                return putParam(key, value);
            }
            return this;
        }

        public Builder putIntParam(String key, int value) {
            this.params.put(key, String.valueOf(value));
            return this;
        }

        public Builder putIntParamIfNonNegative(String key, int value) {
            // -1 is skipped, while 0 is kept.
            if (value >= 0) {
                this.params.put(key, String.valueOf(value));
            }
            return this;
        }

        public Builder putIntParamIfNonZero(String key, int value) {
            // Only zero is skipped; negative values are still sent.
            if (value != 0) {
                this.params.put(key, String.valueOf(value));
            }

            return this;
        }

        public Builder putLongParam(String key, long value) {
            this.params.put(key, String.valueOf(value));
            return this;
        }

        public Builder putLongParamIfNonNegative(String key, long value) {
            if (value >= 0) {
                this.params.put(key, String.valueOf(value));
            }
            return this;
        }


        public Builder putBooleanParam(String key, boolean flag) {
            this.params.put(key, String.valueOf(flag));
            return this;
        }

        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public FormRequest build() {
            // A null or empty URL fails here, before any request object exists.
            if (TextUtils.isEmpty(this.url)) {
                throw new IllegalArgumentException("Url is empty");
            }
            if (this.method == Method.GET && this.params != null && this.params.size() > 0) {
                StringBuilder sb = new StringBuilder(this.url);
                sb.append('?');
                Set<String> paramSet = this.params.keySet();
                for (String paramName : paramSet) {
                    sb.append(Uri.encode(paramName));
                    sb.append('=');
                    sb.append(Uri.encode(this.params.get(paramName)));
                    sb.append('&');
                }

                int len = sb.length();
                // Drops the '&' left after the last pair, so "?a=1&b=2&" becomes "?a=1&b=2".
                if (len > 0 && sb.charAt(len - 1) == '&') {
                    sb.deleteCharAt(len - 1);
                }

                // The map stays on the request as well. OkHttpStack sends GET without a body, so
                // for GET these values travel only in the URL.
                this.url = sb.toString();
            }
            return new FormRequest(this);
        }
    }


    /**
     * Calling this constructor directly skips build(), which means no URL check and no query
     * string for GET.
     */
    public FormRequest(Builder builder) {
        super(builder.method, builder.url, builder.listener, builder.errorListener, builder.interceptor);
        this.params = builder.params;
        setPriority(builder.priority);
    }

    public NetworkResponse getLastResponse() {
        return lastResponse;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley's getBody encodes this map as a URL-encoded form body, and OkHttpStack uses that
        // body for POST, PUT and PATCH.
        return this.params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The interceptor sees the raw response before any decoding. The default one records
            // the Date header and may start a session refresh.
            notifyInterceptor(response);
            this.lastResponse = response;
            // The charset comes from the response's Content-Type header; Volley's parser supplies
            // a default when that header names none.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // If the named charset is unsupported, the bytes are decoded with the platform default
            // charset.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
