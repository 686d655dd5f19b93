/*
 * Lets a screen get an image either by opening CameraActivity or by picking from the system
 * gallery, usually through a three-button dialog. Before either, it builds a new .jpg path in the
 * storage directory and hands it to the overridable onImagePathReady hook. fromWhere and
 * audioSupported are instance state, set by launchCamera, showDialogWithSource and
 * startGenerationWithAudio and read later by launchCameraActivity to choose extras and request
 * code. The dialog listener reaches them through the enclosing instance. Results return to the
 * calling activity under REQUEST_CODE_ALBUM, REQUEST_CODE_CAMERA or REQUEST_CODE_FAVORITE.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;

import java.io.File;
import java.util.List;

/**
 * 图片工具类
 */
public abstract class ImageGenerator {
    /**
     * The calling activity tells the image sources apart in onActivityResult by these request
     * codes.
     */
    public final static int REQUEST_CODE_ALBUM = 10; // 相册
    public final static int REQUEST_CODE_CAMERA = 12; // 相机
    public final static int REQUEST_CODE_FAVORITE = 196;
    private final static String TAG = "ImageGenerator";
    /**
     * Read by launchCameraActivity. It keeps its last value between calls, so a source set for one
     * flow still applies to the next unless it is set again.
     */
    private int fromWhere;
    private boolean audioSupported;

    /**
     * 显示单个图片选择对话框（拍照或者从图库选择）
     *
     * @param activity
     * @param layoutId
     */
    private void showDialog(Activity activity, int layoutId) {
        // layoutId must contain buttons with the ids general_dialog_camera, general_dialog_album
        // and general_dialog_cancel, otherwise findViewById returns null and setOnClickListener
        // throws.
        Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(layoutId, null);
        dialog.setContentView(dialogView);
        Button btCamera = (Button) dialogView.findViewById(R.id.general_dialog_camera);
        Button btAlbum = (Button) dialogView.findViewById(R.id.general_dialog_album);
        Button btCancel = (Button) dialogView.findViewById(R.id.general_dialog_cancel);
        // One listener serves all three buttons and dismisses the dialog after any click.
        DialogClickListener clickListener = new DialogClickListener(dialog, activity);
        btCamera.setOnClickListener(clickListener);
        btAlbum.setOnClickListener(clickListener);
        btCancel.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * 显示单个图片选择对话框（拍照或者从图库选择）通用
     *
     * @param activity
     */
    private void showDefaultDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_generate_image, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        Button btCamera = (Button) dialogView.findViewById(R.id.general_dialog_camera);
        Button btAlbum = (Button) dialogView.findViewById(R.id.general_dialog_album);
        Button btCancel = (Button) dialogView.findViewById(R.id.general_dialog_cancel);
        DialogClickListener clickListener = new DialogClickListener(dialog, activity);
        btCamera.setOnClickListener(clickListener);
        btAlbum.setOnClickListener(clickListener);
        btCancel.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * Called with the new file path before the camera or gallery opens; it does nothing unless a
     * subclass overrides it.
     */
    public void onImagePathReady(String nextImagePath) {
    }

    /**
     * 根据对话框样式显示图片选择对话框
     *
     * @param activity
     * @param layoutId 不同对话框样式id
     */
    public void showSelectDialog(Activity activity, int layoutId) {
        showDialog(activity, layoutId);
    }

    /**
     * 处理点击拍照后Activity切换
     *
     * @param activity
     */
    public void startGeneration(Activity activity) {
        // Does nothing when storage is unavailable, because generateFilePath has already shown a
        // toast.
        String path = generateFilePath(activity);
        if (path != null) {
            onImagePathReady(path);
            launchCameraActivity(path, activity);
        }
    }

    /**
     * 相机切换启动
     *
     * @param activity 调用的上下文
     * @param fromWhere 来自何处
     * @param ids 传给相机页的ID参数
     * @param can 传给相机页的CAN参数
     */
    public void launchCamera(Activity activity, int fromWhere, int[] ids, boolean[] can) {
        Intent intent = new Intent(activity, CameraActivity.class);
        // Stored on the instance, so later launchCameraActivity calls also see this source.
        this.fromWhere = fromWhere;
        intent.putExtra("SOURCE", "home_activity");
        intent.putExtra("ID", ids);
        intent.putExtra("CAN", can);
        intent.putExtra("FROM_WHERE", this.fromWhere);
        AppLog.logDebug(TAG, "fromWhere" + this.fromWhere);
        // For this source the result returns under REQUEST_CODE_FAVORITE.
        if (this.fromWhere == CameraActivity.FROM_MULTI_PART) {
            activity.startActivityForResult(intent, REQUEST_CODE_FAVORITE);
            AppLog.logDebug(TAG, "favorite start activity");
        }
    }


    /**
     * 显示图片选择对话框根据fromWhere区分
     *
     * @param activity
     * @param layoutId 布局id
     * @param fromWhere 来源
     */
    public void showDialogWithSource(Activity activity, int layoutId, int fromWhere) {
        this.fromWhere = fromWhere;
        showDialog(activity, layoutId);
    }

    /**
     * 处理点击拍照后Activity切换，标明是否可以语音输入
     *
     * @param activity
     * @param audioSupported true:支持 false:不支持
     * @param fromWhere 来源
     */
    public void startGenerationWithAudio(Activity activity, boolean audioSupported, int fromWhere) {
        String path = generateFilePath(activity);
        // Both fields are set before launchCameraActivity reads them, so the new source and audio
        // flag apply to this launch.
        this.audioSupported = audioSupported;
        this.fromWhere = fromWhere;
        if (path != null) {
            onImagePathReady(path);
            launchCameraActivity(path, activity);
        }
    }

    /**
     * 切换到相机页
     *
     * @param path 图片存放路径
     * @param activity 当前上下文
     */
    public void launchCameraActivity(String path, Activity activity) {
        Intent intent = new Intent(activity, CameraActivity.class);

        // These three sources get FROM_WHERE and IS_AUDIO_SUPPORTED and return under
        // REQUEST_CODE_FAVORITE. Every other value opens the camera as if from the home screen and
        // returns under REQUEST_CODE_CAMERA.
        if (fromWhere == CameraActivity.FROM_PROCESS_PICTURE || fromWhere == CameraActivity.FROM_PICTURE_RESULT || fromWhere == CameraActivity.FROM_USER_PHOTO) {
            intent.putExtra("FROM_WHERE", fromWhere);
            intent.putExtra("IS_AUDIO_SUPPORTED", audioSupported);
            activity.startActivityForResult(intent, REQUEST_CODE_FAVORITE);
            AppLog.logDebug(TAG, "flag " + fromWhere);
        } else {
            intent.putExtra("SOURCE", "home_activity");
            activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }
    }

    public static boolean pickFromAlbum(Activity activity) {
        boolean success = false;
        PackageManager packageManager = activity.getPackageManager();
        // Before launching, checks that some activity can handle ACTION_PICK on external images,
        // and shows a toast instead when none can.
        Intent testIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
        if (list != null && list.size() > 0) {
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try {
                activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
                success = true;
            } catch (ActivityNotFoundException e) {
                AppLog.logVerbose(TAG, "selectImageFromAlbum", e);
            }
        } else {
            ToastUtils2.showShort("没找到相册。。。");
        }
        return success;
    }

    /**
     * 生成tmp文件路径
     * @param context
     * @return 文件路径，存储不可用时为null
     */
    private String generateFilePath(Context context) {
        String path;
        String storageDir = StorageUtils.getStorageDir(context);
        if (storageDir == null) {
            ToastUtils2.showShort(context.getResources().getString(R.string.storage_error));
            path = null;
        } else {
            // Example: <storageDir>/<current millis>.jpg, so each file is named by the current
            // millisecond.
            path = storageDir + File.separator + System.currentTimeMillis() + ".jpg";
            AppLog.logDebug(TAG, "filePath generated is " + path);
        }
        return path;
    }

    /**
     * 对话框按钮点击处理
     */
    class DialogClickListener implements View.OnClickListener {
        Dialog dialog;
        Activity activity;
        String lastPath;

        public DialogClickListener(Dialog dialog, Activity activity) {
            this.dialog = dialog;
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.general_dialog_camera) {
                // Both buttons create a fresh path and call onImagePathReady. For the album the
                // path is only reported, because the gallery intent is not given it.
                lastPath = ImageGenerator.this.generateFilePath(activity);
                if (lastPath != null) {
                    ImageGenerator.this.onImagePathReady(lastPath);
                    ImageGenerator.this.launchCameraActivity(lastPath, activity);
                }
            } else if (view.getId() == R.id.general_dialog_album) {
                lastPath = ImageGenerator.this.generateFilePath(activity);
                if (lastPath != null) {
                    ImageGenerator.this.onImagePathReady(lastPath);
                    ImageGenerator.pickFromAlbum(activity);
                }
            }

            // Runs for every button, so Cancel only dismisses the dialog.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
