/*
 * Loads one image off the UI thread, either from a file path through the image loader or from raw
 * bytes that are decoded and turned 90 degrees. It saves the bitmap as a new file at a freshly
 * created cache path and uploads that file for the given tutor record. The returned URL and the
 * cache path then go to the callback on the UI thread. When both a path and bytes are given, the
 * path wins and the bytes are ignored.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class BitmapLoadTask extends AsyncTask<Void, Void, String> {
    private String cachePath;
    private String imagePath;
    private byte[] imageBytes;
    private int tutorRecordId;
    private BitmapLoadCallback callback;

    public interface BitmapLoadCallback {
        public void onResult(String url, String path);
    }

    public BitmapLoadTask(int tutorRecordId, String filePath, byte[] imageBytes, BitmapLoadCallback callback) {
        this.tutorRecordId = tutorRecordId;
        this.imagePath = filePath;
        this.callback = callback;
        this.imageBytes = imageBytes;
    }

    @Override
    protected String doInBackground(Void... params) {
        return decodeImage(params);
    }

    @Override
    protected void onPostExecute(String url) {
        notifyResult(url);
    }

    /**
     * cachePath is set here, so notifyResult can report it only after this has run. If neither
     * source gives a bitmap, or saving throws, no file may exist at cachePath; then no upload
     * happens and the returned URL stays null.
     */
    protected String decodeImage(Void... params) {
        String url = null;
        cachePath = ObtezoUtils.createCropImagePath();
        Bitmap compressedBitmap = null;
        if (imagePath != null) {
            AppLog.logDebug("BitmapTracer", " file_path " + imagePath);
            if (imagePath.endsWith("_cropped.jpg") || imagePath.endsWith("_sc.jpg")) {
                imagePath = "file://" + imagePath;
            }
            ImageSize targetSize = new ImageSize(BitmapUtil.DEFAULT_WIDTH, BitmapUtil.DEFAULT_WIDTH);
            ImageLoader imageLoader = ImageLoader.getInstance();
            compressedBitmap = imageLoader.loadImageSync(imagePath, targetSize);

        } else if (compressedBitmap == null && imageBytes != null) {
            AppLog.logDebug("BitmapTracer", " bitmap lenght " + imageBytes.length);
            compressedBitmap = BitmapUtil.decodeBytes(imageBytes);
            compressedBitmap = BitmapUtil.rotateBitmap(compressedBitmap, 90);
        }
        if (compressedBitmap != null) {
            try {
                BitmapUtil.saveBitmap(compressedBitmap, cachePath);
                // Deleting the source follows the save in the same try, so an exception from
                // saveBitmap skips the delete.
                BitmapUtil.deleteFile(imagePath);
            } catch (Exception ex) {
                AppLog.logVerbose(BitmapLoadTask.class.getSimpleName(), "save compress bitmap " + cachePath + " ERROR " + ex);
            } finally {
                // Recycled in finally, so the bitmap is released whether or not saving threw.
                BitmapUtil.recycleBitmap(compressedBitmap);
            }
        }

        if (ObtezoUtils.isExistingFile(cachePath)) {
            ConnectionManager manager = ConnectionManager.getInstance();
            url = manager.whiteBoardUploadImage(cachePath, tutorRecordId);
        }

        return url;
    }


    /**
     * Called from onPostExecute on the UI thread; result is null when nothing was uploaded.
     */
    protected void notifyResult(String result) {
        if (callback != null) {
            callback.onResult(result, cachePath);

        }
    }


}
