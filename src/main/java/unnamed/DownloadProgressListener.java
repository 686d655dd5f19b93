/*
 * Callback carrying the full length and the byte count read so far.
 */
package unnamed;

/**
 * Progress of a response body as it is read, delivered on the main thread.
 */
public interface DownloadProgressListener {
    void onProgress(long total, long transferred);
}
