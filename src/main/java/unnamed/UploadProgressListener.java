/*
 * A callback that takes the total byte count first, then the bytes written so far.
 */
package unnamed;

/**
 * Progress of a request body as it is written.
 */
public interface UploadProgressListener {
    void onProgress(long total, long transferred);
}
