/*
 * Shows a photo in a crop view, lets the user rotate it and adjust the crop, then saves the
 * cropped result and sends it to a destination chosen by `fromWhere`. Loading is posted to the
 * crop view so it runs after layout, when view sizes are known. Once a bitmap is shown,
 * `detectBlur` rates sharpness on a background thread and writes `isSharp`. In search mode,
 * confirming checks whether the crop moved and whether the image is sharp, and shows an overlay
 * dialog before submitting if either check fails. `blurLock` guards `isBlurRunning` and
 * `isDestroyed`, which the detection thread and `onDestroy` share, so the source bitmap is
 * recycled exactly once.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import unnamed.Analytics;
import unnamed.BitmapUtil;
import unnamed.AppPreferences;
import unnamed.CropInitCallback;
import unnamed.ImageSharpness;
import unnamed.PushHelper;
import unnamed.QuestionHelper;
import unnamed.ScreenUtils;
import unnamed.ToastUtils2;
import unnamed.TouchScaleEffect;

public class ProcessPictureActivity extends BackActionBarActivity {

    private static final String TAG = "ProcessPictureActivity";

    /**
     * Matched against `fromWhere`. The value 0 is also what `fromWhere` keeps when it comes from a
     * data uri or a missing extra.
     */
    private static final int FROM_HOMEPAGE = 0;

    private static final int FROM_AUDIO = 1;

    /**
     * `onActivityResult` does not check this code: any `RESULT_OK` it receives is forwarded and
     * the activity finishes.
     */
    private static final int AUDIO_EDIT_REQUEST_CODE = 20;

    private Context context;

    private ImageButton abortButton = null;

    private TextView abortText;

    private ImageButton uploadButton = null;

    private ImageButton rotateButton = null;

    private TextView rotateText;

    private TextView editPhotoMarkText = null;

    private CropImageView cropImageView;

    private Bitmap originalBitmap;

    private Bitmap croppedBitmap;

    /**
     * Holds the crop rectangle as x, y, width, height. The crop view's init callback and the
     * rotate button fill it, and `hasCropChanged` compares against it.
     */
    private float[] initialCoordinates = {0f, 0f, 0f, 0f};

    //from where did it call the process activity
    private int fromWhere;

    // photo orientation in degrees
    private int orientation;

    private String imagePath;

    private byte[] imageBytes;

    /**
     * Volatile because the detection thread writes it and the UI thread reads it. It starts true,
     * so a confirm tap before detection finishes treats the image as sharp.
     */
    private volatile boolean isSharp = true;

    /**
     * Guards the hand-off of originalBitmap between detectBlur and onDestroy, so the bitmap is
     * recycled only once no detection thread still reads it.
     */
    private final Object blurLock = new Object();

    /**
     * Read and written only inside `blurLock`. It is true from the start of `detectBlur` until its
     * thread's `finally` block runs.
     */
    private boolean isBlurRunning;

    /**
     * Set under `blurLock` in `onDestroy`. It tells a still-running detection thread to recycle
     * the bitmap itself.
     */
    private boolean isDestroyed;

    /**
     * The result of the last `hasCropChanged` in search mode. The pre-dialog's positive button
     * reads it to decide whether to show the dialog again.
     */
    private boolean isCropConfirmed = true;

    /**
     * Set only in search mode, to stop a second submission. It is cleared when cropping yields no
     * bitmap.
     */
    private boolean isSubmitting;

    /**
     * Passed through unchanged to `AudioEditActivity`.
     */
    private boolean isAudioSupported;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar so the crop view can span the screen. `loadImageAsync` compares the
        // view width with the screen width.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = this;
        hideActionBar();

        readIntentExtras();

        bindViews();

        PushHelper.init(this);

        editPhotoMarkText.setAlpha(0);
        // Must run after `readIntentExtras` and `bindViews`, since the posted task reads the image
        // source and the bound views.
        loadImageAsync();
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
    public void onDestroy() {
        super.onDestroy();

        // Recycle only when the two fields hold different objects. croppedBitmap goes into the
        // memory cache and must stay usable. When both are null they are equal, so nothing is
        // recycled.
        // A running detection thread recycles the bitmap itself when it finishes.
        synchronized (blurLock) {
            isDestroyed = true;
            if (!isBlurRunning && originalBitmap != croppedBitmap) {
                BitmapUtil.recycleBitmap(originalBitmap);
            }
        }

        if (cropImageView != null) {
            cropImageView.release();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_process_picture2;
    }

    /**
     * Reads the image source and orientation either from the intent extras or from the data uri.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        Uri uri = getIntent().getData();

        // Extras win over the data uri. When extras are present, the uri is ignored and missing
        // keys default to null, 0 or false.
        if (extras != null) {
            imagePath = getIntent().getExtras().getString("PATH");
            fromWhere = getIntent().getExtras().getInt("FROM_WHERE");
            orientation = getIntent().getExtras().getInt("ORIENTATION");
            isAudioSupported = getIntent().getExtras().getBoolean("IS_AUDIO_SUPPORTED");

        } else if (uri != null) {
            // From a uri, `fromWhere` stays 0, which is the home-page case. An orientation that is
            // not a number leaves it at 0.
            imagePath = uri.getQueryParameter("path");
            if (!TextUtils.isEmpty(uri.getQueryParameter("orientation"))) {
                try {
                    orientation = Integer.parseInt(uri.getQueryParameter("orientation"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // The bytes come from a shared slot in `BitmapUtil`. `loadImageAsync` clears that slot
        // after decoding.
        imageBytes = BitmapUtil.getImageBytes();

        Analytics.startPageByName("photo_direction " + orientation, this);

    }

    private void bindViews() {
        cropImageView = (CropImageView) findViewById(R.id.ivProcessPicture);
        abortButton = (ImageButton) findViewById(R.id.imbAbortProcessPicture);
        abortText = (TextView) findViewById(R.id.tvAbortProcessPicture);
        uploadButton = (ImageButton) findViewById(R.id.imbUploadProcessPicture);
        rotateButton = (ImageButton) findViewById(R.id.imbRotateProcessPicture);
        rotateText = (TextView) findViewById(R.id.tvRotateProcessPicture);

        editPhotoMarkText = (TextView) findViewById(R.id.imbEditPhotoMark);

        preDialogLayout = (LinearLayout) findViewById(R.id.llPreDialog);
        preDialogTitle = (TextView) findViewById(R.id.tvPreDialogTile);
        preDialogDescription = (TextView) findViewById(R.id.tvPreDialogDescription);
        preDialogCorrectIcon = (ImageView) findViewById(R.id.ivPreDialogCorrect);
        preDialogErrorIcon = (ImageView) findViewById(R.id.ivPreDialogError);
        positiveButton = (TextView) findViewById(R.id.tvPositiveButton);
        negativeButton = (TextView) findViewById(R.id.tvNegativeButton);

    }

    private void setViewRotation(View view, float rotate){
        view.setRotation(rotate);
    }

    private void positionEditPhotoMark(final int portraitMarginBottom, final int landscapeMarginBottom) {
        // For example, an orientation of 90 gives a display rotation of 270, and 0 gives 0.
        final int rotate = toDisplayRotation(orientation);
        setViewRotation(rotateButton, rotate);
        setViewRotation(abortButton, rotate);
        setViewRotation(uploadButton, rotate);
        // the edit mark is only shown when started from the home page
        if (fromWhere != 0) {
            editPhotoMarkText.setVisibility(View.INVISIBLE);
        } else {
            // Posted so that the parent has been measured before its width and height are read.
            editPhotoMarkText.post(new Runnable() {
                @Override
                public void run() {
                    View parentView = (View) editPhotoMarkText.getParent();
                    if (parentView != null) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editPhotoMarkText.getLayoutParams();
                        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.process_picture_toolbar_height);
                        // For a rotated photo, half of (parent height + toolbar) minus half the
                        // parent width is added. For example, with a parent of 900×1600 and a
                        // toolbar of 100, that is 850 − 450 = 400 on top of
                        // `landscapeMarginBottom`.
                        params.bottomMargin = (orientation == 0 ?
                                portraitMarginBottom :
                                landscapeMarginBottom + (parentView.getHeight() + toolbarHeight) / 2 - parentView.getWidth() / 2);
                        editPhotoMarkText.setLayoutParams(params);

                        int[] location = new int[2];
                        editPhotoMarkText.getLocationOnScreen(location);
                        // Places the pivot at the parent's horizontal center and at a height taken
                        // from the new margin. The rotation then turns the text about that point,
                        // not about its own center.
                        int offsetX = parentView.getWidth() / 2 - location[0];
                        int offsetY = params.bottomMargin - (parentView.getHeight() + toolbarHeight) / 2 + editPhotoMarkText.getHeight();
                        editPhotoMarkText.setPivotX(offsetX);
                        editPhotoMarkText.setPivotY(offsetY);
                        editPhotoMarkText.setRotation(toDisplayRotation(orientation));
                        editPhotoMarkText.setAlpha(1);

                        // Six keyframes give five equal 1000 ms steps: fade in over the first
                        // second, stay fully visible for three, fade out over the last.
                        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(editPhotoMarkText, "alpha", 0f, 1f, 1f, 1f, 1f, 0f);
                        fadeAnimator.setDuration(5000);
                        fadeAnimator.start();
                    }
                }
            });
        }
    }

    private void loadImageAsync() {
        cropImageView.post(new Runnable() {
            @Override
            public void run() {
                // Requests a collection before a large bitmap is decoded.
                System.gc();
                try {
                    Point screenSize = ScreenUtils.getScreenSize(ProcessPictureActivity.this);
                    int windowContentWidth = cropImageView.getWidth();
                    int windowContentHeight = cropImageView.getHeight();

                    // Only the width is compared, but when it differs both dimensions are replaced
                    // by the screen size.
                    if (screenSize != null && windowContentWidth != screenSize.x) {
                        Log.w(TAG, "View height is assumed same as screen height. However, they have diff now " + windowContentHeight + " : " + screenSize.y);
                        // fall back to the screen size
                        windowContentWidth = screenSize.x;
                        windowContentHeight = screenSize.y;
                    }

                    // Each margin is doubled to cover both sides. For example, a width of 1080
                    // with a 30 px horizontal margin leaves 1020.
                    int markPadding = context.getResources().getDimensionPixelSize(R.dimen.process_picture_margin_horizontal) * 2;
                    int allPadding = context.getResources().getDimensionPixelSize(R.dimen.process_picture_margin_vertical) * 2;

                    //the size of ivProcessPicture
                    int newWidth = windowContentWidth - markPadding;
                    int newHeight = windowContentHeight - allPadding;

                    if (imageBytes != null) {
                        Bitmap bitmap = BitmapUtil.decodeBytes(imageBytes);
                        // Clears the shared slot right after decoding, so later starts do not
                        // reuse these bytes.
                        BitmapUtil.setImageBytes(null);
                        // The target size is given as height then width, the reverse of the path
                        // branch below.
                        originalBitmap = BitmapUtil.transformBitmap(bitmap, new ImageSize(newHeight, newWidth), 90, true);
                    } else if (!TextUtils.isEmpty(imagePath)) {
                        if (imagePath.endsWith("_sc.jpg")) {
                            imagePath = "file://" + imagePath;
                        }
                        originalBitmap = ImageLoader.getInstance().loadImageSync(imagePath, new ImageSize(newWidth, newHeight));
                    }
                }catch (Throwable th){
                    // OOM shouldn't crash the program again.
                    Log.e(TAG, "scaling bitmap " + th);
                }

                // Records the crop view's starting rectangle so that `hasCropChanged` has a
                // baseline.
                cropImageView.setmInitCoordinate(new CropInitCallback() {
                    @Override
                    public void onInitCoordinate(int orientation, Rect cpRect, float x, float y, float width, float height) {
                        initialCoordinates[0] = x;
                        initialCoordinates[1] = y;
                        initialCoordinates[2] = width;
                        initialCoordinates[3] = height;
                    }
                });

                cropImageView.setOrientation(toDisplayRotation(orientation));

                // Returning here also skips `positionEditPhotoMark`, which dereferences
                // `originalBitmap`.
                if (originalBitmap == null) {
                    // no failure toast on GN151 devices
                    if (!(Build.MODEL != null && Build.MODEL.toLowerCase().equals("gn151"))) {
                        ToastUtils2.showShort("编辑图片失败");
                    }
                    uploadButton.setEnabled(false);
                    finish();
                    return;
                } else {
                    cropImageView.setImageBitmap(originalBitmap);
                    // Has to follow assignment of `originalBitmap`, because `detectBlur` captures
                    // the current field value.
                    detectBlur();
                }

                // Portrait margin = toolbar + vertical gap around the image + 190/1600 of its
                // height. For example, a 2000 px view and a 1600 px bitmap give toolbar + 200 +
                // 190. Landscape margin = horizontal gap + 1/20 of the width: a 1080 px view and a
                // 1000 px bitmap give 40 + 50 = 90.
                positionEditPhotoMark(getResources().getDimensionPixelSize(R.dimen.process_picture_toolbar_height)
                                + (cropImageView.getHeight() - originalBitmap.getHeight()) / 2 + originalBitmap.getHeight() * 190 / 1600,
                        (cropImageView.getWidth() - originalBitmap.getWidth()) / 2 + originalBitmap.getWidth() / 20);

                showCropIntroduction();
                // Listeners are bound only after a bitmap has loaded, so the buttons do nothing
                // before that.
                bindClickListeners();
            }
        });
    }

    private void bindClickListeners() {

        View.OnClickListener abortListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.startPageByResId(R.string.umeng1_picture_abort, ProcessPictureActivity.this);
                // Both branches end in `finish()`, since `exit()` only calls `finish()`.
                if (fromWhere == 11) {
                    finish();
                } else {
                    exit();
                }
            }
        };

        abortButton.setOnClickListener(abortListener);
        abortText.setOnClickListener(abortListener);

        uploadButton.setOnClickListener(new CropConfirmClickListener());

        RotateClickListener rotateListener = new RotateClickListener();
        rotateButton.setOnClickListener(rotateListener);
        rotateText.setOnClickListener(rotateListener);

        TouchScaleEffect.addTouchScaleEffect(abortButton);
        TouchScaleEffect.addTouchScaleEffect(uploadButton);
        TouchScaleEffect.addTouchScaleEffect(rotateButton);
    }

    // Compares the current crop coordinates with the ones recorded before.
    private boolean hasCropChanged() {
        float[] originalCoordinates = initialCoordinates;
        Log.d(TAG, "之前： " + originalCoordinates[0] + " " + originalCoordinates[1] + " " + originalCoordinates[2] + " " + originalCoordinates[3]);


        float[] finalCoordinates = cropImageView.getCoordinate();
        Log.d("coordinate", "提交： " + finalCoordinates[0] + " " + finalCoordinates[1] + " " + finalCoordinates[2] + " " + finalCoordinates[3]);

        boolean hasCropChanged = false;
        for (int i = 0; i < 4; i++) {
            // Each of the four values may differ by less than 0.001 and still count as unchanged.
            // For example, x 10.0 versus 10.0005 is unchanged, while 10.0 versus 10.002 is
            // changed.
            if (Math.abs(originalCoordinates[i] - finalCoordinates[i]) >= .001) {
                hasCropChanged = true;
                break;
            }
        }

        if (!hasCropChanged) {
            Analytics.startPageByResId(R.string.umeng1_sub_question_without_crop, this);
        }

        return hasCropChanged;
    }

    @Override
    public void onResume() {
        // Re-enables upload after returning from another screen, for example when
        // `AudioEditActivity` was left without an OK result.
        super.onResume();
        if (uploadButton != null) {
            uploadButton.setEnabled(true);
        }
    }

    private void exit() {
        finish();
    }

    private boolean isSearchMode() {
        // Search mode is every `fromWhere` except 1, 8, 11, 15 and 16, so 0, 13 and 14 are search
        // callers.
        return fromWhere != 8 && fromWhere != 1 && fromWhere != 11 && fromWhere != 15 && fromWhere != 16;
    }

    private void submitCroppedImage() {
        // Disabled first so repeated taps do nothing while this runs. The failure path turns it
        // back on.
        uploadButton.setEnabled(false);

        if (isSearchMode()) {
            if (isSubmitting) {
                return;
            } else {
                isSubmitting = true;
            }
        }
        // If cropping throws, croppedBitmap keeps its earlier value (null on the first try). When
        // it is null, nothing is written and the user can try again.
        try {
            croppedBitmap = cropImageView.getCroppedImage();
            // The crop is taken from the view as displayed, then rotated by `orientation` degrees
            // before saving.
            croppedBitmap = BitmapUtil.rotateBitmap(croppedBitmap, orientation);
        } catch (Throwable th) {
            Log.e(TAG, "creating croppedImage", th);
        }
        if (croppedBitmap == null) {
            ToastUtils2.showShort("编辑图片失败，重新尝试");
            isSubmitting = false;
            uploadButton.setEnabled(true);
            return;
        }

        String croppedPath = ObtezoUtils.createCropImagePath();
        BitmapUtil.cacheBitmapInMemory("file://" + croppedPath, croppedBitmap);

        if (isSearchMode()) {
            // The last argument is 80 in search mode and 100 otherwise.
            BitmapUtil.cacheBitmapToDisk(croppedBitmap, croppedPath, 80);
        } else {
            BitmapUtil.cacheBitmapToDisk(croppedBitmap, croppedPath, 100);
        }

        BitmapUtil.deleteScaledFile(imagePath);


        // These callers take the saved path back as their result and this screen closes.
        if (fromWhere == 8 || fromWhere == 11 || fromWhere == 16) {
            Log.d("Camera activity", "Return directly.");
            Intent intent = new Intent();
            intent.putExtra("COMPRESSED_PATH", croppedPath);
            setResult(RESULT_OK, intent);
            finish();
        } else if (fromWhere == FROM_AUDIO) {
            // The result of this screen comes back through `onActivityResult`.
            Intent intent = new Intent(this, AudioEditActivity.class);
            intent.putExtra("COMPRESSED_PATH", croppedPath);
            intent.putExtra("IS_AUDIO_SUPPORTED", isAudioSupported);
            startActivityForResult(intent, AUDIO_EDIT_REQUEST_CODE);
        } else {

            // Callers 13 and 14 also open `MainActivity` before the question is handled below.
            if (fromWhere == 13) {
                Analytics.startPageByName("question_from_shortcut", this);
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
                setResult(RESULT_OK);
            } else if (fromWhere == 14) {
                Analytics.startPageByName("question_from_guide", this);
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
                setResult(RESULT_OK);
            } else if (fromWhere == FROM_HOMEPAGE) {
                Analytics.startPageByName("question_from_homepage", this);
                setResult(RESULT_OK);
            }

            // Within this branch `fromWhere` is never 1, 8, 11 or 16, so the non-search case is
            // reached only for 15. `IS_GOTO_CORRECTION` is therefore always true there.
            if (isSearchMode()) {
                Question question = QuestionHelper.createQuestion(croppedPath);
                QuestionHelper.submitQuestion(question);
                openQuestionDetail(question);
            } else {
                Intent intent = new Intent();
                intent.setClass(context, SubmitQuestionActivity.class);
                intent.putExtra("IMAGE_PATH", croppedPath);
                intent.putExtra("IS_GOTO_CORRECTION", fromWhere == 15);
                context.startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Passes the crop's x and y, the cropped bitmap's size and the display rotation. The detail
     * screen gets the crop's position and size from these.
     */
    private void openQuestionDetail(Question question) {
        if (cropImageView != null && croppedBitmap != null) {
            float[] coordinates = cropImageView.getCoordinate();
            startActivity(new Intent(this, QuestionDetailActivity.class)
                    .putExtra("QUESTION", question)
                    .putExtra("FROM_WHERE", 17)
                    .putExtra("x", coordinates[0])
                    .putExtra("y", coordinates[1])
                    .putExtra("w", croppedBitmap.getWidth())
                    .putExtra("h", croppedBitmap.getHeight())
                    .putExtra("r", toDisplayRotation(orientation)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            // Called after `finish()` to turn off the transition animation for this switch.
            overridePendingTransition(0, 0);
        } else {
            ToastUtils2.showShort("编辑图片失败，重新尝试");
            finish();
        }
    }

    private int toDisplayRotation(int orientation) {
        // Maps 0→0, 90→270, 180→180, 270→90 and 360→0.
        return (360 - orientation) % 360;
    }

    private void showCropIntroduction() {
        // Caller 11 gets no hint. Caller 15 only gets different mark text, and the others see the
        // corner hint only while the stored flag is 1.
        if (fromWhere != 11) {
            if (fromWhere == 15) {
                editPhotoMarkText.setText("剪出要批改的范围~");
            } else if (getShowToastFlag() == 1) {
                Analytics.startPageByName("show_crop_introduction", this);
                cropImageView.startCornerHint();
                // Set to 0 after the first showing, so the corner hint appears once per stored
                // preference.
                setShowToastFlag(0);
                cropImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cropImageView.stopCornerHint();
                    }
                }, 3000);
            }
        }
    }


    public void setShowToastFlag(int flag) {
        AppPreferences.getInstance().putInt("SHOW_TOAST_PROCESS_FLAG", flag).applyChanges();
    }

    public int getShowToastFlag() {
        // Defaults to 1, so the corner hint shows until it has been shown once.
        return AppPreferences.getInstance().getInt("SHOW_TOAST_PROCESS_FLAG", 1);
    }

    private void setCropRotation(int degrees) {
        // Degrees outside 0..360 are ignored. The only caller passes 90.
        if (degrees >= 0 && degrees <= 360) {
            cropImageView.rotateImage(degrees);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any OK result, whatever its request code, is handed to this screen's caller with the
        // same intent.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    class RotateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Analytics.startPageByResId(R.string.umeng1_picture_rotation, ProcessPictureActivity.this);

            if (originalBitmap != null) {
                // Takes the coordinates from before the rotation as the new baseline for
                // `hasCropChanged`. The tap does nothing until a bitmap is loaded.
                initialCoordinates = cropImageView.getCoordinate();
                setCropRotation(90);
            }
        }
    }


    /**
     * Views of the overlay dialog shown before upload. They are bound in `bindViews`, and
     * `disableControls` and `enableControls` switch the overlay's visibility.
     */
    private LinearLayout preDialogLayout;
    private TextView preDialogTitle;
    private TextView preDialogDescription;
    private ImageView preDialogCorrectIcon;
    private ImageView preDialogErrorIcon;
    private TextView positiveButton;
    private TextView negativeButton;

    private void showPreDialog() {
        // When the image is blurry, the texts are left as the layout or an earlier call set them.
        if (isSharp) {
            preDialogTitle.setText("一次搜一题");
            preDialogDescription.setText("选择一道题，搜的更准哦");
            preDialogCorrectIcon.setImageResource(R.drawable.pre_upload_unique);
            preDialogErrorIcon.setImageResource(R.drawable.pre_upload_mutiple);
            negativeButton.setText("去剪裁");
        }

        // A zero-duration animator turns the overlay at once to the display rotation.
        ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(preDialogLayout, "rotation", 0, toDisplayRotation(orientation));
        imageViewObjectAnimator.setDuration(0);
        imageViewObjectAnimator.start();

        // Each call replaces both listeners. For a blurry image with an unchanged crop, the first
        // positive tap sets `isSharp` true and shows the dialog again in its sharp form, and the
        // second tap submits.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableControls();
                if (!isSharp) {
                    isSharp = true;
                    if (!isCropConfirmed) {
                        showPreDialog();
                        return;
                    }
                }
                submitCroppedImage();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableControls();
                // For a blurry image the negative button aborts like the abort button. For a sharp
                // one it only closes the overlay so the user can crop.
                if (!isSharp) {
                    //to finish the activity.
                    Analytics.startPageByResId(R.string.umeng1_picture_abort, ProcessPictureActivity.this);
                    if (fromWhere == 11) {
                        finish();
                    } else {
                        exit();
                    }
                }
            }
        });

        // Shows the overlay and blocks the buttons and crop handles until a dialog button or a key
        // press calls `enableControls`.
        disableControls();

    }

    private void disableControls() {
        preDialogLayout.setVisibility(View.VISIBLE);

        abortButton.setEnabled(false);
        uploadButton.setEnabled(false);
        rotateButton.setEnabled(false);

        cropImageView.setEnabledCropOverlayView(false);
    }

    private void enableControls() {
        preDialogLayout.setVisibility(View.GONE);

        abortButton.setEnabled(true);
        uploadButton.setEnabled(true);
        rotateButton.setEnabled(true);

        cropImageView.setEnabledCropOverlayView(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // While the overlay is visible, any key closes it and the event is consumed.
        if (preDialogLayout.getVisibility() == View.VISIBLE) {
            enableControls();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void detectBlur() {

        // A local copy, so the thread rates and later recycles the same bitmap even if the field
        // is reassigned.
        final Bitmap bitmap = originalBitmap;
        synchronized (blurLock) {
            isBlurRunning = true;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    Double focus = ImageSharpness.edgeEnergy(bitmap);
                    Log.d(TAG, "BlurDegree " + focus + " consume " + (System.currentTimeMillis() - startTime));
                    // A score above 400 counts as sharp. For example, 350 marks the image blurry
                    // and 420 marks it sharp.
                    isSharp = focus > 400.;
                } finally {
                    synchronized (blurLock) {
                        isBlurRunning = false;
                        // Recycles here only if `onDestroy` already ran, because `onDestroy`
                        // skipped recycling while this thread was running.
                        if (isDestroyed && bitmap != croppedBitmap) {
                            BitmapUtil.recycleBitmap(bitmap);
                        }
                    }
                }
            }
        })).start();
    }

    class CropConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isSearchMode()) {
                isCropConfirmed = hasCropChanged();
                // Search mode submits immediately only when the crop moved and the image is sharp.
                // Otherwise the dialog decides, and other modes submit with no checks.
                if (isCropConfirmed && isSharp) {
                    submitCroppedImage();
                } else {
                    showPreDialog();
                }
            } else {
                submitCroppedImage();
            }
        }
    }
}
