package unnamed;

/**
 * Another name for JsonHelper, kept for its callers.
 */
public class GsonHelper extends JsonHelper {
}
