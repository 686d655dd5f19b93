/*
 * Loads whiteboard images by URL for one registered Callback, using a disk cache when possible and
 * otherwise downloading one image at a time. load decodes a cached file on the caller's thread. On
 * a cache miss it queues the request and starts the chain if no download is running. Each download
 * runs on a new thread and always ends by polling the next task. The chain stops and clears the
 * downloading flag once the queue is empty.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.pojo.ImageRequestTask;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WhiteBoardImageDownloader {
    /**
     * Static, so it is shared by every user of the singleton. reset empties it.
     */
    private static final Queue<ImageRequestTask> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * True while a download chain is active. load sets it; startNextTask clears it when the queue
     * is empty, and reset clears it too.
     */
    private volatile boolean downloading;
    private OkHttpClient httpClient;
    private DisplayImageOptions displayOptions;
    private Callback listener;
    private static WhiteBoardImageDownloader INSTANCE = new WhiteBoardImageDownloader();

    public interface Callback {
        void onImageLoaded(WhiteBoardSocketData.WBMessageImageDetail imageDetail, Bitmap bitmap);
        void onImageFailed(WhiteBoardSocketData.WBMessageImageDetail imageDetail);
    }

    private WhiteBoardImageDownloader() {
        httpClient = new OkHttpClient();
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public static WhiteBoardImageDownloader getInstance() {
        return INSTANCE;
    }

    private synchronized void enqueue(WhiteBoardSocketData.WBMessageImageDetail imageDetail) {
        ImageRequestTask task = new ImageRequestTask(imageDetail);
        pendingTasks.offer(task);
    }

    /**
     * Polling and clearing the flag share the lock with load. A task queued by load is therefore
     * either polled by the running chain or finds the flag false and starts a new chain.
     */
    private synchronized void startNextTask() {
        ImageRequestTask task = pendingTasks.poll();
        if(task != null){
            startDownload(task);
        } else {
            downloading = false;
        }
    }

    private void startDownload(final ImageRequestTask task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadImage(task);
            }
        }).start();
    }

    /**
     * Callbacks run on the download thread. An IOException produces no callback at all. If the
     * body cannot be decoded, the bitmap is null and is still passed on to the listener and the
     * cache.
     */
    private void downloadImage(ImageRequestTask task) {
        Request httpRequest = new Request.Builder()
                .get()
                .url(task.imageDetail.url)
                .build();
        try (Response response = httpClient.newCall(httpRequest).execute()) {
            if(response.isSuccessful()){
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                if(listener != null) {
                    listener.onImageLoaded(task.imageDetail, bitmap);
                }
                BitmapUtil.saveToDiskCache(task.imageDetail.url, bitmap);
            } else {
                if(listener != null) {
                    listener.onImageFailed(task.imageDetail);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            startNextTask();
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public synchronized void load(WhiteBoardSocketData.WBMessageImageDetail imageDetail) {
        if(imageDetail == null){
            return;
        }

        // An empty URL is reported as loaded with a null bitmap, not as failed.
        if (TextUtils.isEmpty(imageDetail.url)) {
            if(listener != null) {
                listener.onImageLoaded(imageDetail, null);
            }
            return;
        }

        // first find in disk cache from BitmapUtil
        File cacheFile = BitmapUtil.findDiskCacheFile(imageDetail.url);
        if (cacheFile != null && cacheFile.exists()) {
            // if found, use bitmapfactory to create bitmap
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            // A cached file that fails to decode produces no callback and is not downloaded again.
            if (bitmap != null && listener != null) {
                // if create success, notify listener
                listener.onImageLoaded(imageDetail, bitmap);
            }
        } else {
            // if can not find in local file, download image from server
            enqueue(imageDetail);
            if(!downloading){
                downloading = true;
                startNextTask();
            }
        }
    }

    /**
     * A download already running still finishes and calls startNextTask. Its result reaches only a
     * listener set after this reset.
     */
    public void reset(){
        downloading = false;
        listener = null;
        clearQueue();
    }

    private void clearQueue(){
        pendingTasks.clear();
    }
}
