/*
 * Event carrying either a BaseResp response or a success flag. Each constructor fills only its own
 * field, leaving the other null or false.
 */
package unnamed;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WxResultEvent {
    private BaseResp response;
    private boolean success;

    public WxResultEvent(BaseResp response) {
        this.response = response;
    }

    public BaseResp getResponse() {
        return response;
    }

    public WxResultEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
