/*
 * Parses the server answer once, in the constructor, and accepts the data either as a nested JSON
 * object or as a string holding JSON. PayRequest then reads each field lazily with optString or
 * optInt.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Huawei pay data from the hw_prepare_pay answer: [status, data]; data holds the signed pay
 * request the HMS pay call takes.
 */
public class HuaweiPayInfo {
    private PayRequest payRequest;

    public HuaweiPayInfo(JSONArray response) {
        // Only index 1 is read; the status at index 0 is ignored here.
        JSONObject data = response.optJSONObject(1);
        if (data == null) {
            // The data may arrive as JSON text; the null fallback means a missing index 1 yields
            // null.
            String raw = response.optString(1, null);
            try {
                data = raw == null ? null : new JSONObject(raw);
            } catch (Exception e) {
                // Unparseable text is treated as if there were no data.
                data = null;
            }
        }
        if (data != null) {
            payRequest = new PayRequest(data);
        }
    }

    /**
     * Null when the answer held no usable data, so callers must check it before starting a
     * payment.
     */
    public PayRequest getPayRequest() {
        return payRequest;
    }

    public static class PayRequest {
        private final JSONObject data;

        PayRequest(JSONObject data) {
            this.data = data;
        }

        public String getProductName() {
            // optString never returns null: a missing key gives an empty string, as for every
            // string getter here.
            return data.optString("product_name");
        }

        public String getProductDesc() {
            return data.optString("product_desc");
        }

        public String getMerchantId() {
            return data.optString("merchant_id");
        }

        public String getApplicationId() {
            return data.optString("application_id");
        }

        public String getAmount() {
            return data.optString("amount");
        }

        public String getRequestId() {
            return data.optString("request_id");
        }

        /**
         * A missing or non-numeric sdk_channel gives 0.
         */
        public int getSdkChannel() {
            return data.optInt("sdk_channel");
        }

        public String getUrl() {
            return data.optString("url");
        }

        public String getMerchantName() {
            return data.optString("merchant_name");
        }

        public String getServiceCatalog() {
            return data.optString("service_catalog");
        }

        public String getSign() {
            return data.optString("sign");
        }
    }
}
