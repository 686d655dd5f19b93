package unnamed;

/**
 * Posted when a payment attempt ends without success, so that pay buttons become usable again.
 */
public class PayEvent {
}
