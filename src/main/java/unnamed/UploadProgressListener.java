package unnamed;

/**
 * Progress of a request body as it is written.
 */
public interface UploadProgressListener {
    void a(long total, long transferred);
}
