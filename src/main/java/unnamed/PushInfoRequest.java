/*
 * Request carrying the push channel and user ids, plus the install id, version and platform from
 * BaseRequest. It targets the update_user_push_info path under the API base URL. toString prints
 * only the two push ids.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

public class PushInfoRequest extends BaseRequest {

    private String push_channel_id;
    private String push_user_id;

    public PushInfoRequest(String push_channel_id, String push_user_id) {
        this.push_channel_id = push_channel_id;
        this.push_user_id = push_user_id;
    }

    public String getPushChannelId() {
        return push_channel_id;
    }

    public void setPushChannelId(String push_channel_id) {
        this.push_channel_id = push_channel_id;
    }

    public String getPushUserId() {
        return push_user_id;
    }

    public void setPushUserId(String push_user_id) {
        this.push_user_id = push_user_id;
    }

    @Override
    public String toString() {
        return "push_channel_id = " + push_channel_id + " push_user_id = " + push_user_id;
    }

    @Override
    public String getUrl() {
        return ObtezoUtils.apiBaseUrl + "/update_user_push_info/";
    }
}
