/*
 * Reads every field once, in the constructor, from the JSON data block and exposes them through
 * getters.
 */
package unnamed;

import org.json.JSONObject;

/**
 * QQ wallet data from the qq_prepare_pay answer's data block: the trade number (also the
 * request's serial number), the token and the signed nonce/time stamp.
 */
public class QQPayInfo extends PayInfo {
    private final String tokenId;
    private final String nonce;
    private final long timeStamp;
    private final String sig;

    public QQPayInfo(JSONObject data, ChargeRequest request) {
        super(data, request);
        // tradeNo and activityUrl belong to PayInfo and are set after super, so these values
        // replace any the parent set.
        tradeNo = data.optString("out_trade_no");
        activityUrl = data.optString("activity_url");
        tokenId = data.optString("token_id");
        nonce = data.optString("nonce");
        // The opt methods never throw: a missing string becomes "" and a missing time stamp
        // becomes 0.
        timeStamp = data.optLong("time_stamp");
        sig = data.optString("sig");
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getNonce() {
        return nonce;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getSig() {
        return sig;
    }
}
