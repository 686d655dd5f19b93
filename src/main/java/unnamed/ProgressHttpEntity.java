/*
 * Wraps an HTTP entity so that writing it reports progress. writeTo hands the wrapped entity a
 * counting stream. If the given stream already counts, it is reused so bytes are not counted
 * twice. The stream calls the listener after every write with the running byte total.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * ProgressHttpEntity decorates any HttpEntity to call
 * a ProgressListener as the entity is written.
 */
class ProgressHttpEntity extends HttpEntityWrapper {
    
    private final ProgressListener listener;
    
    public ProgressHttpEntity(final HttpEntity wrapped, final ProgressListener listener) {
        super(wrapped);
        this.listener = listener;
    }
    
    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Reusing an existing ProgressOutputStream avoids nesting two counters, which would report
        // each byte twice.
        wrappedEntity.writeTo((out instanceof ProgressOutputStream) ? out
                : new ProgressOutputStream(out, listener, getContentLength()));
    }
    
    public interface ProgressListener {
        void onProgress(float progress);
    }
    
    static class ProgressOutputStream extends FilterOutputStream {
        
        private final ProgressListener listener;
        private long bytesWritten;
        private long totalLength;
        
        /**
         * Construct a ProgressOutputStream.
         *
         * @param out the wrapped output stream
         */
        ProgressOutputStream(final OutputStream out, final ProgressListener listener,
                             final long totalLength) {
            super(out);
            this.listener = listener;
            bytesWritten = 0;
            this.totalLength = totalLength;
        }
        
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // The whole chunk is written straight to the inner stream instead of through
            // FilterOutputStream's byte-by-byte default. So each chunk is counted once and fires
            // one callback.
            out.write(buffer, offset, length);
            bytesWritten += length;
            // The listener runs synchronously on the writing thread, after the bytes have reached
            // the inner stream.
            listener.onProgress(getProgress());
        }
        
        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            listener.onProgress(getProgress());
        }
        
        // reports the number of bytes written so far
        private float getProgress() {
            // The value is the raw byte count as a float, for example 4096.0 after one 4096-byte
            // chunk.
            return bytesWritten;
        }
    }
}
