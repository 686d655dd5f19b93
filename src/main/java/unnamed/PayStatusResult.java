/*
 * Fills in only the trade number and the error code; paidAmount and pollResult stay 0.
 */
package unnamed;

/**
 * A pay result reported by a channel callback with its error code (0 = paid).
 */
public class PayStatusResult extends PayResult {
    private final int errorCode;

    public PayStatusResult(ChargeRequest request, String tradeNo, int errorCode) {
        super(request);
        this.tradeNo = tradeNo;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
