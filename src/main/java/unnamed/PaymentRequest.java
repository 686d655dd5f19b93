/*
 * A ChargeRequest whose channel is set later through setPayChannel, which simply calls setChannel.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.payment.PayChannel;

import org.json.JSONObject;

/**
 * An order built from a prepaid-card charge result, handed to the charge screen with its channel.
 */
public class PaymentRequest extends ChargeRequest {
    /** The card charge is already settled; its result carries no order fields to copy. */
    public PaymentRequest(JSONObject chargeResult) {
    }

    public void setPayChannel(PayChannel channel) {
        setChannel(channel);
    }
}
