/*
 * Hands out its one buffer directly, so callers write into it; clear resets the count and keeps
 * the buffer for reuse.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * The temporary storage of one HTTP session of the local key server (NanoHTTPD's temp file manager,
 * kept in memory): it holds the request body read so far.
 */
public class InMemoryCache {

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public ByteArrayOutputStream getBody() {
        return body;
    }

    public void clear() {
        body.reset();
    }
}
