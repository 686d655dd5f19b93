package com.obtezo.zuoyeshenqi.afanti.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;

/**
 * A charge record. The status fields, flagCount and the extras are set only through setters or a
 * Parcel, never from JSON.
 */
public class Indent implements Parcelable {
    private final String TAG = "Indent";
    private String chargeNo;
    private int chargeAmount;
    private long chargeTime;
    private String chargeType;
    private String chargeCodeType;
    private String statusText;
    private String statusDetail;
    private int statusCode;
    private int flagCount;
    private int payAmount;
    public String extraOne;
    public String extraTwo;
    public String extraThree;

    public Indent() {

    }

    /**
     * chargeTime is taken as an int and widened into the long field.
     */
    public Indent(String chargeNo, int chargeAmount, int chargeTime, String chargeType) {
        this.chargeNo = chargeNo;
        this.chargeAmount = chargeAmount;
        this.chargeTime = chargeTime;
        this.chargeType = chargeType;
    }

    public Indent(JSONObject raw) {
        // The first missing key stops parsing. Later fields keep their defaults, and the error is
        // only logged.
        try {
            chargeNo         = raw.getString("charge_no");
            chargeAmount     = raw.getInt("charge_amount");
            chargeTime       = raw.getLong("charge_time");
            chargeType       = raw.getString("charge_type");
            chargeCodeType   = raw.getString("charge_code_type");
            payAmount        = raw.getInt("pay_amount");
        } catch (JSONException e) {
            AppLog.logDebug(TAG, "Indent() error: " + e);
        }
    }

    public void setChargeNo(String chargeNo) {
        this.chargeNo = chargeNo;
    }

    public String getChargeNo() {
        return this.chargeNo;
    }

    public void setChargeAmount(int chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public int getChargeAmount() {
        return this.chargeAmount;
    }

    /**
     * Takes an int although the field and its getter are long.
     */
    public void setChargeTime(int chargeTime) {
        this.chargeTime = chargeTime;
    }

    public long getChargeTime() {
        return this.chargeTime;
    }

    public void setChargeType(String chargeType) {
        this.chargeType = chargeType;
    }

    public String getChargeType() {
        return this.chargeType;
    }

    public String getChargeCodeType() {
        return this.chargeCodeType;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public void setStatusDetail(String statusDetail) {
        this.statusDetail = statusDetail;
    }

    public String getStatusDetail() {
        return this.statusDetail;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getFlagCount() {
        return this.flagCount;
    }

    public void setFlagCount(int flagCount) {
        this.flagCount = flagCount;
    }

    public int getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(int payAmount) {
        this.payAmount = payAmount;
    }

    public String getExtraOne() {
        return  this.extraOne;
    }

    public void setExtraOne(String extraOne) {
        this.extraOne = extraOne;
    }

    public String getExtraTwo() {
        return  this.extraTwo;
    }

    public void setExtraTwo(String extraTwo) {
        this.extraTwo = extraTwo;
    }

    public String getExtraThree() {
        return  this.extraThree;
    }

    public void setExtraThree(String extraThree) {
        this.extraThree = extraThree;
    }

    // The ordered product, as the charge screens set it after a payment.
    private String productName;
    private String productDesc;
    private int productType;
    private String productId;
    private String couponId;
    private int giftAmount;
    private int orderType;

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public void setGiftAmount(int giftAmount) {
        this.giftAmount = giftAmount;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public static final Parcelable.Creator<Indent> CREATOR = new Parcelable.Creator() {
        @Override
        public Object[] newArray(int size) {
            return newIndentArray(size);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        // Must read in exactly the order writeToParcel writes.
        public Indent readFromParcel(Parcel in){
            Indent mIndent = new Indent();
            mIndent.chargeNo      = in.readString();
            mIndent.chargeAmount  = in.readInt();
            mIndent.chargeTime    = in.readLong();
            mIndent.chargeType    = in.readString();
            mIndent.chargeCodeType = in.readString();
            mIndent.statusText    = in.readString();
            mIndent.statusDetail  = in.readString();
            mIndent.statusCode    = in.readInt();
            mIndent.flagCount     = in.readInt();
            mIndent.payAmount     = in.readInt();
            mIndent.extraOne      = in.readString();
            mIndent.extraTwo      = in.readString();
            mIndent.extraThree    = in.readString();
            return mIndent;
        }

        public Indent[] newIndentArray(int size){
            return new Indent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel field for field.
        dest.writeString(chargeNo);
        dest.writeInt(chargeAmount);
        dest.writeLong(chargeTime);
        dest.writeString(chargeType);
        dest.writeString(chargeCodeType);
        dest.writeString(statusText);
        dest.writeString(statusDetail);
        dest.writeInt(statusCode);
        dest.writeInt(flagCount);
        dest.writeInt(payAmount);
        dest.writeString(extraOne);
        dest.writeString(extraTwo);
        dest.writeString(extraThree);
    }

    // default unit is cent, convert to yuan here
    public static String formatAmount(int amount) {
        // Works on the absolute value and adds the sign at the end. For example, -1234 gives
        // "-12.34", 5 gives "0.05" and 100 gives "1.00".
        boolean isNegative = false;
        if (amount < 0) {
            amount = Math.abs(amount);
            isNegative = true;
        }
        int yuan = amount / 100;
        int jiao = (amount % 100) / 10;
        int fen = amount % 10;
        String rv = yuan + "." + jiao + fen;
        return isNegative ? ("-" + yuan + "." + jiao + fen) : rv;
    }

    public static String formatDateTime(long timeStamp) {
        // timeStamp is in seconds, and Date needs milliseconds. The result uses the device's
        // default time zone. A new formatter is made per call because SimpleDateFormat is not
        // thread-safe.
        Date date = new Date(timeStamp * 1000);
        SimpleDateFormat nameformate = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        return nameformate.format(date);
    }
}
