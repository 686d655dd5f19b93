/*
 * Holds one payment order as plain fields for the payment code to read. Channel, amount, pay mode
 * and description have setters. Source, record id, charge fee, newbie, coupon and entry point have
 * only getters in this class, so they start as 0 or null.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.payment.PayChannel;

/**
 * An order to pay: the channel and the amount in fen, with the optional extras the prepare-pay
 * request sends (source, record id, coupon, entry point). total_fee is the amount.
 */
public class ChargeRequest {
    private PayChannel channel;
    /**
     * The amount in fen, and also the value getTotalFee reports.
     */
    private int amount;
    private int payMode;
    private String description;
    private int source;
    private String recordId;
    private int chargeFee;
    private int newbie;
    private String couponId;
    private String entryPoint;

    public PayChannel getChannel() {
        return channel;
    }

    public void setChannel(PayChannel channel) {
        this.channel = channel;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Returns the amount field itself, so the total fee always equals the amount; setAmount(990)
     * gives a total fee of 990.
     */
    public int getTotalFee() {
        return amount;
    }

    public int getPayMode() {
        return payMode;
    }

    public void setPayMode(int payMode) {
        this.payMode = payMode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSource() {
        return source;
    }

    public String getRecordId() {
        return recordId;
    }

    public int getChargeFee() {
        return chargeFee;
    }

    public int getNewbie() {
        return newbie;
    }

    public String getCouponId() {
        return couponId;
    }

    public String getEntryPoint() {
        return entryPoint;
    }
}
