/*
 * Shows the image file named by the pic_path extra full screen with zoom, hiding the action bar in
 * favour of its own buttons. Saving copies the file into the system image store and asks the media
 * scanner to index it. The camera button opens CameraActivity with request code 17, and its
 * outcome is passed straight back to this screen's caller. Tapping the photo or the back button
 * closes the screen.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.io.FileNotFoundException;

import uk.co.senab.photoview.PhotoView;

import unnamed.Analytics;
import unnamed.BitmapUtil;
import uk.co.senab.photoview.PhotoViewAttacher;
import unnamed.ToastUtils2;

public class ImageShowActivity extends BackActionBarActivity {

    public static final String EXTRA_PIC_PATH = "pic_path";

    private ImageView saveButton;
    private PhotoView photoView;
    private PhotoViewAttacher photoAttacher;
    private ImageButton cameraButton;
    private ImageView backButton;
    private String picPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        saveButton = (ImageView) findViewById(R.id.imv_save);
        photoView = (PhotoView) findViewById(R.id.pv_image_preview);
        // The attacher supplies zoom and tap handling for the PhotoView, which the tap listener
        // further down relies on.
        photoAttacher = new PhotoViewAttacher(photoView);
        cameraButton = (ImageButton) findViewById(R.id.imb_camera);
        backButton = (ImageView) findViewById(R.id.imv_back);
        picPath = getIntent().getStringExtra(EXTRA_PIC_PATH);
        // A missing or invalid path leaves the view blank rather than trying to decode a bitmap.
        if (ObtezoUtils.isExistingFile(picPath)) {
            photoView.setImageBitmap(BitmapUtil.loadFileBitmap(picPath));
        }
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.startPageByName("take_picture_more_click", ImageShowActivity.this);
                Intent intent = new Intent(ImageShowActivity.this, CameraActivity.class);
                // FROM_ADVANCED tells CameraActivity which entry point opened it.
                intent.putExtra(CameraActivity.EXTRA_FROM_WHERE, CameraActivity.FROM_ADVANCED);
                startActivityForResult(intent, 17);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ObtezoUtils.isExistingFile(picPath)) {
                    try {
                        // The copy in the store gets the current epoch milliseconds plus ".jpg" as
                        // its title; a FileNotFoundException is ignored.
                        MediaStore.Images.Media.insertImage(getContentResolver(), picPath,
                                String.valueOf(System.currentTimeMillis()) + ".jpg", null);
                    } catch (FileNotFoundException e) {

                    }
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                            + picPath)));
                }
                // The "saved to album" toast appears even when the file check above fails.
                ToastUtils2.showLong("已保存到相册");
            }
        });
        photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_image_show;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, whatever its request code, is forwarded unchanged to this screen's caller,
        // and the screen then closes.
        setResult(resultCode, data);
        finish();
    }
}
