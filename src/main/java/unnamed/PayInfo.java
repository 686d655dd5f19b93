/*
 * activityUrl stays null unless a subclass assigns it; everything else comes from PayResult and
 * the request.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Channel data from a prepare-pay answer for one order; subclasses read their channel's fields.
 */
public class PayInfo extends PayResult {
    protected String activityUrl;

    public PayInfo(JSONObject resp, ChargeRequest request) {
        super(request);
    }

    public String getActivityUrl() {
        return activityUrl;
    }
}
