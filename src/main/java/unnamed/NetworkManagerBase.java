/*
 * Gives request helpers DefaultCallback, a GenericVolleyListener for requests sent without a
 * caller listener that only logs: errors at verbose level and response bodies at error level.
 */
package unnamed;

import com.android.volley.VolleyError;

/**
 * Network request helper.
 */
public abstract class NetworkManagerBase {

    private static String TAG = "NetworkManagerBase";

    class DefaultCallback extends GenericVolleyListener<String> {

        @Override
        public void onError(VolleyError error) {
            AppLog.logVerbose(TAG, "Default callback error: " + error);
        }

        @Override
        public void onResponse(String response) {
            AppLog.logError(TAG, "response " + response);
        }
    }

}
