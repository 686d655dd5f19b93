/*
 * Wraps the ChargeRequest an order was made from. Amount, channel, description, coupon and pay
 * mode are read from that request, while the trade number, paid amount and poll flag are fields
 * that subclasses fill in. Product name, id and type and the gift amount always give null or 0
 * here.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.payment.PayChannel;

/**
 * The outcome of a paid order as the success page shows it: the trade number, the ordered and the
 * paid amount (0 when the channel did not report one) and the order's channel.
 */
public class PayResult {
    protected String tradeNo;
    protected int paidAmount;
    protected int pollResult;
    protected final ChargeRequest request;

    public PayResult(ChargeRequest request) {
        // A null request becomes an empty ChargeRequest, so the getters that read through request
        // never meet null.
        this.request = request != null ? request : new ChargeRequest();
    }

    /**
     * Gives the same value as getOrderNo: both return the trade number.
     */
    public String getSerialNumber() {
        return tradeNo;
    }

    public String getOrderNo() {
        return tradeNo;
    }

    public int getAmount() {
        return request.getAmount();
    }

    public int getPaidAmount() {
        return paidAmount;
    }

    public PayChannel getChannel() {
        return request.getChannel();
    }

    public String getProductName() {
        return null;
    }

    public String getProductDesc() {
        return request.getDescription();
    }

    public int getProductType() {
        return 0;
    }

    public String getProductId() {
        return null;
    }

    public String getCouponId() {
        return request.getCouponId();
    }

    public int getGiftAmount() {
        return 0;
    }

    public int getOrderType() {
        return request.getPayMode();
    }

    /** 1 when the order's state must be polled from the server before the page is told. */
    public int getPollResult() {
        return pollResult;
    }
}
