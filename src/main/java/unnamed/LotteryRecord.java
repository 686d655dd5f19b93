/*
 * Parses one lottery record from JSON: an integer type, an identification string, a decimal value
 * and an integer creation time.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

public class LotteryRecord {
    private int type;
    private String identification;
    private BigDecimal value;
    private int createTime;

    public LotteryRecord(JSONObject jsonObject) {
        // Keys are read in order and an error is only logged, so a missing key or bad number
        // leaves that field and every later one null or 0.
        try {
            type = jsonObject.getInt("type");
            identification = jsonObject.getString("identification");
            // The value string is parsed exactly, then rounded to one decimal place with ties
            // going down; e.g. "2.35" gives 2.3 and "2.36" gives 2.4.
            value = new BigDecimal(jsonObject.getString("value")).setScale(1, RoundingMode.HALF_DOWN);
            createTime = jsonObject.getInt("create_time");
        } catch (Exception e) {
            AppLog.logVerbose("LotteryRecord constructor", "error: " + e.toString());
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }
}
