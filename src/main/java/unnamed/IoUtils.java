/*
 * Static helpers for copying streams and checking preconditions. Every check throws
 * IllegalStateException with the caller's message instead of returning a status.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Writes only the count bytes filled by each read and stops when read returns -1. The caller
     * owns the buffer and both streams, and neither stream is closed here.
     */
    static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int count;
        while((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }

    }

    public static void checkNotNull(Object reference, String msg) {
        if (reference == null) {
            throw new IllegalStateException(msg);
        }
    }

    static void checkNull(Object reference, String msg) {
        if (reference != null) {
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Whitespace-only text counts as empty, so "  " fails just like null does.
     */
    static void checkNotEmpty(String string, String msg) {
        checkNotNull(string, msg);
        if ("".equals(string.trim())) {
            throw new IllegalStateException(msg);
        }
    }

    static void checkIsZero(int value, String msg) {
        if (value != 0) {
            throw new IllegalStateException(msg);
        }
    }
}
