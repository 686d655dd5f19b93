/*
 * Wraps a multipart HTTP entity so writing its body reports progress: writeTo routes output
 * through CountingOutputStream, which forwards every write and then calls the ProgressCallback
 * with the total bytes written so far.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 带进度条的网络请求实体
 */
public class ProgressMultipartEntity extends MultipartEntity {

    private final ProgressCallback listener;

    /**
     * 回调函数
     */
    public interface ProgressCallback {
        /**
         * Receives the running byte total, not a percentage or a delta.
         */
        void onProgress(long progress);
    }

    public ProgressMultipartEntity(ProgressCallback progressCallback) {
        super();
        this.listener = progressCallback;
    }

    public ProgressMultipartEntity(HttpMultipartMode mode, ProgressCallback progressCallback) {
        super(mode);
        this.listener = progressCallback;
    }


    public ProgressMultipartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, ProgressCallback progressCallback) {
        super(mode, boundary, charset);
        this.listener = progressCallback;
    }

    /**
     * 通过自定义的CountingOutputStream流方便获取写入的流的长度
     * @param outputStream 输出流
     */
    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // A new counting stream is made per call, so each writeTo starts counting from 0.
        super.writeTo(new CountingOutputStream(outputStream, listener));
    }

    /**
     * 计数输出流
     */
    public static class CountingOutputStream extends FilterOutputStream {

        /**
         * Called on every write with no null check, so a callback must be supplied.
         */
        private final ProgressCallback listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressCallback listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            transferred += length;
            // After writes of 100 then 50 bytes the callback sees 100, then 150.
            listener.onProgress(transferred);
        }

        @Override
        public void write(int value) throws IOException {
            out.write(value);
            transferred += 1;
            listener.onProgress(transferred);
        }
    }

}
