/*
 * Two steps a payment screen offers: send the order, then show the result.
 */
package unnamed;

/**
 * A screen that can submit an order and show its success page.
 */
public interface PayCallback {
    void submitOrder(ChargeRequest order);

    void showSuccessPage(PayResult result);
}
