/*
 * Each callback carries the Volley request it belongs to, so one listener can follow several
 * downloads at once.
 */
package unnamed;

import com.android.volley.Request;

/**
 * Told about a response body while it is read: bytes read so far out of the total (negative when
 * the length is unknown), and when the read stops early.
 */
public interface ProgressListener {
    void onProgress(Request<?> request, long total, long transferred);

    void onComplete(Request<?> request);
}
