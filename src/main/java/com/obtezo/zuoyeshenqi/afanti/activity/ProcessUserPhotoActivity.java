/*
 * Crops a user's avatar at a fixed aspect ratio and returns the saved crop's path to the caller as
 * `COMPRESSED_PATH`. The image comes from the `PATH` extra, loaded at 500×500; when no path is
 * given, it comes from bytes handed over through `BitmapUtil`. Confirming writes the crop to a new
 * path, and the screen closes with `RESULT_OK`.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import unnamed.AppLog;
import unnamed.BitmapUtil;
import unnamed.ToastUtils2;

/**
 * 裁剪用户头像
 */
public class ProcessUserPhotoActivity extends BackActionBarActivity {


    private static final String TAG = "ProcessUserPhotoActivity";
    private CropImageView cropImageView;
    private Button confirmButton;

    private String imagePath;
    private String croppedPath;
    private byte[] imageBytes;

    private Bitmap sourceBitmap;
    private Bitmap croppedBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarAsBack("编辑头像");

        imagePath = getIntent().getStringExtra("PATH");

        // Takes the shared bytes and clears the slot at once, so they are consumed even when a
        // path is used instead.
        imageBytes = BitmapUtil.getImageBytes();
        BitmapUtil.setImageBytes(null);

        AppLog.logDebug(TAG, "parsedPath is " + imagePath);

        cropImageView = (CropImageView) findViewById(R.id.ivProcessUserPhoto);
        confirmButton = (Button) findViewById(R.id.btnProcessUserPhotoConfirm);

        cropImageView.setFixedAspectRatio(true);

        if (imagePath != null) {
            //处理从url取出图片
            if (!imagePath.startsWith("content://")) {
                imagePath = "file://" + imagePath;
            }
            sourceBitmap = ImageLoader.getInstance().loadImageSync(imagePath, new ImageSize(500, 500));
        } else if (null == sourceBitmap) {
            if (imageBytes != null) {
                Bitmap bitmap = BitmapUtil.decodeBytes(imageBytes);
                sourceBitmap = BitmapUtil.transformBitmap(bitmap, new ImageSize(1000, 1000), 90, true);
            }
        }

        // Can be null when neither source yields a bitmap. The confirm tap then shows a failure
        // toast.
        cropImageView.setImageBitmap(sourceBitmap);
        confirmButton.setOnClickListener(new ConfirmClickListener());
    }

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    @Override
    protected boolean useAdaptation() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_process_user_photo;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed here and does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Refuses to crop a missing or recycled source.
            if (null != sourceBitmap && !sourceBitmap.isRecycled()) {
                croppedBitmap = cropImageView.getCroppedImage();
                croppedPath = ObtezoUtils.createCropImagePath();
                BitmapUtil.cacheBitmapToDisk(croppedBitmap, croppedPath, 80);

                // `imagePath` here carries the scheme prefix added in `onCreate`.
                BitmapUtil.deleteScaledFile(imagePath);

                Intent intent = new Intent();
                intent.putExtra("COMPRESSED_PATH", croppedPath);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastUtils2.showShort("加载图片失败");
            }
        }
    }
}
