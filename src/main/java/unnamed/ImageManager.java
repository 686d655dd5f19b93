/*
 * Loads board images one at a time through a single shared instance. requestImage first reports
 * the request, then answers an empty url with a null bitmap and a disk-cache hit with a bitmap
 * decoded on the calling thread; any other request joins the pending queue. The downloading flag
 * keeps one chain of worker threads alive: startNext takes the next detail and starts a thread,
 * and that thread's download always ends by calling startNext again, until the queue is empty and
 * the flag drops. Downloaded bitmaps reach the callback on the worker thread and are then written
 * to the disk cache.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the images of the class board (WhiteBoardImageDownloader of the older screens, for the
 * generation-3 image detail): from the disk cache when present, else downloaded one after
 * another on a worker thread and saved to the disk cache. Results go to the one callback.
 */
public class ImageManager {
    private static final ImageManager INSTANCE = new ImageManager();
    private final Queue<WBProtocolData.WBMessageImageDetail> pending = new ConcurrentLinkedQueue<>();
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * True from the request that starts a chain until startNext finds the queue empty.
     */
    private volatile boolean downloading;
    private ImageCallback callback;

    public interface ImageCallback {
        void onImageRequested(WBProtocolData.WBMessageImageDetail detail);

        void onImageLoaded(WBProtocolData.WBMessageImageDetail detail, Bitmap bitmap);
    }

    private ImageManager() {
    }

    public static ImageManager getInstance() {
        return INSTANCE;
    }

    public void setCallback(ImageCallback callback) {
        this.callback = callback;
    }

    /**
     * An empty url reports a null bitmap at once, which clears the image.
     */
    public synchronized void requestImage(WBProtocolData.WBMessageImageDetail detail) {
        if (detail == null) {
            return;
        }
        // onImageRequested fires for every non-null detail, before the url or the cache is
        // checked.
        if (callback != null) {
            callback.onImageRequested(detail);
        }
        if (TextUtils.isEmpty(detail.url)) {
            if (callback != null) {
                callback.onImageLoaded(detail, null);
            }
            return;
        }
        File cacheFile = BitmapUtil.findDiskCacheFile(detail.url);
        if (cacheFile != null && cacheFile.exists()) {
            // Decoded on the caller's thread; a cached file that decodes to null reports nothing.
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (bitmap != null && callback != null) {
                callback.onImageLoaded(detail, bitmap);
            }
            return;
        }
        pending.offer(detail);
        // Only a request that finds no chain running starts one; later requests wait in the queue.
        if (!downloading) {
            downloading = true;
            startNext();
        }
    }

    /**
     * Synchronized like requestImage, so no request can enqueue between the empty poll and the
     * flag dropping and then be left with no chain.
     */
    private synchronized void startNext() {
        final WBProtocolData.WBMessageImageDetail detail = pending.poll();
        if (detail == null) {
            downloading = false;
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(detail);
            }
        }).start();
    }

    private void download(WBProtocolData.WBMessageImageDetail detail) {
        try {
            Request request = new Request.Builder().get().url(detail.url).build();
            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                // Read once into a local, so release clearing the field between the check and the
                // call cannot lead to a call on null.
                ImageCallback cb = callback;
                if (cb != null) {
                    cb.onImageLoaded(detail, bitmap);
                }
                if (bitmap != null) {
                    BitmapUtil.saveToDiskCache(detail.url, bitmap);
                }
            }
            response.close();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            // Runs after success and failure alike, so one bad url does not stall the rest of the
            // queue.
            startNext();
        }
    }

    /**
     * Drops the callback and the queued requests; a download already running finishes unseen.
     */
    public void release() {
        callback = null;
        pending.clear();
        downloading = false;
    }
}
