/*
 * Downloads a URL to disk through the request queue, writing the body straight into a temporary
 * file instead of memory and then renaming it to the destination file. parseHttpResponse streams
 * bytes into tempFile and reports progress to the listener; when the server accepts ranges it
 * appends after any bytes left by an earlier attempt. parseNetworkResponse then moves tempFile
 * onto destFile and turns the outcome into success or error. addRangeHeader sets the resume offset
 * from the current temp length, and Builder collects the URL, method, listeners and the two files.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class FileDownloadRequest extends RequestPlus<Void> {

    /**
     * destFile receives the finished download; tempFile holds partial bytes between attempts, and
     * its length is the resume offset.
     */
    private File destFile;
    private File tempFile;
    private static final String TAG = "FileDownloadRequest";

    public FileDownloadRequest(Builder builder) {
        super(builder.method, builder.url, builder.successListener, builder.errorListener);
        this.destFile = builder.destFile;
        this.tempFile = builder.tempFile;
        this.setProgressListener(builder.progressListener);
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        // Runs after parseHttpResponse has filled tempFile; a canceled request reports an error
        // even if bytes were written, and the temp file is left in place.
        if (!this.isCanceled()) {
            // An empty or unreadable temp file means nothing was downloaded, so no rename is
            // tried.
            if (tempFile.canRead() && tempFile.length() > 0) {
                boolean renameSuccess = tempFile.renameTo(destFile);
                // On a successful rename the result body is null and only the cache headers from
                // the response are kept.
                return renameSuccess ? Response.<Void>success(null,
                        HttpHeaderParser.parseCacheHeaders(response)) : Response.<Void>error(new
                        VolleyError("Can't rename the download " +
                        "file !"));
            } else {
                return Response.<Void>error(new VolleyError("Download temporary file was invalid!"));
            }
        } else {
            return Response.<Void>error(new VolleyError("Request was Canceled!"));
        }
    }

    @Override
    public byte[] parseHttpResponse(HttpResponse response, ByteArrayPool pool, ProgressListener listener) throws
            IOException, ServerError {
        // The body goes to tempFile and this method returns null, so no body bytes reach
        // parseNetworkResponse.
        HttpEntity entity = response.getEntity();
        long contentLength = entity.getContentLength();
        long finished = 0L;
        if (contentLength <= 0L) {
            AppLog.logDebug(TAG, "Response doesn't present Content-Length.");
        }
        // Bytes already on disk from an earlier attempt, for example 1000 if a previous download
        // stopped after 1000 bytes.
        finished = tempFile.length();
        boolean rangeSupported = isRangeSupported(response);
        // With 4000 bytes remaining and 1000 on disk the total becomes 5000, and Content-Range
        // must contain "bytes 1000-4999" (as in "bytes 1000-4999/5000") or the download stops with
        // IllegalStateException; a missing or empty header skips the check.
        if (rangeSupported && contentLength >= 0L) {
            // With Range Header, the entity content length is less than the real content length.
            contentLength += finished;
            String range = getHeader(response, "Content-Range");
            if (!TextUtils.isEmpty(range)) {
                String expectedRange = "bytes " + finished + "-" + (contentLength - 1);
                if (TextUtils.indexOf(range, expectedRange) == -1) {
                    throw new IllegalStateException("The Content-Range Header is invalid Assume[" + expectedRange + "] vs" +
                            " Real[" + range + "], please remove the temporary file [" + tempFile + "].");
                }
            }
        }
        // When destFile already has the full length it is moved to tempFile, so
        // parseNetworkResponse moves it back, and progress is reported as complete without reading
        // the body.
        if (contentLength > 0 && destFile.length() == contentLength) {
            destFile.renameTo(tempFile);
            listener.onProgress(this, contentLength, contentLength);
        } else {
            // Mode "rw" creates tempFile if it does not exist yet.
            RandomAccessFile accessFile = new RandomAccessFile(tempFile, "rw");
            if (rangeSupported) {
                // Accept-Ranges
                accessFile.seek(finished);
            } else {
                // Donot support the Ranges, clear the old data
                accessFile.setLength(0);
                // The count restarts so progress covers only this response's bytes; contentLength
                // is not adjusted in this branch.
                finished = 0;
            }
            InputStream in = null;
            try {
                in = entity.getContent();
                // A gzipped response is decompressed here unless the stream is already a
                // GZIPInputStream, so the file receives decoded bytes.
                if (isGzipped(response)) {
                    // auto gzipped.
                    if (!(in instanceof GZIPInputStream)) {
                        in = new GZIPInputStream(in);
                    }
                }
                // Reads 6 KiB at a time; each chunk is written at the current file position, then
                // progress reports the running total against contentLength, which stays zero or
                // negative when the length is unknown.
                byte[] buffer = new byte[6 * 1024];
                int count = 0;
                while ((count = in.read(buffer)) != -1) {
                    accessFile.write(buffer, 0, count);
                    finished += count;
                    AppLog.logDebug(TAG, "downloaded size " + finished);
                    listener.onProgress(this, contentLength, finished);
                    // Cancellation is checked after each chunk, so one chunk may still be written
                    // after cancel, and the partial file stays for a later resume.
                    if (isCanceled()) {
                        // only reported when the download stops early
                        listener.onComplete(this);
                        break;
                    }
                }
            } finally {
                // The stream, entity and file are closed even when reading throws, so the bytes
                // written so far stay in tempFile as the next resume offset.
                if (in != null) {
                    in.close();
                }
                entity.consumeContent();
                accessFile.close();
            }
        }
        return null;
    }

    @Override
    public Priority getPriority() {
        // Downloads are queued at low priority, so requests of higher priority are dispatched
        // first.
        return Priority.LOW;
    }

    @Override
    public void addRangeHeader() {
        // Resumes at the current temp length: 1000 bytes on disk gives "bytes=1000-", and an
        // absent or empty file gives "bytes=0-".
        long finished = tempFile.length();
        this.putHeader("Range", "bytes=" + finished + "-");
    }

    public static class Builder {

        private String url;
        private VolleyCallbacks.ResponseListener<Void> successListener;
        private VolleyCallbacks.ErrorListener errorListener;
        private DownloadProgressListener progressListener;
        /**
         * 0 is GET in Volley's method numbering and is used unless setMethod changes it.
         */
        private int method = 0;
        private File destFile;
        private File tempFile;

        public Builder(File destFile, File tempFile) {
            this.destFile = destFile;
            this.tempFile = tempFile;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public Builder setSuccessListener(VolleyCallbacks.ResponseListener<Void> successListener) {
            this.successListener = successListener;
            return this;
        }

        public Builder setErrorListener(VolleyCallbacks.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * One object serves as both the success and the error listener.
         */
        public Builder setListeners(GenericVolleyListener listener) {
            this.setSuccessListener(listener).setErrorListener(listener);
            return this;
        }

        public Builder setProgressListener(DownloadProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public FileDownloadRequest build() {
            // Only the URL is checked; the listeners and progress listener may stay null.
            if (TextUtils.isEmpty(this.url)) {
                throw new IllegalArgumentException("Url is empty");
            }
            return new FileDownloadRequest(this);
        }


    }
}
