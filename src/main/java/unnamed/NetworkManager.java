/*
 * Owns the single Volley request queue, backed by an OkHttp client, that requests are sent
 * through. The holder class creates the instance on the first getInstance call, and class
 * initialization makes that happen once. Requests are added with a common retry policy and can be
 * canceled by tag or one at a time, and cached responses can be read back as text.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class NetworkManager {


    private RequestQueue requestQueue;
    private OkHttpStack httpStack;


    static class SingletonHolder {
        static NetworkManager INSTANCE = new NetworkManager();
    }

    private NetworkManager() {
        if (requestQueue == null) {
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
            httpClientBuilder.readTimeout(60L, TimeUnit.SECONDS);
            httpClientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
            // The client waits up to 30 s to connect and 60 s per read or write, and keeps at most
            // 4 idle connections for 5 minutes.
            httpClientBuilder.connectionPool(new ConnectionPool(4, 5, TimeUnit.MINUTES));
            httpStack = new OkHttpStack(httpClientBuilder);
            requestQueue = Volley.newRequestQueue(LeshangxueApplication.getGlobalContext(), httpStack);
        }
    }

    public static NetworkManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public <T> void addRequest(Request<T> request) {
        // Overwrites any retry policy the caller set, so every request added here uses the same
        // one.
        request.setRetryPolicy(new BackoffRetryPolicy(60000, 0, 1.0F));
        requestQueue.add(request);
    }

    public void cancelAll(Object tag) {
        requestQueue.cancelAll(tag);
    }

    public void removeCacheEntry(String requestId) {
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getCachedString(String key) {
        Cache.Entry cacheEntry = requestQueue.getCache().get(key);
        String value = null;
        if (cacheEntry != null) {
            // Cached bytes are decoded as UTF-8; a key with no entry returns null.
            value = new String(cacheEntry.data, Charset.forName("UTF-8"));
        }
        return value;
    }

    public void cancelRequest(RequestPlus<?> request) {
        // A null or already canceled request is left alone.
        if (request == null || request.isCanceled()) {
            // DONOTHING
        } else {
            request.cancel();
        }
    }

    /**
     * Makes the same call as cancelAll.
     */
    public void cancelByTag(Object tag) {
        requestQueue.cancelAll(tag);
    }

    public OkHttpClient getHttpClient() {
        return httpStack.getHttpClient();
    }

}
