/*
 * Upload body that sends an in-memory byte array in small pieces and reports upload progress after
 * each piece.
 */
package unnamed;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {
    private MediaType mediaType;
    private byte[] content;
    private UploadProgressListener listener;
    private static final int SEGMENT_SIZE = 2048;

    /**
     * contentLength is the array length, and listener is called for every piece written.
     */
    public ProgressRequestBody(MediaType mediaType, byte[] content, UploadProgressListener listener) {
        this.mediaType = mediaType;
        this.content = content;
        this.listener = listener;
    }


    @Override
    public long contentLength() throws IOException {
        return content.length;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        if (content == null) {
            throw new NullPointerException("body == null");
        }
        Source source = null;
        long totalBytesRead = 0;
        long totalBytes = contentLength();
        try {
            source = Okio.source(new ByteArrayInputStream(content));
            long read;
            // Each read moves up to 2048 bytes into the sink's buffer, and flushing at once pushes
            // them out, so the count reflects bytes sent rather than bytes buffered. The last call
            // reports totalBytesRead equal to contentLength.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                totalBytesRead += read;
                sink.flush();
                listener.onProgress(totalBytes, totalBytesRead);
            }
        } finally {
            Util.closeQuietly(source);
        }
    }


}
