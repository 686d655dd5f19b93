/*
 * Shows a photo in a crop view, lets the user rotate and crop it, then saves the crop and uploads
 * it on a background thread. The image comes from bytes held by ImageLoadHelper or, if there are
 * none, from the path extra, and is scaled to the view inside a runnable posted to the crop view.
 * The orientation extra is used twice: the crop view and buttons are turned by its inverse, and
 * the cropped bitmap is turned back by it before saving. Another thread measures sharpness into a
 * volatile flag. The upload thread passes its raw response to a main-thread handler, which on
 * success returns the saved path and image id to the caller and finishes.
 */
package com.obtezo.zuoyeshenqi.afanti.diagnosis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CropInitCallback;
import unnamed.EventTracker;
import unnamed.ImageLoadHelper;
import unnamed.ImageSharpness;
import unnamed.Logger;
import android.animation.ObjectAnimator;
import unnamed.ScreenUtils;
import unnamed.TouchScaleEffect;
import unnamed.ToastUtil;
import unnamed.ApiResponse;
import unnamed.PayResponseUtils;
import unnamed.ConnectionManager;

public class UploadImageActivity extends BackActionBarActivity {

    private static final String LOG_TAG = "ProcessPictureActivity";
    private CropImageView cropImageView;
    private ImageButton abortButton = null;
    private ImageButton uploadButton = null;
    private ImageButton rotateButton = null;
    private TextView abortTextView;
    private TextView rotateTextView;
    private String imagePath;
    private Bitmap croppedBitmap;
    private String compressedPath;
    /**
     * Crop rectangle edges in the order left, top, right, bottom; filled by the crop view's init
     * callback, then replaced from getCoordinate on each rotate tap.
     */
    private float[] coordinate = new float[]{0, 0, 0, 0};
    /**
     * When non-null these bytes take priority over imagePath as the image source.
     */
    private byte[] imageBytes;
    private Bitmap originalBitmap;
    /**
     * Photo orientation in degrees, taken from the ORIENTATION extra, which defaults to 0 if
     * missing.
     */
    private int orientation;
    /**
     * Written from checkBlur's background thread, so it is volatile to make the write visible to
     * other threads; it starts true and stays true if measuring fails.
     */
    private volatile boolean isSharp = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar();
        // Order matters: the posted runnable in initCropView reads the extras and the views, so
        // both must be set up first.
        readIntentExtras();
        findViews();
        initCropView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when both fields point to the same bitmap, because croppedBitmap has been handed
        // to the memory cache in cropAndSave.
        if (originalBitmap != croppedBitmap)
            ImageLoadHelper.recycleBitmap(originalBitmap);
        if (cropImageView != null)
            cropImageView.release();
    }

    @Override
    protected boolean useAdaptation() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_upload_image;
    }

    /**
     * Set up necessary parameters
     */
    private void readIntentExtras() {
        // getExtras() must be non-null, so the starting intent has to carry extras.
        imagePath = getIntent().getExtras().getString("PATH");
        orientation = getIntent().getExtras().getInt("ORIENTATION");
        imageBytes = ImageLoadHelper.getImageBytes();
        // The page name carries the orientation, for example "photo_direction 90".
        EventTracker.startPageByName("photo_direction " + orientation, this);
    }

    /**
     * Find out views without initiating them
     */
    private void findViews() {
        cropImageView = (CropImageView) findViewById(R.id.ivProcessPicture);
        abortButton = (ImageButton) findViewById(R.id.imbAbortProcessPicture);
        abortTextView = (TextView) findViewById(R.id.tvAbortProcessPicture);
        uploadButton = (ImageButton) findViewById(R.id.imbUploadProcessPicture);
        rotateButton = (ImageButton) findViewById(R.id.imbRotateProcessPicture);
        rotateTextView = (TextView) findViewById(R.id.tvRotateProcessPicture);
    }

    private void setViewRotation(View view, float angle) {
        // From Honeycomb on the angle is set directly; older versions use a zero-length animator
        // from 0 to the angle to reach the same end state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setRotation(angle);
        } else {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", new float[]{0.0F, angle});
            anim.setDuration(0L);
            anim.setInterpolator(new LinearInterpolator());
            anim.start();
        }
    }

    /**
     * Rotates the three buttons by the inverse of the photo orientation.
     * The two parameters are not used.
     */
    private void applyRotationToButtons(int leftTitleRot, int rightTitleRot) {
        // For example orientation 90 gives 270, so the buttons are turned 270 degrees.
        int rotation = getInverseRotation(orientation);
        setViewRotation(rotateButton, rotation);
        setViewRotation(abortButton, rotation);
        setViewRotation(uploadButton, rotation);
    }

    /**
     * Initialize crop view, scaling image to fit view and displaying it
     */
    private void initCropView() {
        // Posting to the view defers the work until it has been laid out, so the width and height
        // read below are its measured sizes.
        cropImageView.post(new Runnable() {
            @Override
            public void run() {
                System.gc();
                try {
                    Point screenSize = ScreenUtils.getScreenSize(UploadImageActivity.this);
                    int viewWidth = cropImageView.getWidth();
                    int viewHeight = cropImageView.getHeight();
                    // If the view width differs from the screen width, both dimensions are taken
                    // from the screen instead.
                    if (screenSize != null && viewWidth != screenSize.x) {
                        Logger.logInfo(LOG_TAG, "View height is assumed same as screen height. However, they have diff now " + viewHeight + " : " + screenSize.y);
                        viewWidth = screenSize.x;
                        viewHeight = screenSize.y;
                    }
                    // The margin is removed from both sides; for example a 1080-pixel width with a
                    // 24-pixel margin leaves 1032.
                    final int maxWidth = viewWidth - getResources().getDimensionPixelSize(R.dimen.process_picture_margin_horizontal) * 2;
                    final int maxHeight = viewHeight - getResources().getDimensionPixelSize(R.dimen.process_picture_margin_vertical) * 2;
                    if (imageBytes != null) {
                        Bitmap bitmap = ImageLoadHelper.decodeBytes(imageBytes);
                        // Releases the bytes held by the helper once they have been decoded.
                        ImageLoadHelper.setImageBytes(null);
                        // The target size is given with height and width swapped, matching the
                        // 90-degree turn applied here.
                        originalBitmap = ImageLoadHelper.transformBitmap(bitmap, new ImageSize(maxHeight, maxWidth), 90, true); //rotate the bitmap
                    } else if (!TextUtils.isEmpty(imagePath)) {
                        if (imagePath.endsWith("_sc.jpg")) //for local images
                            imagePath = "file://" + imagePath;
                        originalBitmap = ImageLoader.getInstance().loadImageSync(imagePath, new ImageSize(maxWidth, maxHeight));
                    }
                } catch (Throwable t) {
                    Logger.logVerbose(LOG_TAG, "scaling bitmap " + t);
                }
                cropImageView.setmInitCoordinate(new CropInitCallback() {
                    @Override
                    public void onInitCoordinate(int screenOrientation, Rect bitmapRect, float left, float top, float right, float bottom) {
                        coordinate[0] = left;
                        coordinate[1] = top;
                        coordinate[2] = right;
                        coordinate[3] = bottom;
                    }
                });
                // The view shows the photo turned by the inverse of its orientation, the same
                // angle used for the buttons.
                cropImageView.setOrientation(getInverseRotation(orientation));
                // Without a bitmap the screen cannot work: a short toast is shown (except on the
                // model "gn151", compared case-insensitively), upload is disabled and the activity
                // finishes.
                if (originalBitmap == null) {
                    String model = Build.MODEL;
                    if (model == null || !model.toLowerCase().equals("gn151"))
                        ToastUtil.showShort("编辑图片失败");
                    uploadButton.setEnabled(false);
                    finish();
                } else {
                    cropImageView.setImageBitmap(originalBitmap);
                    checkBlur();
                    applyRotationToButtons(getResources().getDimensionPixelSize(R.dimen.process_picture_toolbar_height) + (cropImageView.getHeight() - originalBitmap.getHeight()) / 2 + originalBitmap.getHeight() * 190 / 1600
                            , (cropImageView.getWidth() - originalBitmap.getWidth()) / 2 + originalBitmap.getWidth() / 20);
                    setClickListeners();
                }
            }
        });
    }

    private void setClickListeners() {
        OnClickListener abortListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.startPageByResId(R.string.umeng1_picture_abort, UploadImageActivity.this);
                cancel();
            }
        };
        abortButton.setOnClickListener(abortListener);
        abortTextView.setOnClickListener(abortListener);

        uploadButton.setOnClickListener(new UploadClickListener());
        RotateClickListener rotateClickListener = new RotateClickListener();
        rotateButton.setOnClickListener(rotateClickListener);
        rotateTextView.setOnClickListener(rotateClickListener);

        TouchScaleEffect.addTouchScaleEffect(abortButton);
        TouchScaleEffect.addTouchScaleEffect(uploadButton);
        TouchScaleEffect.addTouchScaleEffect(rotateButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // cropAndSave disables the button and failed uploads do not re-enable it; returning to
        // this screen does.
        if (uploadButton != null)
            uploadButton.setEnabled(true);//has to reset the state
    }

    /**
     * Cancel cropping and finish activity
     */
    private void cancel() {
        finish();
    }

    /**
     * Crop the bitmap, save it and upload it.
     */
    private void cropAndSave() {
        // Disabled first so repeated taps cannot start a second crop and upload.
        uploadButton.setEnabled(false);
        try {
            // If cropping or rotating throws, the error is only logged and the steps below use
            // whatever croppedBitmap already holds.
            croppedBitmap = cropImageView.getCroppedImage();
            // This undoes the view's inverse turn: with orientation 90 the view shows the photo at
            // 270, and turning the crop by 90 more brings it to 360, which is upright.
            croppedBitmap = ImageLoadHelper.rotateBitmap(croppedBitmap, orientation); //rotate back the crop image;
        } catch (Throwable t) {
            Logger.logVerbose(LOG_TAG, "creating croppedImage", t);
        }
        compressedPath = ObtezoUtils.createCropImagePath();
        ImageLoadHelper.cacheBitmapInMemory("file://" + compressedPath, croppedBitmap);
        ImageLoadHelper.cacheBitmapToDisk(croppedBitmap, compressedPath, 80);
        ImageLoadHelper.deleteScaledFile(imagePath);
        // The upload runs on its own thread and reports back through uploadHandler.
        new UploadTask(compressedPath).start();
    }


    /**
     * Returns the rotation that undoes the given orientation.
     */
    private int getInverseRotation(int orientation) {
        // For example 90 gives 270, and 0 gives 360 % 360 = 0, so inputs from 0 to 360 map into 0
        // to 359.
        return ((360 - orientation) % 360);
    }

    /**
     * Rotate crop view by the given degree (0 to 360)
     */
    private void rotateCropView(int degree) {
        // Angles outside 0 to 360 are ignored without notice.
        if (degree >= 0 && degree <= 360)
            cropImageView.rotateImage(degree);
    }

    private void enableButtons() {
        abortButton.setEnabled(true);
        uploadButton.setEnabled(true);
        rotateButton.setEnabled(true);
        cropImageView.setEnabledCropOverlayView(true);
    }

    /**
     * Measure the image sharpness in the background and record whether it is sharp.
     */
    public void checkBlur() {
        // Runs off the main thread; a failure, such as a null bitmap, leaves isSharp at its
        // previous value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                try {
                    Double blurDegree = ImageSharpness.edgeEnergy(originalBitmap);
                    Logger.logDebug(LOG_TAG, "BlurDegree " + blurDegree + " consume " + (System.currentTimeMillis() - start));
                    // An edge energy above 400 counts as sharp; 400 or below counts as blurred.
                    if (blurDegree > 400)
                        isSharp = true;
                    else
                        isSharp = false;
                } catch (Throwable t) {
                    Logger.logVerbose(LOG_TAG, "measuring sharpness " + t);
                }
            }
        }).start();
    }

    class UploadClickListener implements OnClickListener{

        @Override
        public void onClick(View view) {
            cropAndSave();
        }
    }

    class RotateClickListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            if (originalBitmap != null) {
                // The current crop rectangle is saved before rotating; each tap turns the image a
                // further 90 degrees, and taps do nothing while there is no bitmap.
                coordinate = cropImageView.getCoordinate();
                rotateCropView(90);
            }
        }
    }

    /**
     * A private final int with a constant initializer is a compile-time constant, which is why it
     * can serve as a case label in the handler.
     */
    private final int uploadMessageWhat = 1000;
    class UploadTask extends Thread {
        private String imagePath;
        public UploadTask(String imagePath) {
            this.imagePath = imagePath;
        }
        public void run() {
            // The raw response string is sent in message.obj; the handler treats null or empty as
            // a failed upload.
            String result = ConnectionManager.getInstance().uploadMistakeReport(imagePath);
            if (uploadHandler != null) {
                Message message = new Message();
                message.what = uploadMessageWhat;
                message.obj = result;
                uploadHandler.sendMessage(message);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and can show toasts and finish the activity.
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case uploadMessageWhat:
                    String result = (String) msg.obj;
                    if (TextUtils.isEmpty(result)) {
                        ToastUtil.showShort("上传失败");
                    } else {
                        ApiResponse apiResponse = PayResponseUtils.parseMeta(result);
                        // A response whose meta cannot be parsed shows a long server-error toast
                        // and keeps the activity open.
                        if (apiResponse == null) {
                            ToastUtil.showLong("服务器端错误!");
                            break;
                        }

                        // A non-zero status or data that is not valid JSON keeps the activity open.
                        String imageId = "";
                        if (apiResponse.getStatus() != 0) {
                            ToastUtil.showShort("上传失败");
                            break;
                        } else {
                            try {
                                String data = PayResponseUtils.getData(result);
                                JSONObject jsonData = new JSONObject(data);
                                // optString returns an empty string when "image_id" is missing, so
                                // the caller can receive an empty id after a successful upload.
                                imageId = jsonData.optString("image_id");
                                ToastUtil.showShort("上传成功");
                            }catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtil.showShort("上传失败");
                                break;
                            }

                        }

                        // The caller reads the saved crop path and the server's image id from
                        // these extras.
                        Intent intent = new Intent();
                        intent.putExtra("COMPRESSED_PATH", compressedPath);
                        intent.putExtra("IMAGE_ID", imageId);
                        setResult(RESULT_OK, intent);

                        finish();

                    }

                    break;
            }
        }
    };
}
