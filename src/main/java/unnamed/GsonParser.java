package unnamed;

/**
 * Another name for JsonParser, kept for its callers.
 */
public class GsonParser extends JsonParser {
}
