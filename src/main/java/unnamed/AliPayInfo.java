/*
 * Builds a payment descriptor from a server prepare-pay JSON response, and parses the raw result
 * text returned after payment. The constructor copies the trade number and activity URL. When a
 * sign_message object is present, it joins that object's fields into one quoted,
 * ampersand-separated order string kept in signString. parsePayResult later turns the returned
 * text into a PayResult whose status, result and memo are read through getters.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

public class AliPayInfo extends PayInfo {
    private static final String TAG = "AliPayInfo";
    /**
     * 签名字符串
     */
    private String signString;
    private PayResult payResult;

    /**
     * The superclass sees the same response and request first. Every JSON read here uses opt*
     * methods, which give an empty string or null instead of throwing when a key is missing.
     */
    public AliPayInfo(JSONObject resp, ChargeRequest pmRequest) {
        super(resp, pmRequest);
        try {
            tradeNo = resp.optString("out_trade_no");
            activityUrl = resp.optString("activity_url");
            JSONObject signMessage = resp.optJSONObject("sign_message");
            if (signMessage != null) {
                // signString is set only inside this branch, so it stays null and getSignString
                // returns null for responses without sign_message.
                signString = "";
                // Keys are appended in a fixed order, each value wrapped in double quotes, with
                // only the first key lacking a leading ampersand. For example, partner p1 adds
                // &partner="p1", and a missing subject adds &subject="" because optString returns
                // an empty string.
                signString += "_input_charset=" + "\"" + signMessage.optString("_input_charset") + "\"";
                signString += "&body=" + "\"" + signMessage.optString("body") + "\"";
                signString += "&notify_url=" + "\"" + signMessage.optString("notify_url") + "\"";
                signString += "&out_trade_no=" + "\"" + signMessage.optString("out_trade_no") + "\"";
                signString += "&partner=" + "\"" + signMessage.optString("partner") + "\"";
                signString += "&payment_type=" + "\"" + signMessage.optString("payment_type") + "\"";
                signString += "&seller_id=" + "\"" + signMessage.optString("seller_id") + "\"";
                signString += "&service=" + "\"" + signMessage.optString("service") + "\"";
                signString += "&subject=" + "\"" + signMessage.optString("subject") + "\"";
                signString += "&total_fee=" + "\"" + signMessage.optString("total_fee") + "\"";
                signString += "&sign=" + "\"" + signMessage.optString("sign") + "\"";
                signString += "&sign_type=" + "\"" + signMessage.optString("sign_type") + "\"";
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so the object keeps whatever fields were set
            // before the failure.
            AppLog.logVerbose(TAG, "constructing AlipayInfo, error " + e);
        }
    }


    public String getSignString() {
        return signString;
    }

    public void setSignString(String signString) {
        this.signString = signString;
    }

    public PayResult getPayResult() {
        return payResult;
    }

    public void setPayResult(PayResult payResult) {
        this.payResult = payResult;
    }

    //parse result from string
    public void parsePayResult(String result) {
        // Replaces any earlier result, including one given through setPayResult.
        payResult = new PayResult(result);
    }

    /**
     * Holds three values parsed from text made of semicolon-separated key={value} parts; a value
     * whose part is absent stays null.
     */
    public static class PayResult {
        public final static String STATUS_SUCCESS = "9000"; //支付成功
        public final static String STATUS_PROCESSING = "8000"; //正在处理中
        public final static String STATUS_ERROR = "4000"; //订单支付失败
        public final static String STATUS_CANCELLED = "6001"; // 用户中途取消
        public final static String STATUS_NETWORK_ERROR = "6002";// 网络连接出错

        private String resultStatus;
        private String result;
        private String memo;

        public PayResult(String rawResult) {
            // Null or empty input leaves all three fields null.
            if (!TextUtils.isEmpty(rawResult)) {//the status part
                String[] results = rawResult.split(";");
                for (String subResult : results) {
                    // resultStatus must be tested before result, because "resultStatus" also
                    // starts with "result" and would otherwise be cut using the wrong key.
                    if (subResult.startsWith("resultStatus")) {
                        resultStatus = extractValue(subResult, "resultStatus");
                    } else if (subResult.startsWith("result")) {
                        result = extractValue(subResult, "result");
                    }
                    // memo is checked with a separate if, and a part matching none of the three
                    // keys is ignored.
                    if (subResult.startsWith("memo")) {
                        memo = extractValue(subResult, "memo");
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={" + memo
                    + "};result={" + result + "}";
        }

        /**
         * Returns the text between the first key={ and the last closing brace of the part; for
         * example, memo={ok} with key memo gives ok.
         */
        private String extractValue(String content, String key) {
            String prefix = key + "={";
            return content.substring(content.indexOf(prefix) + prefix.length(),
                    content.lastIndexOf("}"));
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getMemo() {
            return memo;
        }

        public String getResult() {
            return result;
        }
    }
}
