/*
 * Adds no fields or behaviour; it only gives the meta its own type.
 */
package unnamed;

/**
 * The meta part {"status":..,"msg":..} of a {meta, data} answer, read by
 * {@link ResponseCodeParser#parseStatus(String)}.
 */
public class ResponseStatus extends ApiResult {

    public ResponseStatus(int status, String message) {
        super(status, message);
    }
}
