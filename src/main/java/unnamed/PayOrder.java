package unnamed;

/**
 * The charge dialogs' name for a {@link ChargeRequest}.
 */
public class PayOrder extends ChargeRequest {
}
