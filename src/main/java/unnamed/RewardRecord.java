/*
 * Parses a user name and a total value from JSON, rounding the value to one decimal place with
 * ties going down, e.g. "4.25" becomes 4.2.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

public class RewardRecord {
    private String userName;
    private BigDecimal totalValue;

    public RewardRecord(JSONObject jsonObject) {
        try {
            userName = jsonObject.getString("user_name");
            // An error is only logged: a missing user_name leaves both fields null, while a bad
            // total leaves only the value null.
            totalValue = new BigDecimal(jsonObject.getString("total_value")).setScale(1, RoundingMode.HALF_DOWN);
        } catch (Exception e) {
            AppLog.logVerbose("RewardRecord", "constructor, error: " + e.toString());
        }
    }

    /**
     * Reads the same two fields under key names supplied by the caller; e.g. passing "name" and
     * "sum" reads those two entries.
     */
    public RewardRecord(JSONObject jsonObject, String userName, String totalValue) {
        try {
            this.userName = jsonObject.getString(userName);
            this.totalValue = new BigDecimal(jsonObject.getString(totalValue)).setScale(1, RoundingMode.HALF_DOWN);
        } catch (Exception e) {
            AppLog.logVerbose("RewardRecord", "constructor, error: " + e.toString());
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public BigDecimal getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(BigDecimal totalValue) {
        this.totalValue = totalValue;
    }

}
