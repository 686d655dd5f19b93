package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Make an HTTP POST request and return a parsed JSON object from
 * the response. Assumes that the response from the server is JSON.
 */
public class GsonRequest<T extends BaseModel, E> extends RequestPlus {

    /**
     * One object serves as both success and error listener; the constructor registers it in both
     * roles.
     */
    public interface Listener<T extends BaseModel> extends Response.Listener<T>, VolleyCallbacks.ErrorListener {
        /**
         * Interprets the status code of a parsed response.
         */
        @MarkerAnnotation
        int getStatusCode(T response);
    }

    /**
     * Class the JSON response is parsed into.
     */
    private Class<T> responseClass;

    private E payload;


    /**
     * The raw RequestPlus supertype makes the parameter an Object, so it is cast to T without a
     * check.
     */
    @Override
    protected void deliverResponse(Object response) {
        notifyListener((T) response);
    }

    public GsonRequest(E payload, String url, Listener<T> listener, Class<T> responseClass) {
        super(Request.Method.POST, url, listener, listener);
        this.responseClass = responseClass;
        this.payload = payload;
    }

    @MarkerAnnotation
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            notifyInterceptor(response);
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            T model = parseJson(json, responseClass);

            // getStatusCode is called only for its side effects; the returned code is discarded.
            if (getListener() != null) {
                ((Listener<T>) getListener()).getStatusCode(model);
            }

            // A null cache entry keeps the parsed model out of Volley's cache.
            return Response.success(model, null);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new VolleyError("Json error UnsupportedEncodingException"));
        } catch (IllegalStateException ise) {
            return Response.error(new VolleyError(ise.getMessage()));
        }
    }


    protected void notifyListener(T response) {
        if (getListener() != null) {
            getListener().onResponse(response);
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        HashMap<String, String> params = new HashMap<String, String>();
        return ResponseParser.extractFields(payload, payload.getClass(), params);
    }

    /**
     * Get parsed Object
     *
     * @param json            json string
     * @param responseClass   class on which json string should converted
     * @param <T>             this is generic argument which denotes this parse function can parse json string into
     *                        Any class structure
     * @return parsed object by converting json
     * @throws IllegalStateException
     */
    public static <T extends BaseModel> T parseJson(String json, Class<T> responseClass) throws IllegalStateException {
        return ResponseParser.parseResponse(json, responseClass);
    }


    /**
     * Maps the error's class to a user-facing message; unrecognised types get the generic text.
     */
    public static String getErrorMessage(VolleyError error) {
        AppLog.logVerbose("GsonRequest", "error : " + error.toString());
        String errorMsg = "请求错误";
        if (error instanceof ServerError) {
            errorMsg = "服务器错误，请重试";
        } else if (error instanceof NetworkError) {
            errorMsg = "网络错误，请检查网络";
        } else if (error instanceof TimeoutError) {
            errorMsg = "网络超时，请重试";
        } else if (error instanceof PersistError) {
            errorMsg = "数据持久化错误";
        }

        return errorMsg;
    }
}
