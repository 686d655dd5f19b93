/*
 * Loads the homepage feed page for FeedInflater. setup looks up a cached response for the feed URL
 * and, if there is one, passes it through HomepageCallback into handleResponse, so content can
 * show before any request is sent. loadPage queues a form request to the same URL, and its success
 * or failure reaches handleResponse through the same callback. parse turns the returned JSON into
 * a FeedHomePage. The cache lookup and the live request build the URL separately, so the two
 * strings must stay identical.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedHomePage;
import com.obtezo.zuoyeshenqi.afanti.feeds.inflater.FeedInflater;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

/**
 * Homepage feeds inflater.
 */
public class HomepageInflater extends FeedInflater {

    private static final String TAG = "HomepageInflater";

    public HomepageInflater(InflaterCallback callback) {
        super(callback);
    }

    @Override
    public void setup() {
        String url = ObtezoUtils.apiBaseUrl + "/home_feed/get_home_feed_page/";
        // An empty or missing cache entry skips the replay, and the page then waits for loadPage.
        String cachedResult = NetworkManager.getInstance().getCachedString(url);
        if (!TextUtils.isEmpty(cachedResult)) {
            new HomepageCallback().onResponse(cachedResult);
        }
    }

    @Override
    public void loadPage(String... params) {
        String url = ObtezoUtils.apiBaseUrl + "/home_feed/get_home_feed_page/";
        // In refresh mode latest_order_id carries lastShowOrder; in any other mode it is "0".
        FormRequest request = new FormRequest.Builder()
                .setUrl(url)
                .addCommonParams()
                .putParam("latest_order_id", mode == MODE_REFRESH ? lastShowOrder : String.valueOf(0))
                .setListeners(new HomepageCallback())
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    @Override
    protected FeedHomePage parse(String data) {
        return new JsonParser().fromJson(data, FeedHomePage.class);
    }

    class HomepageCallback extends GenericVolleyListener<String> {
        @Override
        public void onResponse(String response) {
            handleResponse(response);
        }

        @Override
        public void onError(VolleyError error) {
            // A failed request reaches handleResponse as null, not through a separate error path.
            handleResponse(null);
        }
    }
}
