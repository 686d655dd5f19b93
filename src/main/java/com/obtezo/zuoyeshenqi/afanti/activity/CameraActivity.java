/*
 * Runs an in-app camera screen that shows a live preview, takes or picks a photo, and passes the
 * image to a follow-up screen chosen by the caller's FROM_WHERE extra. onCreate wraps the shutter,
 * overlay and torch views in an AutoFocusPhotoModule. The preview SurfaceHolder is attached either
 * directly in onResume or later through surfaceCreated, and the camera is released in onPause and
 * onDestroy. Camera bytes, an album URI or a system-camera file path all go into
 * handleCapturedImage, which starts the next activity for REQUEST_PROCESS and finishes once that
 * returns OK. When the guide is enabled, orientation readings rotate the controls and tip through
 * a handler, and a chained animation plays the guide until it dismisses itself.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.camera.CameraManager;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.UploadImageActivity;
import com.obtezo.zuoyeshenqi.afanti.view.CameraOverlay;
import com.obtezo.zuoyeshenqi.afanti.view.FlashTorchView;
import com.obtezo.zuoyeshenqi.afanti.view.RotateLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.Analytics;
import unnamed.AppStartupManager;
import unnamed.AutoFocusPhotoModule;
import unnamed.BitmapUtil;
import unnamed.CameraControls;
import unnamed.ImageGenerator;
import unnamed.PhotoModule;
import unnamed.FinishCameraEvent;
import unnamed.StorageUtils;
import unnamed.AppPreferences;
import unnamed.ToastUtils2;
import unnamed.TouchScaleEffect;
import unnamed.Subscribe;

public class CameraActivity extends BackActionBarActivity implements SurfaceHolder.Callback {
    private static final String TAG = "Camera activity";

    /**
     * Intent and saved-state key for the caller code; createProcessIntent also forwards the value
     * to the processing activity.
     */
    public static final String EXTRA_FROM_WHERE = "FROM_WHERE";
    /**
     * mFromWhere is compared to these codes by equality. Any value without its own branch in
     * handleCapturedImage, including FROM_DEFAULT, FROM_HOME and FROM_SHORTCUT, falls through to
     * the ProcessPictureActivity branch.
     */
    public static final int FROM_DEFAULT=0;
    public static final int FROM_PROCESS_PICTURE=1;
    public static final int FROM_MULTI_PART=2;
    public static final int FROM_USER_PHOTO=4;
    public static final int FROM_PICTURE_RESULT=8;
    public static final int FROM_WHITEBOARD = 11;
    public static final int FROM_SHORTCUT=13;
    public static final int FROM_HOME =14;
    public static final int FROM_OTHER=15;
    public static final int FROM_ADVANCED=16;
    public static final int FROM_UPLOAD_IMAGE=18;

    /**
     * Shared request code for every processing screen started from handleCapturedImage; an OK
     * result with it makes this activity pass the result up and finish.
     */
    public static final int REQUEST_PROCESS=196;
    /**
     * Request code for the external capture intent started by openSystemCamera.
     */
    private static final int REQUEST_SYSTEM_CAMERA = 19;



    /**
     * Reset to false in onResume whenever the guide is enabled.
     */
    public static boolean guideShown = false;
    private CameraControls mCameraParams;
    private PhotoModule mCameraController;

    private boolean mAudioSupported = true;
    /**
     * True once the preview holder has been handed to the controller; cleared when the surface is
     * destroyed or is found invalid in onResume.
     */
    private boolean mSurfaceCreatedFlag;
    /**
     * Set in onActivityResult just before a processing screen is launched, so onResume skips
     * rebuilding the preview and the next onPause clears it.
     */
    private boolean mReturningFromResult;
    /**
     * Static, so the count lives beyond one instance; startGuideAnimation resets it to 0.
     */
    private static int guideStep = 0; //number of finished guide animation cycles

    /**
     * From which activity where camera activity is called?
     */
    private int mFromWhere = FROM_DEFAULT;
    /**
     * Target file for a pick or a system capture; after an album pick it is replaced by the
     * returned content URI string. onSaveInstanceState keeps it across recreation.
     */
    private String mImagePath = null;
    private String mImageName = null;
    /**
     * Set by any press of the pick button, even when storage is missing; in the default branch of
     * handleCapturedImage it makes this activity also report RESULT_OK.
     */
    private boolean photoPick = false;

    /**
     * True for the process, user-photo, picture-result and upload callers; then the guide views,
     * the guide check box and the orientation listener are never set up.
     */
    private boolean mGuideDisabled = false;
    /**
     * Phase of the guide phone animation: 0 before the forward swing, 90 before the back swing.
     */
    private int mGuideRotation = 0;
    private AppStartupManager mStartupManager;


    private RotateLayout mRotateLayout;
    private CameraOverlay mCameraOverlay;
    private ViewStub mStubGuide;
    private RotateLayout flGuide;
    private SurfaceView mCameraView;
    private SurfaceHolder mCameraPreviewHolder;
    private ImageView cameraCapture;
    private ImageView cameraPick;
    private ImageView cameraClose;
    private ImageView guideStar;
    private ImageView guideTelephone;
    private ImageView guideMask;
    private ImageView guideMaskLandscape;
    private ImageView guideStarLandscape;

    private TextView mIntroTextView;
    private FlashTorchView mFlashTorchView;
    private CheckBox mGuideLineCheckBox;
    private CheckBox mFlashCheckBox;
    private OrientationListener orientationListener;
    private AlphaAnimation mStarFadeIn, mMaskFadeIn;
    private RotateAnimation mTelephoneRotateForward, mTelephoneRotateBack;
    private AlphaAnimation mTipFadeIn, mTipFadeOut;
    /**
     * Last orientation bucket applied to the controls: 0, 90 or 270, or -2 before any reading.
     * Callers map negative values to 0.
     */
    public int mCurrentOrientation=-2;
    /**
     * Duration in milliseconds of each control rotation.
     */
    private long mRotateDuration = 200;

    private static final int MSG_ROTATE=1;
    /**
     * Created with the activity, so orientation messages are handled on that thread. Each case
     * animates from the current bucket to the new one, fades the tip, records the bucket and
     * passes it to CameraManager. The controls turn with the opposite sign to the sensor: sensor
     * 90 rotates them to -90, sensor 270 to +90.
     */
    Handler mRotateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_ROTATE:
                    int newOrientation = (int) msg.obj;
                    // Going from -2 to 0 runs no animation, but the tip still fades and the bucket
                    // is recorded.
                    if (newOrientation == 0) {
                        if (mCurrentOrientation == 90) {
                            animateRotation(-90, 0);
                        } else if (mCurrentOrientation == 270) {
                            animateRotation(90, 0);
                        }
                        fadeTipForRotation(newOrientation);
                        mCurrentOrientation = newOrientation;
                    } else if (newOrientation == 90) {
                        if (mCurrentOrientation == -2 || mCurrentOrientation==0) {
                            animateRotation(0, -90);
                        } else if (mCurrentOrientation == 270) {
                            // From 270 to 90 the target is 270, not -90; animateRotation uses only
                            // the target, so the controls turn a further 180 degrees from +90 to
                            // 270, which displays the same as -90.
                            animateRotation(90, 270);
                        }
                        fadeTipForRotation(newOrientation);
                        mCurrentOrientation = newOrientation;
                    } else if (newOrientation == 270) {
                        if (mCurrentOrientation == -2 || mCurrentOrientation==0) {
                            animateRotation(0, 90);
                        } else if (mCurrentOrientation == 90) {
                            // Likewise, going from 90 to 270 drives the controls from -90 to -270,
                            // which displays as +90.
                            animateRotation(-90, -270);
                        }
                        fadeTipForRotation(newOrientation);
                        mCurrentOrientation = newOrientation;
                    }
                    // Runs for every accepted bucket, including -2 to 0; onResume instead passes 0
                    // while the bucket is still -2.
                    CameraManager.setDisplayRotation(mCurrentOrientation);
                    Log.d(TAG, "rotate angle "+msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_camera;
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
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate runs; a missing extra leaves FROM_DEFAULT.
        if ( getIntent().hasExtra(EXTRA_FROM_WHERE)){
            mFromWhere=getIntent().getIntExtra(EXTRA_FROM_WHERE, 0);
        }
        super.onCreate(savedInstanceState);
        hideActionBar();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if( mFromWhere==FROM_PROCESS_PICTURE|| mFromWhere==FROM_USER_PHOTO ||mFromWhere==FROM_PICTURE_RESULT||mFromWhere==FROM_UPLOAD_IMAGE ){
            mGuideDisabled = true;
        }
        // Launch from the home-screen shortcut starts the startup services and the alarm here and
        // records the hasShortCut preference.
        if( mFromWhere == FROM_SHORTCUT){
            // User starts with short cut
            mStartupManager = AppStartupManager.getInstance();
            AppPreferences.getInstance().getInt("USER_TYPE", 10);
            mStartupManager.startServices();
            mStartupManager.scheduleAlarm();

            AppPreferences.getInstance().putBoolean("hasShortCut", true).applyChanges();
        }

        // Defaults to true when the caller sends nothing; it is forwarded only in the
        // FROM_PROCESS_PICTURE branch.
        mAudioSupported = getIntent().getBooleanExtra("IS_AUDIO_SUPPORTED", true);
        mSurfaceCreatedFlag = false;

        cameraPick=(ImageView) findViewById(R.id.imbPhotoPick);
        cameraCapture =(ImageView) findViewById(R.id.imbCamera);
        mCameraOverlay = (CameraOverlay) findViewById(R.id.cameraOverlay);
        cameraClose=(ImageView) findViewById(R.id.imbClose);
        mFlashTorchView=(FlashTorchView) findViewById(R.id.flashTorchView);
        mFlashCheckBox=(CheckBox) mFlashTorchView.findViewById(R.id.cbFlash);

        mIntroTextView=(TextView) findViewById(R.id.tvIntroductionCamera);
        // Guide views are looked up only when the guide is enabled, so mRotateLayout, mStubGuide
        // and mGuideLineCheckBox stay null otherwise.
        if(!mGuideDisabled){
            mRotateLayout = (RotateLayout) findViewById(R.id.guide_rotate_layout);
            mStubGuide = (ViewStub) findViewById(R.id.vs_guide_camera);
            mGuideLineCheckBox=(CheckBox) findViewById(R.id.cbGuideLine);
        }else{
            mIntroTextView.setVisibility(View.INVISIBLE);
        }

        // Close always finishes; for shortcut and home launches it first brings MainActivity
        // forward with CLEAR_TOP, as the back key does.
        cameraClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mFromWhere==FROM_SHORTCUT|| mFromWhere ==FROM_HOME){
                    startActivity(new Intent(CameraActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                CameraActivity.this.finish();
            }
        });

        // Without a camera the method stops here and leaves mCameraController and
        // orientationListener null. onResume, onPause and releaseCamera check for those nulls, and
        // the surface callback is never registered.
        if (!CameraManager.hasCameraFeature()) {
            Log.w(TAG, "no camera found");
            ToastUtils2.showShort("摄像头不可用");
            return;
        }

        // Must run after the views are found, since the builder receives them; with the guide
        // disabled the guide check box passed in is null.
        mCameraParams = buildCameraParams();
        mCameraController =
                new AutoFocusPhotoModule(mCameraParams, this);

        mCameraController.setPictureListener(new PhotoModule.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, int orientation) {
                handleCapturedImage(null, data, orientation);
            }
        });
        // If the in-app camera cannot be opened, capture falls back to an external camera app.
        mCameraController.setErrorListener(new PhotoModule.CameraErrorListener() {
            @Override
            public void onCameraOpenFailed() {
                openSystemCamera();
            }
        });
        cameraPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoFromPick(v);
            }
        });

        // Whiteboard callers also skip the guide, but they still get the orientation listener and
        // the rotating tip.
        if (!mGuideDisabled && !(mFromWhere == FROM_WHITEBOARD)) {
            showIntroduction(true);
        } else {
            showIntroduction(false);
        }
        setControlsVisible(true);
        // The listener is only created here; onResume enables it and onPause disables it.
        if(!mGuideDisabled){
            orientationListener = new CameraActivity.OrientationListener(CameraActivity.this);
        }
        TouchScaleEffect.addTouchScaleEffect(cameraPick);
        TouchScaleEffect.addTouchScaleEffect(cameraCapture);
        TouchScaleEffect.addTouchScaleEffect(cameraClose);
    }



    /**
     * Collects the shutter, overlay, hint and torch views into the CameraControls that
     * AutoFocusPhotoModule is built with.
     */
    private CameraControls buildCameraParams(){
        CameraControls.Builder builder = new CameraControls.Builder();
        builder.setShutterView(cameraCapture);
        builder.setOverlay(mCameraOverlay);
        builder.setHintViews(mGuideLineCheckBox,mIntroTextView);
        builder.setTorchView(mFlashTorchView);
        return builder.build();
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
        // Passes the new surface size to the controller's focus setup on every size change.
        mCameraController.setFocusPoint(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Hands the holder over only while the camera is not yet open; the flag stops a second
        // call from attaching it again until surfaceDestroyed or onResume clears it.
        if (!mSurfaceCreatedFlag) {
            if (!mCameraController.isCameraOpened()) {
                mSurfaceCreatedFlag = true;
                mCameraController.setPreviewHolder(surfaceHolder);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // After calling this method, the surface will be destroyed and
        // must no longer be touched or used from a Camera
        Log.d(TAG, "surfaceDestroyed");
        // Forces the next onResume or surfaceCreated to attach the preview again.
        mSurfaceCreatedFlag=false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera(true);

    }

    /**
     * Removes this activity as a surface callback only when releaseController is true (every call
     * here passes true), then releases the controller if there is one. With no camera found, only
     * the callback removal can run.
     */
    private synchronized void releaseCamera(boolean releaseController ){
        if (releaseController && mCameraPreviewHolder != null) {
            mCameraPreviewHolder.removeCallback(this);
        }
        if (mCameraController != null) {
            mCameraController.release();
        }
    }


    /**
     * Back from a shortcut or home launch returns to MainActivity and finishes; other callers get
     * the default back handling. The menu key is consumed and does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if( mFromWhere==FROM_SHORTCUT|| mFromWhere ==FROM_HOME){
                startActivity( new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                this.finish();
                return true;
            }
        }else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the persisted guide flag to 0 so showIntroduction does nothing on later launches, hides
     * the guide stub and restores the controls. Needs the guide to be enabled, since mStubGuide is
     * set only then.
     */
    public void dismissGuide(View v) {
        setToastFlag(0);
        showIntroduction(false);
        setControlsVisible(true);
        Analytics.startPageByName("camera_intro_clicked_1", CameraActivity.this);
        mStubGuide.setVisibility(View.GONE);
        v.setEnabled(true);
    }

    /**
     * Acts only while the persisted flag is non-zero, so the guide keeps showing until dismissed
     * once. Showing inflates the stub, finds the inflated RotateLayout and starts the animation;
     * hiding affects only a guide already found and visible.
     */
    public void showIntroduction(boolean show) {
        if (getToastFlag() != 0) {
            if (show) {
                mStubGuide.setVisibility(View.VISIBLE);
                flGuide= (RotateLayout) findViewById(R.id.stub_id_layout_guide_camera);
                startGuideAnimation();
                Analytics.startPageByName("show_camera_introduction", CameraActivity.this);
            } else {
                if (flGuide != null && flGuide.getVisibility()==View.VISIBLE){
                    flGuide.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * With the guide enabled, showing reveals only the tip text and leaves the capture and pick
     * buttons as the layout has them.
     */
    public void setControlsVisible(boolean visible) {
        if (visible) {
            if(mGuideDisabled){
                cameraPick.setVisibility(View.VISIBLE);
                cameraCapture.setVisibility(View.VISIBLE);
            } else{
                mIntroTextView.setVisibility(View.VISIBLE);
            }
        } else {
            mIntroTextView.setVisibility(View.GONE);
            cameraCapture.setVisibility(View.GONE);
            cameraPick.setVisibility(View.GONE);
        }
    }


    /**
     * Persisted preference read by getToastFlag; 0 means the guide was dismissed.
     */
    public void setToastFlag(int value) {
        AppPreferences.getInstance().putInt("SHOW_TOAST_CAMERA_FLAG", value).applyChanges();
    }


    /**
     * Defaults to 1, so the guide shows until the flag is first written.
     */
    public int getToastFlag() {
        return AppPreferences.getInstance().getInt("SHOW_TOAST_CAMERA_FLAG", 1);
    }


    /**
     * A name (current milliseconds plus .jpg) and a path in app storage are kept only if the album
     * picker starts; otherwise both are cleared, which onActivityResult treats as a failed pick.
     */
    public void photoFromPick(View view) {

        String appPath = StorageUtils.getAppPath(this);
        photoPick = true;
        if (appPath == null) {
            ToastUtils2.showShort("存储不可用");
        } else {
            if(ImageGenerator.pickFromAlbum(this)){
                mImageName = System.currentTimeMillis() + ".jpg";
                mImagePath = appPath + File.separator + mImageName;
            }else {
                mImageName=null;
                mImagePath=null;
            }
        }
    }

    /**
     * Camera setup is skipped while returning from a pick or capture that has already launched the
     * next screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mReturningFromResult) {
            mCameraView = (SurfaceView) findViewById(R.id.surfaceViewCamera);
            mCameraPreviewHolder=mCameraView.getHolder();
            // API levels below 11 need the push-buffer surface type for a camera preview.
            if(Build.VERSION.SDK_INT <11){
                mCameraPreviewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            if (mCameraController != null) {
                // A holder whose surface is gone or invalid cannot be reused, so the flag is
                // cleared and the callback path is taken.
                if (mCameraPreviewHolder.getSurface() == null || !mCameraPreviewHolder.getSurface().isValid()) {
                    mSurfaceCreatedFlag = false;
                }
                // Either attach the preview now or register for surfaceCreated to do it.
                if (mSurfaceCreatedFlag && !mCameraController.isCameraOpened()) {
                    mCameraController.setPreviewHolder(mCameraPreviewHolder);
                } else {
                    mCameraPreviewHolder.addCallback(this);
                }
                if (!mGuideDisabled) {
                    orientationListener.enable();
                    guideShown = false;
                }
                // The -2 value from before any reading is sent as 0.
                CameraManager.setDisplayRotation(mCurrentOrientation<0?0: mCurrentOrientation);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // First pause after a result clears the flag and stops here if the camera is not open,
        // since there is nothing to release.
        if(mReturningFromResult) {
            mReturningFromResult = false;
            if(mCameraController==null||!mCameraController.isCameraOpened()){
                return;
            }
        }

        releaseCamera(true);
        // If the surface was never handed over, the callback added in onResume is removed from a
        // freshly fetched holder.
        if (!mSurfaceCreatedFlag){
            mCameraView = (SurfaceView) findViewById(R.id.surfaceViewCamera);
            mCameraPreviewHolder=mCameraView.getHolder();
            mCameraPreviewHolder.removeCallback(this);
        }
        if(orientationListener !=null){
            orientationListener.disable();
        }

    }

    /**
     * Saves the pending image name, path and caller code, so an album or system-camera result can
     * still be handled after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PROCESS_IMAGE_NAME", mImageName);
        outState.putString("PROCESS_IMAGE_PATH", mImagePath);
        outState.putInt(EXTRA_FROM_WHERE, mFromWhere);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageName = savedInstanceState.getString("PROCESS_IMAGE_NAME");
        mImagePath = savedInstanceState.getString("PROCESS_IMAGE_PATH");
        mFromWhere = savedInstanceState.getInt(EXTRA_FROM_WHERE);
    }

    /**
     * Routes results: an album pick or system capture goes on into handleCapturedImage, a
     * processing screen's OK is passed up to this activity's caller, and any other OK finishes. A
     * cancelled system capture also finishes; other cancels keep the camera open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageIntent) {
        super.onActivityResult(requestCode, resultCode, imageIntent);
        if (resultCode == RESULT_OK) {
            // A null Intent or Uri throws here and is only logged in
            // the catch.
            if (requestCode == ImageGenerator.REQUEST_CODE_ALBUM) {
                try {
                    // Both values are non-null only when photoFromPick started the picker; the
                    // stored file path is then replaced by the picked content URI string.
                    if (mImageName != null && mImagePath != null) {
                        mReturningFromResult = true;
                        mImagePath = imageIntent.getData().toString();
                        Analytics.startPageByName("album_pic", this);
                        // Uses the last orientation bucket, or 0 before any reading.
                        handleCapturedImage(mImagePath, null, mCurrentOrientation >= 0 ? mCurrentOrientation : 0);
                    } else {
                        ToastUtils2.showLong("获取失败");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onActivityResult, error: " + e.toString());
                }
            } else if ( requestCode == REQUEST_PROCESS ){
                setResult(RESULT_OK, imageIntent);
                releaseCamera(true);
                this.finish();
            }else if(requestCode == REQUEST_SYSTEM_CAMERA){
                // The capture app wrote to the mImagePath set in openSystemCamera; orientation is
                // passed as 0.
                mReturningFromResult=true;
                Analytics.startPageByName("sys_camera_pic",this);
                handleCapturedImage(mImagePath, null, 0);
            }else {
                releaseCamera(true);
                this.finish();
            }
        } else if (requestCode == REQUEST_SYSTEM_CAMERA) {
            finish();
        }
    }

    /**
     * Bytes travel through BitmapUtil's static holder, not the Intent, and the path goes in PATH.
     * Each caller passes one of them as null: bytes for an in-app shot, a path or URI for a pick
     * or system capture.
     */
    private Intent createProcessIntent(Class<?> targetActivity, String compressed, byte[] data){
        BitmapUtil.setImageBytes(data);
        Intent intent =new Intent(this, targetActivity);
        intent.putExtra("PATH", compressed);
        intent.putExtra(EXTRA_FROM_WHERE, mFromWhere);
        return intent;
    }

    /**
     * Picks the next screen by mFromWhere. Apart from the whiteboard direct return, each branch
     * starts a processing activity for REQUEST_PROCESS and this screen stays open until that
     * result arrives. If both inputs are null, as after a failed capture, only a toast is shown.
     */
    private void handleCapturedImage(String compressed, byte[] bytes, int dptOrientation) {

        if ((compressed == null) && (bytes == null)) {
            ToastUtils2.showLong("图片路径为空或者相机故障");
        }else{
            Log.d("BitmapTracer", "Come from where " + mFromWhere);
            if (mFromWhere == FROM_PROCESS_PICTURE) {
                Intent intent = createProcessIntent(ProcessPictureActivity.class, compressed, bytes);
                intent.putExtra("IS_AUDIO_SUPPORTED", mAudioSupported);
                startActivityForResult(intent, REQUEST_PROCESS);
            } else if (mFromWhere == FROM_MULTI_PART){
                Intent intent = createProcessIntent(ProcessPictrueMultiPartActivity.class, compressed, bytes);
                // Multi-part callers also get the orientation plus the ID and CAN arrays copied
                // from this activity's own launching intent.
                intent.putExtra("ORIENTATION", dptOrientation);
                Intent oldIntent = getIntent();
                intent.putExtra("ID", oldIntent.getIntArrayExtra("ID"));
                intent.putExtra("CAN", oldIntent.getBooleanArrayExtra("CAN"));
                startActivityForResult(intent, REQUEST_PROCESS);
            } else if (mFromWhere ==FROM_USER_PHOTO ){
                Intent intent = createProcessIntent(ProcessUserPhotoActivity.class, compressed, bytes);
                startActivityForResult(intent, REQUEST_PROCESS);
            }else if (mFromWhere ==FROM_PICTURE_RESULT) {
                Intent intent = createProcessIntent(ProcessPictureActivity.class, compressed, bytes);
                startActivityForResult(intent, REQUEST_PROCESS);
            } else if (mFromWhere == FROM_WHITEBOARD
                    &&AppPreferences.getInstance().getInt("whiteboard_is_show_crop_picture", 0) == 0){
                // 不跳转直接返回到原activity
                // 暂无后处理工作

                Intent returnIntent = new Intent();
                returnIntent.putExtra("COMPRESSED_PATH", compressed);
                // Same as Process picture: Pass image bytes through BitmapUtil
                BitmapUtil.setImageBytes(bytes);
                setResult(RESULT_OK, returnIntent);
                // The camera is released before finishing, as in the REQUEST_PROCESS result path.
                releaseCamera(true);
                this.finish();
            }else if ( mFromWhere == FROM_UPLOAD_IMAGE){
                Log.e("TAG", "orientation:" + dptOrientation);
                Intent intent = createProcessIntent(UploadImageActivity.class, compressed, bytes);
                intent.putExtra("ORIENTATION", dptOrientation);
                startActivityForResult(intent, REQUEST_PROCESS);
            }else {
                Intent intent = createProcessIntent(ProcessPictureActivity.class, compressed, bytes);
                intent.putExtra("ORIENTATION", dptOrientation);
                startActivityForResult(intent, REQUEST_PROCESS);
                // After a pick, this activity's own result is also set to OK, besides starting the
                // processing screen.
                if (photoPick){
                    setResult(RESULT_OK);
                }
            }
            // Zero animation ids drop the transition for the screen just started or for the
            // finish.
            this.overridePendingTransition(0, 0);
        }
    }

    // Returns true if the system camera was started
    private boolean openSystemCamera() {
        // On API 23 and later, a missing camera or storage permission triggers a request with code
        // 200 and returns false without launching anything.
        boolean cameraStarted=false;
        PackageManager packageManager;
        if( Build.VERSION.SDK_INT >=23) {
            int hasCameraPermission= checkSelfPermission(Manifest.permission.CAMERA);
            int hasWritePermission=checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(hasCameraPermission!= PackageManager.PERMISSION_GRANTED ||hasWritePermission!= PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        200);
                return cameraStarted;
            }
        }
        packageManager=this.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds plus _sc.jpg, placed in the app's
        // image directory.
        mImageName = System.currentTimeMillis() + "_sc.jpg";
        mImagePath = StorageUtils.getImageDirectory(LeshangxueApplication.getGlobalContext()) + File.separator + mImageName;
        // A path under this app's private /data/data/<package>/ directory is swapped for the
        // public DCIM directory, because another app's capture activity cannot write into this
        // app's private storage.
        if (mImagePath.startsWith(String.format("/data/data/%s/", getPackageName()))){//若获得的路径是系统默认路径
            mImagePath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+ File.separator + mImageName;//获得公共存储路径
        }
        if( mImagePath==null){
            ToastUtils2.showShort("文件路径获取失败,请检查SD卡");
        }else {
            // EXTRA_OUTPUT asks the capture app to write the full image to this file, which
            // onActivityResult then reads through mImagePath.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mImagePath)));

            // Launches only when at least one activity resolves the capture intent; starting an
            // intent that nothing handles would throw ActivityNotFoundException.
            List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, 0);
            if (resInfoList != null && resInfoList.size() > 0) {
                startActivityForResult(intent, REQUEST_SYSTEM_CAMERA);
                cameraStarted=true;
            } else {
                ToastUtils2.showShort("开启相机失败，请检查权限");
            }
        }
        return cameraStarted;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Finishes this screen whenever a FinishCameraEvent is delivered to this subscriber.
     */
    @Subscribe
    public void onEvent( FinishCameraEvent event){
        finish();
    }

    /**
     * Maps raw sensor degrees to the buckets 0, 90 and 270 and posts a message only when the
     * reading's bucket differs from the current one. Readings in the gaps 40 to 50, 130 to 230 and
     * 310 to 320, and -1 for a flat device, send nothing, so the last bucket holds. For example
     * 100 sends 90, 45 sends nothing and 330 sends 0.
     */
    public class OrientationListener extends OrientationEventListener {
        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if ((orientation >= 0 && orientation < 40) || (orientation > 320)) {
                if(mCurrentOrientation!=0){
                    sendRotateMessage(0);
                }
            }
            if (orientation > 50 && orientation < 130) {
                if(mCurrentOrientation!=90){
                    sendRotateMessage(90);
                }
            }
            if (orientation > 230 && orientation < 310) {
                if(mCurrentOrientation!=270){
                    sendRotateMessage(270);
                }
            }
        }
    }

    /**
     * Chains a looping guide: star and mask fade in, the phone swings to -90, the landscape star
     * and mask fade in, then the phone swings back and guideStep rises. When a back swing starts
     * with guideStep at 2 it is cancelled and the guide is dismissed, so the phone swings forward
     * twice and completes one back swing. Does nothing if the stub has not been inflated.
     */
    public void startGuideAnimation(){
        if(flGuide!=null){
            guideStar= (ImageView) flGuide.findViewById(R.id.ivStar);
            guideTelephone= (ImageView) flGuide.findViewById(R.id.ivTelephone);
            guideMask= (ImageView) flGuide.findViewById(R.id.ivMask);
            guideMaskLandscape = (ImageView) flGuide.findViewById(R.id.ivMaskLand);
            guideStarLandscape = (ImageView) flGuide.findViewById(R.id.ivStarLand);
            // Counts back swings started; reset for each run of the guide.
            guideStep=0;
            mMaskFadeIn= new AlphaAnimation(0.1f, 0.8f);
            mMaskFadeIn.setDuration(100);

            mTelephoneRotateForward = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mTelephoneRotateForward.setDuration(700);
            mTelephoneRotateForward.setFillAfter(true);
            // mStarFadeIn is assigned further down; these listeners read the field only when they
            // fire, after this method has returned.
            mTelephoneRotateForward.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    guideMaskLandscape.startAnimation(mMaskFadeIn);
                    guideStarLandscape.startAnimation(mStarFadeIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mTelephoneRotateBack = new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mTelephoneRotateBack.setDuration(700);
            mTelephoneRotateBack.setFillAfter(true);
            mTelephoneRotateBack.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // guideStep was incremented just before this swing was started, so the second
                    // back swing is the one cut off.
                    if(guideStep==2){
                        animation.cancel();
                        dismissGuide(flGuide);
                        setToastFlag(0);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    guideStar.startAnimation(mStarFadeIn);
                    guideMask.startAnimation(mMaskFadeIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mStarFadeIn = new AlphaAnimation(0.1f, 1.0f);
            mStarFadeIn.setDuration(300);
            mStarFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Both the portrait and landscape star share this animation; mGuideRotation
                    // decides which swing starts next.
                    if (mGuideRotation == 0) {
                        guideTelephone.startAnimation(mTelephoneRotateForward);
                        mGuideRotation = 90;
                    } else if(mGuideRotation == 90){
                        guideTelephone.startAnimation(mTelephoneRotateBack);
                        guideStep++;
                        mGuideRotation = 0;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            guideStar.startAnimation(mStarFadeIn);
            guideMask.startAnimation(mMaskFadeIn);
        }
    }


    /**
     * Posts through mRotateHandler so the rotation work runs on the thread that created the
     * activity.
     */
    private void sendRotateMessage(int toRotate){
        Message message = new Message();
        message.obj=toRotate;
        message.what=MSG_ROTATE;
        mRotateHandler.sendMessage(message);
    }

    /**
     * Animates the pick, capture, close and flash controls from their current rotation to the
     * target over mRotateDuration; from is only logged. Also collapses the torch view and sets the
     * guide layout to 360 minus the target, e.g. a target of -90 gives 450.
     */
    private void animateRotation(float from, float to) {
        Iterator iterator;
        List<View> views = new ArrayList<>();
        views.add(cameraPick);
        views.add(cameraCapture);
        views.add(cameraClose);
        views.add(mFlashCheckBox);

        iterator = views.iterator();
        while (iterator.hasNext()) {
            View view = (View) iterator.next();
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "rotation", to);
            objectAnimator.setDuration(mRotateDuration);
            objectAnimator.start();
        }
        mFlashTorchView.collapse();
        if (flGuide != null) {
            Log.d(TAG, "Rotate fl guide");
            flGuide.setAngle(360 - (int) to);
        }
        Log.d(TAG, "Rotate. from degrees "+from+" to degrees "+to);
    }

    /**
     * Fades the tip out over 200 ms, turns its RotateLayout to the target angle while it is
     * hidden, then fades it back in over 300 ms. mRotateLayout is set only when the guide is
     * enabled, which is also the only case that creates the orientation listener that leads here.
     */
    private void fadeTipForRotation(final int targetAngle) {
        mTipFadeIn = new AlphaAnimation(0.0f, 1.0f);
        mTipFadeIn.setDuration(300);
        mTipFadeIn.setFillAfter(true);
        mTipFadeIn.setInterpolator(new LinearInterpolator());
        mTipFadeOut = new AlphaAnimation(1.0f, 0.0f);
        mTipFadeOut.setDuration(200);
        mTipFadeOut.setFillAfter(true);
        mTipFadeOut.setInterpolator(new LinearInterpolator());
        mTipFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRotateLayout.setAngle(targetAngle);
                mIntroTextView.startAnimation(mTipFadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mIntroTextView.startAnimation(mTipFadeOut);
    }

}
