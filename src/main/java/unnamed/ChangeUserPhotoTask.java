/*
 * Uploads a local image as the user's photo and applies the server's answer. uploadFile stores the
 * path and calls upload, which hands the file to NetworkManager2 with two inner listeners:
 * ProgressListener feeds updateProgress as bytes go out, and UploadListener passes a success body,
 * or null on error, to onUploadResult. On a zero status the returned photo URL goes into UserInfo
 * and preferences, and the local file is decoded, cached under that URL and shown in the icon
 * view. The setters must run before uploadFile so the views exist when callbacks arrive.
 */
package unnamed;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeUserPhotoTask {
    private static final String TAG = "ChangeUserPhotoTask";

    private ProgressBar progressBar;
    private ImageView iconView;
    private String filePath;
    private ProgressDialog progressDialog;

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    public void setIconFromView(VView view) {
        this.iconView = view.getIbIcon();
    }

    /**
     * filePath stays set after this call; onUploadResult reads it later to save and reload the
     * image.
     */
    public void uploadFile(String path) {
        this.filePath = path;
        this.upload();
    }

    protected void onUploadResult(String response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (response == null) {
            ToastUtils2.showShort("修改失败");
            AppLog.logVerbose(TAG, "Upload failed");
            return;
        }
        AppLog.logDebug(TAG, "upload result: " + response);
        try {
            JSONArray jsonArray = null;
            // Only the leading status is checked first; anything but 0 takes the failure branch
            // with a toast.
            int status = ResponseDecoder.getFirstStatus(response);
            if (status == 0) {
                jsonArray = new JSONArray(response);
                // Element 1 of the response array is itself JSON object text; its user_photo_url
                // becomes the cache key and the stored icon URL.
                String url = new JSONObject(jsonArray.getString(1)).getString("user_photo_url");

                UserInfo.getInstance().iconURL = url;
                AppPreferences.getInstance().putString("ICON_URL", url).putString("ICON_IMAGE_PATH", filePath).applyChanges();

                Bitmap bitmap = null;
                // The bitmap comes from the local file rather than from url, so the view shows the
                // uploaded image without another request.
                if (filePath != null && new File(filePath).exists()) {
                    bitmap = BitmapUtil.loadFileBitmapUnsized(filePath);
                    if (bitmap != null) {
                        if(!bitmap.isRecycled()) {
                            BitmapUtil.cacheBitmapInMemory(url, bitmap);
                            this.iconView.setImageBitmap(bitmap);
                        }
                    }
                } else {
                    AppLog.logDebug(TAG, "file not exist, path is " + filePath);
                }

            } else {
                ToastUtils2.showShort("修改失败");
                AppLog.logInfo(TAG, "error: code is " + status);
            }
        } catch (Exception e) {
            // Any parsing error, including a missing user_photo_url, ends here with only a log
            // line and no toast.
            AppLog.logVerbose(TAG, "onPostExecute, error: " + e.toString());
        }
    }

    class ProgressListener implements UploadProgressListener {
        @Override
        public void onProgress(long totalSize, long transferredBytes) {
            // Progress is scaled to 0–95 rather than 100; for 512 of 1024 bytes, 0.5 × 95 = 47.5,
            // cast down to 47.
            int progress = (int) (((float) transferredBytes / totalSize) * 95);
            updateProgress(progress);
        }
    }

    class UploadListener extends GenericVolleyListener<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            onUploadResult(null);
        }

        @Override
        public void onResponse(String response) {
            onUploadResult(response);
        }
    }

    public void upload() {
        NetworkManager2.getInstance().changeUserPhoto("user_photo", filePath, new UploadListener(), new ProgressListener());
    }

    protected void updateProgress(int value) {
        if (progressBar != null) {
            progressBar.setProgress(value);
        }
    }
}
