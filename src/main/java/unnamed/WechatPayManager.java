/*
 * Holds only the callback through which a payment status is delivered.
 */
package unnamed;

/**
 * WeChat pay completion: the screen that started the order is told its status.
 */
public class WechatPayManager {
    public interface PayCompleteListener {
        void onPayResult(PayStatusResult result);
    }
}
