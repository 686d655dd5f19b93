/*
 * Adds the channel's raw result map to PayResult, and sets the inherited tradeNo in the
 * constructor.
 */
package unnamed;

import java.util.Map;

/**
 * A channel's result map for one order; "result" = "success" means paid.
 */
public class WechatPayResult extends PayResult {
    /**
     * Stored as given, so getResultMap returns the very map the constructor received.
     */
    private final Map<String, Object> resultMap;

    public WechatPayResult(ChargeRequest request, String tradeNo, Map<String, Object> resultMap) {
        super(request);
        this.tradeNo = tradeNo;
        this.resultMap = resultMap;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }
}
