/*
 * Network response that also carries an open InputStream, so a body can be read as a stream next
 * to the status, data and headers kept by the superclass. Each constructor forwards its other
 * arguments to the matching superclass constructor.
 */
package unnamed;

import java.io.InputStream;
import java.util.Map;

public class StreamResponse extends NetworkResponse {

    public final InputStream stream;

    public StreamResponse(int statusCode, byte[] data, InputStream stream, Map<String, String> headers,
                          boolean notModified) {
        super(statusCode, data, headers, notModified);
        this.stream = stream;
    }

    public StreamResponse(byte[] data, InputStream stream) {
        super(data);
        this.stream = stream;
    }

    public StreamResponse(byte[] data, InputStream stream, Map<String, String> headers) {
        super(data, headers);
        this.stream = stream;
    }


}
