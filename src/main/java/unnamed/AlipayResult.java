/*
 * Holds one pay result: the base PayResult built from the charge request, the trade number written
 * to the inherited tradeNo field, and an immutable holder for the raw status code string.
 */
package unnamed;

/**
 * Alipay's answer for one order: the status code ("9000" paid, "8000" being confirmed).
 */
public class AlipayResult extends PayResult {
    private final AlipayResultStatus resultStatus;

    public AlipayResult(ChargeRequest request, String tradeNo, AlipayResultStatus resultStatus) {
        super(request);
        // tradeNo is a field of PayResult, set here after the super call rather than passed to the
        // super constructor.
        this.tradeNo = tradeNo;
        this.resultStatus = resultStatus;
    }

    public AlipayResultStatus getResultStatus() {
        return resultStatus;
    }

    public static class AlipayResultStatus {
        private final String resultCode;

        public AlipayResultStatus(String resultCode) {
            this.resultCode = resultCode;
        }

        public String getResultCode() {
            return resultCode;
        }
    }
}
