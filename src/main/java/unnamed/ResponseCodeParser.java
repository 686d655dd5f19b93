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

    public static int getErrorCode(String statusElement) {
        return getStatus(statusElement);
    }
}
