/*
 * Every method forwards straight to a static helper inherited from ResponseDecoder; only
 * parseStatus adds a conversion.
 */
package unnamed;

/**
 * Reads the status code of an answer; the other decoders come from {@link ResponseDecoder}.
 */
public class ResponseCodeParser extends ResponseDecoder {

    /**
     * The "status" of one status element such as {"status":0,"msg":""}; 1000 when it can't be read.
     */
    public static int parse(String statusElement) {
        return getStatus(statusElement);
    }

    /**
     * Gives the same result as parse, including 1000 for an unreadable element.
     */
    public static int getErrorCode(String statusElement) {
        return getStatus(statusElement);
    }

    /**
     * The meta of a {meta, data} answer as a result; null when the envelope has no "meta" object.
     */
    public static ApiResult parseResult(String response) {
        // Returns the ApiResult from parseMeta itself, not a ResponseStatus copy.
        return parseMeta(response);
    }

    /**
     * The meta of a {meta, data} answer; null when the answer has no "meta" object.
     */
    public static ResponseStatus parseStatus(String response) {
        ApiResult meta = parseMeta(response);
        // Copies only the status and the message from the meta into a new ResponseStatus, and
        // passes null through.
        return meta == null ? null : new ResponseStatus(meta.getStatus(), meta.getMessage());
    }

    /**
     * The "data" object of a {meta, data} answer as text; null when it is missing or not an object.
     */
    public static String parseData(String response) {
        return getData(response);
    }

    /**
     * The message of one status element; null when it has none.
     */
    public static String handleMessage(String statusElement) {
        return getMsg(statusElement);
    }
}
