package unnamed;

/**
 * Posted when the WeChat pay callback reports a paid order.
 */
public class PaySuccessEvent {
}
