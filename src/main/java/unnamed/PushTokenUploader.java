/*
 * Builds the request object, wraps it in a GsonRequest that parses the answer as BaseModel, and
 * queues it on the shared NetworkManager; upload returns at once.
 */
package unnamed;

import com.android.volley.VolleyError;

/**
 * Uploads a push registration id to /update_user_push_info/ (PushInfoRequest): the push provider
 * goes as the channel, the provider's registration id as the push user id.
 */
public class PushTokenUploader {
    private static final String TAG = "PushTokenUploader";

    public static void upload(String token, String provider) {
        // The provider goes first and the token second, the reverse of upload's own parameter
        // order.
        PushInfoRequest pushInfoRequest = new PushInfoRequest(provider, token);
        GsonRequest request = new GsonRequest<>(pushInfoRequest, pushInfoRequest.getUrl(), new GsonRequest.Listener() {
            @Override
            public void onResponse(Object response) {
                AppLog.logDebug(TAG, "upload status " + ((BaseModel) response).getCode());
            }

            @Override
            public int getStatusCode(BaseModel response) {
                // Returns 0 for every answer, whatever it contains.
                return 0;
            }

            @Override
            public void onError(VolleyError error) {
            }
        }, BaseModel.class);
        NetworkManager.getInstance().addRequest(request);
    }
}
