/*
 * Drives the device camera through the legacy android.hardware.Camera API for a capture screen:
 * opening, preview setup, focus, flash, framing rects, picture capture and a dark-scene check.
 * openCameraAsync opens the camera on a worker thread and posts to a Handler on the creating
 * thread. That handler configures picture and preview sizes, exposure and focus, starts preview
 * and schedules a repeating one-frame brightness sample. cameraStatus, focusStatus, previewing and
 * centerFocus are shared between camera callbacks, the handler and public calls; together they
 * decide whether takePicture captures at once or after autofocus, and whether focus requests or
 * sensor changes act. Results go out through CameraListener and LowLightListener. DisplayInfo and
 * setSurfaceHolder supply the screen geometry that focus areas and framing rects divide by, so
 * they should be set before those are used.
 */
package com.obtezo.zuoyeshenqi.afanti.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.CameraConfigManager;
import unnamed.EventTracker;
import unnamed.Logger;
import unnamed.PreferenceStore;

/**
 * 这个类负责对 客户端的摄像镜头进行管理,里面包含很多关于镜头的功能.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";

    /**
     * What codes for the three messages the handler processes; they serve only as keys for
     * sending, removing and switching, so any distinct values work.
     */
    private static final int MSG_OPEN_CAMERA = 743;
    private static final int MSG_TAKE_PICTURE = 8902;
    private static final int MSG_RESET_FOCUS = 20062;
    /**
     * Default framing-rect height in pixels for getFramingRect, lowered to the width when the
     * width is smaller, and also used to center the frame vertically on FRAME_TOP_OFFSET.
     */
    private static final int MIN_FRAME_HEIGHT = 130;
    /**
     * Interval between dark-scene checks; frameCheckRunnable reposts itself with this delay, so
     * roughly one preview frame is inspected per 100 ms.
     */
    private static final int PREVIEW_CHECK_DELAY_MS = 100;
    private Context context;
    /**
     * Splits the comma-separated preview-size parameter string that parsePreviewSize reads.
     */
    private static final Pattern SIZE_SEPARATOR = Pattern.compile(",");
    private CameraConfigManager cameraHelper;
    /**
     * Set once by startCamera so cameraHelper reads the camera parameters only on the first open.
     */
    private boolean cameraConfigured;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Holder captured by openCameraAsync and used later by startPreviewAndNotify on the handler
     * thread; surfaceHolder is the separate one set by setSurfaceHolder and used by startPreview.
     */
    private SurfaceHolder previewHolder;

    /**
     * framingRect is in screen pixels; framingRectInPreview is the same rect scaled into
     * preview-frame pixels and cached until setFramingRect replaces it.
     */
    private Rect framingRect;
    private Rect framingRectInPreview;
    /**
     * previewSize is set by updatePreviewSize; surfaceSize is set by setSurfaceHolder or, in
     * buildFocusRect, from displayInfo's screen size.
     */
    private Point previewSize;
    private Point surfaceSize;

    /**
     * True while frames are flowing; it gates focus requests, stopPreview and onSensorChanged, and
     * is set false before a picture is taken because capture halts the preview.
     */
    private boolean previewing;

    /**
     * Vertical center of the default framing rect, converted from 152 dp to pixels.
     */
    private static final int FRAME_TOP_OFFSET = ObtezoUtils.dpToPx(152);
    /**
     * How long takePicture waits for autofocus before a queued MSG_TAKE_PICTURE forces the
     * capture.
     */
    private static final long TAKE_PICTURE_TIMEOUT_MS = 1500;

    /**
     * 为了对摄像头进行异步打开,使用了多线程。这里用枚举来控制打开状态。
     */
    enum CameraStatus {
        RELEASED, // camera is not opened
        OPENNING, // camera is opening
        IDLE, // camera is opened, but not capturing
        FOCUSING, // camera is focusing
        CAPTURING // takePicture is called
    }

    /**
     * 维护一个当前镜头状态。
     * 包含状态有: 打开状态,聚焦状态,开始捕获图片
     */
    private CameraStatus cameraStatus;

    // Callback passed to autoFocus in focusAt; never assigned
    private Camera.AutoFocusCallback autoFocusCallback;

    /**
     * Completion callback for startAutoFocus: returns the state to IDLE and reports SUCCESS or
     * FAILED, which takePicture later reads to skip refocusing on a tapped point.
     */
    private Camera.AutoFocusCallback autoFocusListener = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Logger.logWarning(TAG, "autoFocus success "+success);
            cameraStatus = CameraStatus.IDLE;
            notifyFocusStatus(success?FocusStatus.SUCCESS:FocusStatus.FAILED);

        }
    };
    private static final int FOCUS_TIMEOUT_MS = 3000;
    /**
     * True when focus targets the center rather than a tapped point; takePicture refocuses before
     * capture unless this is false and the last focus succeeded.
     */
    private boolean centerFocus = true;
    /**
     * Focus rect of the last tapped point, in the -1000..1000 camera area space; non-null tells
     * onSensorChanged and resetFocusArea that there is a tapped area to clear.
     */
    private Rect focusArea;
    private boolean focusRequested = false;

    /**
     * Processes open results, capture timeouts and focus resets on the thread that created this
     * manager, since the no-argument Handler binds to that thread's Looper; openCameraSync runs
     * elsewhere and only posts here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted after each open attempt, success or failure; getParameters probes whether
                // the device really answers before preview starts, and any failure reaches the
                // listener as onCameraClosed through resetToReleased.
                case MSG_OPEN_CAMERA:
                    if (isCameraUsable()) {
                        EventTracker.startPageByName("open_camera_successfully",null);
                        if(!startPreviewAndNotify()){
                            resetToReleased();
                        }
                    }else{
                        Logger.logDebug(TAG, "camera is null");
                        EventTracker.startPageByName("open_camera_failed",null);
                        resetToReleased();
                    }
                    break;
                // Fires after the takePicture timeout; capturePicture ignores it if a capture is
                // already in progress.
                case MSG_TAKE_PICTURE:
                    capturePicture();
                    break;
                case MSG_RESET_FOCUS:
                    resetFocusArea();
                    break;
            }
        }

    };
    /**
     * 拍照逻辑开始时回调对应接口通知。
     */

    private void onCaptureStarted() {
        if(listener != null){
            listener.onCaptureStart();
        }
    }

    /**
     * Marks the camera as released so openCameraAsync may try again, and tells the listener; the
     * Camera object itself is not released here.
     */
    private void resetToReleased(){
        cameraStatus = CameraStatus.RELEASED;
        if(listener != null){
            listener.onCameraClosed();
        }
    }

    /**
     * Asks PackageManager for the back-facing camera feature through the application-wide context,
     * so it can be called without an instance.
     */
    public static boolean hasCameraFeature() {
        return LeshangxueApplication.getGlobalContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Starts in RELEASED so the first openCameraAsync call proceeds.
     */
    public CameraManager(Context context) {
        this.context = context;
        cameraStatus = CameraStatus.RELEASED;
        cameraHelper = new CameraConfigManager(context);
    }

    /**
     * 开启镜头。
     * 不要在主线程中使用
     */
    @Deprecated
    public synchronized void startCamera(SurfaceHolder holder) throws IOException{
        // Reuses an already-open camera, otherwise opens one synchronously and throws IOException
        // if open returns null; Camera.open can block, hence the warning about the main thread.
        Camera cam = camera;
        if (cam == null) {
            cam = Camera.open();
            if (cam == null) {
                throw new IOException();
            }
            camera = cam;
        }
        cam.setPreviewDisplay(holder);

        if (!cameraConfigured) {
            cameraConfigured = true;
            cameraHelper.initFromCameraParameters(cam);
        }
    }

    /**
     * Runs on the worker thread started by openCameraAsync and is synchronized with the other
     * camera methods so camera is not replaced mid-call. A Throwable from open is logged and
     * leaves camera null; inside the null check the finally block posts MSG_OPEN_CAMERA whether
     * open succeeded or threw, and the handler decides which by probing camera.
     */
    private synchronized void openCameraSync() {
        if (camera == null) {
            try {
                camera = Camera.open();
                Logger.logDebug(TAG, "camera service is available");
            } catch (Throwable e) {
                Logger.logVerbose(TAG, "camera service is not available");
            } finally {
                Logger.logDebug(TAG, "CAMERA_OPEN msg");
                Logger.logDebug(TAG, "camera " + camera);
                handler.sendEmptyMessage(MSG_OPEN_CAMERA);
            }
        }
    }

    /**
     * Records the holder for the later preview and starts a worker thread only from RELEASED;
     * switching to OPENNING first means repeated calls while opening do nothing.
     */
    public void openCameraAsync(SurfaceHolder holder) {
        this.previewHolder = holder;

        if (cameraStatus == CameraStatus.RELEASED) {
            cameraStatus = CameraStatus.OPENNING;
            new Thread(){
                @Override
                public void run() {
                    openCameraSync();
                }
            }.start();

        }
    }

    /**
     * Both conditions are needed: closeCamera nulls camera without changing the status, and
     * resetToReleased changes the status without nulling camera.
     */
    public boolean isOpen() {
        return camera != null && cameraStatus != CameraStatus.RELEASED;
    }

    /**
     * getParameters serves as a liveness probe: an opened but unusable camera throws here, and
     * both that case and a null camera return false.
     */
    private boolean isCameraUsable(){
        try {
            if (camera != null) {
                camera.getParameters();
                return true;
            }
        } catch (Exception e) {
            Logger.logVerbose(TAG, "getParameters error " + e);
        }
        return false;
    }

    public CameraStatus getCameraStatus() {
        return cameraStatus;
    }

    @Deprecated
    public synchronized boolean isCameraOpen() {
        return camera != null;
    }

    /**
     * 关闭镜头
     */
    public synchronized void closeCamera() {
        // Stops the periodic dark-frame check first so it does not touch a released camera. Unlike
        // release, cameraStatus keeps its value and queued messages stay.
        if (frameCheckRunnable != null) {
            handler.removeCallbacks(frameCheckRunnable);
        }
        if (camera != null) {
            if (previewing) {
                stopPreview();
                previewing = false;
            }
            camera.release();
            camera = null;
        }
    }


    /**
     * Restarts frames only if stopped, keeping previewing in step with the hardware.
     */
    private synchronized void resumePreview() {
        if ((camera != null) && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * 停止预览
     */
    public synchronized void stopPreview() {
        // Clears the per-frame callback before stopping so no further frame is delivered to it.
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Limits x to [min, max]; with -1000 and 1000 it keeps focus rects inside the camera area
     * space.
     */
    private int clamp(int x, int min, int max) {
        return Math.min(Math.max(x, min), max);
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * Converts a screen point to a square in the camera's area space, where -1000..1000 spans the
     * preview on each axis; the side is 300 units times factor. Example: surface 1080x1920 and
     * point (540, 960) give center (0, 0), and factor 1 gives (-150, -150, 150, 150). Right and
     * bottom come from the clamped left and top, so x=0 gives -1000..-700 while a point at the
     * right edge gives 850..1000. Returns null when neither surface nor screen size is known.
     */
    private Rect buildFocusRect(float x, float y, float factor){
        final int roundedFactor = Float.valueOf(300*factor).intValue();
        if (surfaceSize == null && displayInfo != null) {
            surfaceSize = displayInfo.getScreenSize();
        }
        if(surfaceSize == null){
            return null;
        }else{
            // Scales to 0..2000 then shifts, so 0 maps to -1000 and the full width maps to 1000.
            int centerX = (int) ((x / surfaceSize.x) * 2000f - 1000f);
            int centerY = (int) ((y / surfaceSize.y) * 2000f - 1000f);

            int left = clamp(centerX - roundedFactor / 2, -1000, 1000);
            int right = clamp(left + roundedFactor, -1000, 1000);
            int top = clamp(centerY - roundedFactor / 2, -1000, 1000);
            int bottom = clamp(top + roundedFactor, -1000, 1000);

           return new Rect(left, top, right, bottom);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void focusAt(float x, float y) {
        // Maps the touched preview point to focus and metering areas, then starts auto focus
        if (camera != null && previewing) {
            // The focus square is 300 units wide; metering uses 1.5 times that, 450 units, so
            // exposure samples a wider patch around the touch.
            Rect focusRect = buildFocusRect(x, y, 1);
            Rect meteringRect = buildFocusRect(x, y, 1.5f);

            Camera.Parameters params = camera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            // Areas are set only on Jelly Bean and later, and only when the device reports room
            // for at least one; weight 1000 is the top of the allowed 1..1000 range.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (params.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> areas = new ArrayList<Camera.Area>();
                    areas.add(new Camera.Area(focusRect, 1000));
                    params.setFocusAreas(areas);
                }

                if (params.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> areas = new ArrayList<Camera.Area>();
                    areas.add(new Camera.Area(meteringRect, 1000));
                    params.setMeteringAreas(areas);
                }
            }

            camera.setParameters(params);
            camera.autoFocus(autoFocusCallback);

        }
    }

    /**
     * 固定翻转角度
     */
    protected void setDisplayOrientation(Camera camera, int mDisplayOrientation) {
        // Looks up setDisplayOrientation(int) by reflection and logs rather than rethrows any
        // failure, so a missing method or a rejected angle leaves the orientation unchanged.
        Method downPolymorphic;
        try {
            downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[]{int.class});
            if (downPolymorphic != null)
                downPolymorphic.invoke(camera, new Object[]{mDisplayOrientation});
        } catch (Exception e) {
            Logger.logVerbose(TAG, "setDisplayOrientation, error: " + e);

        }
    }

    /**
     * 当前展示的标志,这里应该是一个标志位
     */
    public static int rotation=0;
    /**
     *  当前需要旋转的镜头应该是哪张
     */
    public static int pictureRotation = 0;

    /**
     * JPEG callback for doTakePicture: updates preview bookkeeping and hands the picture bytes and
     * the static rotation value to the listener.
     */
    class PictureTakenCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            CameraManager.this.stopPreview();
            if(listener != null){
                listener.onPictureTaken2(bytes, rotation);
            }
        }
    }

    /**
     * 这个方法比较特别,需要给相机设置一个合适的 size,不然 拍照 与 预览 的时候镜头会比较挫.
     */
    private static Point parsePreviewSize(CharSequence previewSize) {
        // Picks the largest size, measured as width plus height, whose sides are both at most
        // 2000; malformed entries are logged and skipped. Example: "640x480, 1920x1080, 2592x1944"
        // gives sums 1120 and 3000, skips the third for exceeding 2000, and returns 1920x1080.
        // Returns null if no entry qualifies.
        int maxSum = 0;
        int tempWidth = 0;
        int tempHeight = 0;
        for (String size : SIZE_SEPARATOR.split(previewSize)) {
            String trimmedSize = size.trim();
            int x = trimmedSize.indexOf('x');
            if (x < 0) {
                Logger.logInfo(TAG, "Bad preview-size: " + trimmedSize);
                continue;
            }
            try {
                int width = Integer.parseInt(trimmedSize.substring(0, x));
                int height = Integer.parseInt(trimmedSize.substring(x + 1));
                int sum = width + height;
                boolean outLimit = (width > 2000) || (height > 2000);
                if ((sum > maxSum) && !outLimit) {
                    tempWidth = width;
                    tempHeight = height;
                    maxSum = sum;
                }
            } catch (NumberFormatException nfe) {
                Logger.logInfo(TAG, "Bad preview-size: " + trimmedSize);
            }
        }
        if (tempWidth > 0 && tempHeight > 0) {
            return new Point(tempWidth, tempHeight);
        }
        return null;
    }

    /**
     * 获取设备默认显示的相机 size
     */
    private static Point findBestPreviewSize(Camera.Parameters parameters, Point defaultSize) {
        // Reads the raw parameter string, trying the plural key before the singular one.
        String previewSizeValueString = parameters.get("preview-size-values");
        if (previewSizeValueString == null) {
            previewSizeValueString = parameters.get("preview-size-value");
        }
        Point result = null;

        if (previewSizeValueString != null) {
            result = parsePreviewSize(previewSizeValueString);
            if (result != null) {
                Logger.logWarning("camera", String.valueOf(result.x) + ", " + String.valueOf(result.y));
            }
        }
        // The fallback rounds each surface dimension down to a multiple of 8, so 1081x1921 becomes
        // 1080x1920.
        if (result == null) {
            result = new Point((defaultSize.x >> 3) << 3, (defaultSize.y >> 3) << 3);
        }

        return result;
    }

    public void updatePreviewSize(Camera camera) {
        previewSize = findBestPreviewSize(camera.getParameters(), surfaceSize);
    }

    /*
     * 一般是在surface初始化后再调用
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
        // Width and height are the frame's edge differences plus one, so a frame (0, 0, 1080,
        // 1920) yields 1081x1921. surfaceSize feeds buildFocusRect, the framing-rect math and the
        // fallback preview size.
        this.surfaceHolder = holder;
        Rect surfaceFrame = holder.getSurfaceFrame();
        surfaceSize = new Point(surfaceFrame.right - surfaceFrame.left + 1, surfaceFrame.bottom - surfaceFrame.top + 1);
    }

    /**
     * Returns silently if the camera is not open. The preview size is computed and applied after
     * applyParameters picks the focus mode and before startPreview, since the preview size cannot
     * be changed while frames are running.
     */
    public synchronized void startPreview(Camera.PreviewCallback previewCallback) throws IOException {
        if(camera == null){
            Logger.logInfo(TAG, "startPreview, camera has not been initialized");
            return;
        }
        camera.setPreviewCallback(previewCallback);
        camera.setPreviewDisplay(surfaceHolder);

        surfaceHolder.getSurfaceFrame();
        updatePreviewSize(camera);
        applyParameters();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewSize.x, previewSize.y);
        camera.setParameters(parameters);

        // Rotates the displayed preview by 90 degrees through the reflective helper.
        setDisplayOrientation(camera, 90);
        camera.startPreview();
        previewing = true;
    }

    /**
     * Returns early when the torch is already in the requested state, otherwise switches it
     * through cameraHelper.
     */
    public synchronized void setFlashOn(boolean flashOn) {
        if(flashOn == cameraHelper.getTorchState(camera)){
            return;
        }
        if (camera != null) {
            cameraHelper.setTorch(camera, flashOn);
        }
    }

    /**
     * 参数配置
     */
    public void applyParameters() {
        if(camera == null){
            Logger.logInfo(TAG, "setParams, camera has not been initialized");
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
            }
        }
        // Focus modes are examined only on Jelly Bean and later; elsewhere the parameters are
        // written back as read.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();

            for(String focusMode : supportedFocusModes) {
                // Records continuous-focus support through CameraConfigManager and selects that mode when
                // listed.
                if(focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    CameraConfigManager.setContinuousSupported(true, context);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }
        }
        camera.setParameters(parameters);
    }

    public Point getSurfaceSize() {
        return surfaceSize;
    }

    public Point getPreviewSize() {
        return previewSize;
    }

    /**
     * Stores a screen-space rect and derives its preview-space copy with the axes swapped: left
     * and right scale by previewSize.y/surfaceSize.x, top and bottom by
     * previewSize.x/surfaceSize.y. Multiplying before dividing keeps integer precision; with
     * preview 1920x1080 and surface 1080x1920, a left of 180 stays 180.
     */
    public void setFramingRect(Rect rect) {
        framingRect = rect;

        Rect topRect = new Rect(framingRect);
        topRect.left = topRect.left * previewSize.y / surfaceSize.x;
        topRect.right = topRect.right * previewSize.y / surfaceSize.x;
        topRect.top = topRect.top * previewSize.x / surfaceSize.y;
        topRect.bottom = topRect.bottom * previewSize.x / surfaceSize.y;
        framingRectInPreview = topRect;
    }

    /**
     * 根据屏幕设置对应的识别框的大小
     */
    public Rect getFramingRect() {
        // Builds and caches a default rect on the first call once a camera exists, and returns
        // null before that. Example: surface width 1080 gives width 720, height 130, left offset
        // 180 and a top of FRAME_TOP_OFFSET minus 65. Width never drops below 100 and height never
        // exceeds width.
        if(framingRect == null){
            if (camera != null) {
                int width = surfaceSize.x * 2 / 3;
                if (width < 100) {
                    width = 100;
                }
                int height = MIN_FRAME_HEIGHT;
                if (height > width) {
                    height = width;
                }

                int leftOffset = (surfaceSize.x - width) / 2;
                int topOffset = FRAME_TOP_OFFSET - MIN_FRAME_HEIGHT / 2;
                // Happens only when the 152 dp offset is under 65 px; the frame then starts at the
                // top and covers half the surface height.
                if (topOffset < 0) {
                    topOffset = 0;
                    height = surfaceSize.y / 2;
                }
                framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
                Logger.logDebug(TAG, "Calculated framing rect: " + framingRect);
            } else {
                return null;
            }
        }
        return framingRect;
    }

    public boolean isFlashOn() {
        return camera==null?false:cameraHelper.getTorchState(camera);
    }

    public boolean supportsContinuousFocus() {
        return camera==null?false:cameraHelper.checkContinuousSupported(camera);
    }

    public boolean supportsFlash() {
        return camera==null?false:cameraHelper.checkTorchSupported(camera);
    }

    public boolean supportsAutoFocus() {
        return camera==null?false:cameraHelper.isAutoFocusModeSupported(camera);
    }


    /**
     * Lazily scales the framing rect into preview coordinates the same way setFramingRect does,
     * and keeps the result until setFramingRect overwrites it.
     */
    public Rect getPreviewFramingRect() {
        if(framingRectInPreview == null) {
            Rect topRect = new Rect(getFramingRect());
            topRect.left = topRect.left * previewSize.y / surfaceSize.x;
            topRect.right = topRect.right * previewSize.y / surfaceSize.x;
            topRect.top = topRect.top * previewSize.x / surfaceSize.y;
            topRect.bottom = topRect.bottom * previewSize.x / surfaceSize.y;
            framingRectInPreview = topRect;
        }
        return framingRectInPreview;
    }


    /**
     * Three paths: without autofocus support the capture is immediate; after a successful focus on
     * a tapped point it is also immediate; otherwise autofocus runs first and its callback
     * captures. If autoFocus throws, the capture happens at once.
     */
    public void takePicture(){
        if(!isOpen()){
            Logger.logVerbose(TAG, "takePicture() triggered but camera is not open");
            return;
        }
        if(!cameraHelper.isAutoFocusModeSupported(camera)){
            /*
                        如果不支持自动对焦，就不使用对焦回调
                         */
            camera.setPreviewCallback(null);
            capturePicture();
        }else if(!centerFocus && focusStatus == FocusStatus.SUCCESS){
            capturePicture();
        }else{
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        capturePicture();
                    }
                });
            }catch (Throwable e){
                // 不能对焦时，直接拍照
                capturePicture();
            }

            // capture anyway if focusing does not finish in time
            handler.sendEmptyMessageDelayed(MSG_TAKE_PICTURE, TAKE_PICTURE_TIMEOUT_MS);
        }
    }

    /**
     * Every capture route ends here. The CAPTURING state lets the autofocus callback and the
     * timeout message race: whichever arrives second returns. Messages already queued are removed
     * so a pending timeout does not fire after capture begins.
     */
    private void capturePicture(){
        // ignore repeated requests while capturing or after release
        if(cameraStatus == CameraStatus.RELEASED || cameraStatus == CameraStatus.CAPTURING){
            return;
        }
        cameraStatus = CameraStatus.CAPTURING;
        cancelPendingMessages();
        doTakePicture();
        onCaptureStarted();
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void doTakePicture(){
        try{
            previewing = false;
            if(supportsContinuousFocus()) {
                camera.setAutoFocusMoveCallback(null);
            }
            camera.takePicture(null, null, new PictureTakenCallback());
            if(listener != null ){
                listener.setPreviewing(false);
            }
        }catch (Throwable e){
            previewing=true;
            if(listener != null ){
                listener.setPreviewing(previewing);
            }
            cameraStatus = CameraStatus.IDLE;
            Logger.logVerbose(TAG,"take picture failed "+e);
        }
    }

    /**
     * 预览逻辑开始
     * 先使用 startPreviewWithFrameCheck
     *
     */
    private boolean startPreviewAndNotify(){
        // Configures the open camera, starts preview with the dark-frame check and resets to
        // center focus; any exception is recorded as an event named after its class and returns
        // false, which the handler turns into resetToReleased.
        try {
            onCameraOpened();

            startPreviewWithFrameCheck(previewHolder);
            previewing = true;
            if (listener != null){
                listener.setPreviewing(previewing);
            }

            centerFocus = true;
            if(listener != null){
                listener.onFocusReset();
            }
            Logger.logDebug(TAG, "starting preview");
            return true;
        } catch (Exception e) {
            EventTracker.startPageByName("start_preview_"+e.getClass().getSimpleName(),null);
            Logger.logVerbose(TAG, "startPreview, error" + e);
            return false;
        }
    }
    /**
     * Sizes, exposure and focus are each set in their own getParameters/setParameters round, so
     * one rejected setting does not discard the others; listener exceptions are caught so preview
     * still starts.
     */
    private void onCameraOpened(){
        setupPictureAndPreviewSize();
        setupExposure();
        setupFocus();
        try {
            if(listener !=null){
                listener.onCameraOpenedListener();
            }
        }catch (Exception e){
            Logger.logVerbose(TAG, "onCameraOpen " + e);
        }
    }

    /**
     * Chooses a picture size over 1000 px per side close to the screen aspect, then a preview size
     * close to that picture's aspect.
     */
    private void setupPictureAndPreviewSize(){
        int pictureWidth = 0;
        int pictureHeight = 0;
        Camera.Parameters parameters = camera.getParameters();
        // The default aspect is 16:9; with displayInfo it is width/height for rotations 0 and 180
        // and height/width otherwise.
        float screenCoefficient = 16f/9;
        if(displayInfo!=null){
            Point size = displayInfo.getScreenSize();
            screenCoefficient = displayInfo.getDisplayRotation()%180==0? size.x/((float)size.y):size.y/((float)size.x);
            Logger.logDebug(TAG, "screen size "+size);
        }
        List<Camera.Size> list = parameters.getSupportedPictureSizes();

        // For sizes with both sides over 1000, the first one seen is taken; a later one wins and
        // ends the search if its aspect is within 0.14 of the screen and it fits 2600x1600, else
        // it replaces the choice only if narrower. Smaller sizes replace it when wider. Example,
        // rotation 90 and screen 1080x1920 (aspect 1.78): [4000x3000, 1920x1080] takes 4000x3000,
        // then 1920x1080 matches at 1.78 and ends the loop.
        for(Camera.Size s : list){
            Logger.logDebug(TAG, "size: "+s.width+" "+s.height);
            if(s.width > 1000 && s.height >1000 ){
                if(pictureWidth <= 1000){
                    pictureWidth = s.width;
                    pictureHeight = s.height;
                }else {
                    float sCoefficient = ((float)s.width)/s.height;
                    if(Math.abs(sCoefficient-screenCoefficient)<0.14f && s.width <= 2600 && s.height <=1600 ){
                        pictureWidth = s.width;
                        pictureHeight = s.height;
                        break;
                    }else if(pictureWidth > s.width){
                        pictureWidth = s.width;
                        pictureHeight = s.height;
                    }
                }
            }else if(pictureWidth < s.width){
                pictureWidth = s.width;
                pictureHeight = s.height;
            }
        }

        Logger.logWarning(TAG, "width: " + pictureWidth + " height: " + pictureHeight);
        // With no usable size the camera keeps its own defaults.
        if(pictureWidth == 0 || pictureHeight == 0){
            return;
        }
        try{
        parameters.setPictureSize(pictureWidth, pictureHeight);

        List<Camera.Size> previewList = parameters.getSupportedPreviewSizes();
        // Requires each candidate preview height to be at least half the picture height.
        int heightReferred = pictureHeight / 2;
        float pictureCoefficient = ((float)pictureWidth)/pictureHeight;
        int previewWidth = 0;
        int previewHeight = 0;

        // The first entry is the starting choice; a later one replaces it when its aspect gap to
        // the picture is less than the current gap plus 0.08 and it is tall enough. For a
        // 1920x1080 picture, preview heights must be at least 540.
        for(Camera.Size s : previewList){
            Logger.logDebug(TAG, "preview size : "+s.width+" height "+s.height);
            if(previewWidth == 0 || previewHeight == 0){
                previewWidth = s.width;
                previewHeight = s.height;
            }else {
                if (Math.abs(((float)s.width) / s.height - pictureCoefficient) < Math.abs(((float)previewWidth) / previewHeight - pictureCoefficient) + 0.08f && pictureHeight - s.height <= heightReferred) {
                    previewWidth = s.width;
                    previewHeight = s.height;
                }
            }
        }

        Logger.logWarning(TAG, "preview size: " + previewWidth + " " + previewHeight);
        parameters.setPreviewSize(previewWidth, previewHeight);
        camera.setParameters(parameters);
        }catch (Exception e){
            EventTracker.startPageByName("setup_camera_"+e.getClass().getSimpleName(),null);
            e.printStackTrace();
        }
    }

    /**
     * Raises exposure compensation by one step; a device that rejects it throws from
     * setParameters, which is recorded as a setup_camera event.
     */
    private void setupExposure(){
        Camera.Parameters parameters = camera.getParameters();
        try {
            parameters.setExposureCompensation(1);
            camera.setParameters(parameters);
        }catch (Exception e){
            EventTracker.startPageByName("setup_camera_"+e.getClass().getSimpleName(),null);
            e.printStackTrace();
        }
    }

    /**
     * Turns on continuous picture focus when supported; failures are recorded like the other setup
     * steps.
     */
    private void setupFocus(){
        Camera.Parameters parameters = camera.getParameters();
        try {
            setupContinuousFocus(parameters);
            camera.setParameters(parameters);
        }catch (Exception e){
            EventTracker.startPageByName("setup_camera_"+e.getClass().getSimpleName(),null);
            e.printStackTrace();
        }
    }

    /**
     * 开始自动对焦同时给用户相应的状态提示
     */
    private void startAutoFocus(){


        // Starts a one-shot focus whose result arrives in autoFocusListener; MOVING and FOCUSING
        // are set only after autoFocus returns, so a throw leaves both states unchanged.
        if(!cameraHelper.isAutoFocusModeSupported(camera)){
            Logger.logVerbose(TAG, "Auto focus not supported.");
            return;
        }
        try{
            camera.autoFocus(autoFocusListener);
            notifyFocusStatus(FocusStatus.MOVING);
            cameraStatus = CameraStatus.FOCUSING;
        }catch (Throwable e){
            Logger.logVerbose(TAG,"startAutoFocus "+e);
        }
    }



    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupContinuousFocus(Camera.Parameters parameters) {

        // When continuous picture focus is listed, records support in CameraConfigManager, selects
        // the mode and installs a move callback: a start reports MOVING and FOCUSING, a stop
        // reports SUCCESS and IDLE. The caller must still write the parameters back to the camera.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            for(String focusMode : supportedFocusModes) {
                if(focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    CameraConfigManager.setContinuousSupported(true, context);
                    Logger.logWarning(TAG, "supporting continuous mode");
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                        @Override
                        public void onAutoFocusMoving(boolean start, Camera camera) {
                            if(start){
                                Logger.logWarning(TAG, "continuous starting");
                                notifyFocusStatus(FocusStatus.MOVING);
                                cameraStatus = CameraStatus.FOCUSING;
                            }else{
                                notifyFocusStatus(FocusStatus.SUCCESS);
                                cameraStatus = CameraStatus.IDLE;
                                Logger.logWarning(TAG, "continuous stopping");
                            }
                        }
                    });
                    Logger.logDebug(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is supported, and focus mode is set to FOCUS_MODE_CONTINUOUS_PICTURE");
                }
            }
        }
    }

    /**
     * focusAtPoint(null) means center focus.
     */
    void clearFocusArea(){
        focusAtPoint(null);
    }

    /**
     * Targets the screen center when displayInfo gives a size; otherwise it passes null, which
     * also focuses at the center.
     */
    void focusAtCenter(){
        Point p = null;
        if(displayInfo!=null ){
            Point size = displayInfo.getScreenSize();
            if(size!=null){
                p = new Point(size.x/2,size.y/2);
            }
        }
        focusAtPoint(p);
    }

    /**
     * if p == null ,then focus at center
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void focusAtPoint(Point p){
        Logger.logDebug(TAG, "focus at point "+p+" rect ");
        if(camera == null || !previewing){
            return;
        }

        if(!cameraHelper.isAutoFocusModeSupported(camera)){
            Logger.logVerbose(TAG, "Auto focus not supported.");
            return;
        }

        // Removes a pending reset so it cannot undo this request, and cancels a running focus so
        // the new areas take effect.
        handler.removeMessages(MSG_RESET_FOCUS);
        focusRequested = true;

        if(focusStatus == FocusStatus.MOVING){
            try{
                camera.cancelAutoFocus();
            }catch(Throwable  e){
                Logger.logVerbose(TAG, "cancelAutoFocus failed");
            }
        }

        try{
            Camera.Parameters parameters = camera.getParameters();
            // A point sets a 300-unit focus area and a 450-unit metering area, keeping the focus
            // rect in focusArea for a later reset; null keeps the current areas and marks center
            // focus.
            if(p != null ){
                centerFocus  =false;
                Rect focusRect = buildFocusRect(p.x, p.y, 1);
                Rect meteringRect = buildFocusRect(p.x, p.y, 1.5f);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){

                    if(parameters.getMaxNumFocusAreas() > 0) {
                        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                        focusAreas.add(new Camera.Area(focusRect, 1000));
                        focusArea = focusRect;

                        parameters.setFocusAreas(focusAreas);
                    }

                    if(parameters.getMaxNumMeteringAreas() > 0) {
                        List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                        meteringAreas.add(new Camera.Area(meteringRect, 1000));

                        parameters.setMeteringAreas(meteringAreas);
                    }
                }
            }else{
                centerFocus = true;
                if(listener != null){
                    listener.onFocusReset();
                }
            }
            // Single-shot auto mode replaces continuous mode so startAutoFocus can drive focus on
            // the chosen area.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
            startAutoFocus();
        }catch(Throwable e){
            Logger.logVerbose(TAG, "focusAtPoint "+e);
        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void resetFocusArea() {
        // Returns from a tapped focus to continuous focus: cancels any one-shot focus, drops the
        // areas if one was set, reinstalls the continuous mode and callback, and notifies the
        // listener. Any exception, including one from a null camera, is only logged.
        try {
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            if (focusArea != null) {
                focusArea = null;
                parameters.setFocusAreas(null);
                parameters.setMeteringAreas(null);
            }
            setupContinuousFocus(parameters);
            camera.setParameters(parameters);
            handler.removeMessages(MSG_RESET_FOCUS);
            if(listener != null){
                listener.onFocusReset();
            }
        }catch (Throwable e ){
            Logger.logVerbose(TAG,"resetFocusArea "+e);
        }


    }

    /**
     * Called on device movement; does nothing unless previewing and not capturing or released.
     * With continuous focus it clears a tapped area once focus is not moving, handing control back
     * to continuous mode; without it, it refocuses at the center.
     */
    public void onSensorChanged(){

        if(cameraStatus == CameraStatus.CAPTURING || cameraStatus== CameraStatus.RELEASED
                || !previewing){
            Logger.logDebug(TAG,"sensor changed when preview is not started");
            return;
        }
        if(supportsContinuousFocus()) {
            Logger.logDebug(TAG, "sensor changed " + focusArea+focusStatus);
            if (focusArea != null) {
                if(focusStatus != FocusStatus.MOVING) {
                    resetFocusArea();
                }
            }
        }else{
            clearFocusArea();
        }
    }


    /**
     * 释放摄像头,并且把摄像头状态调整为刚释放的状态,这时候需要根据上下文的背景重新打开摄像头了
     * 比如从状态栏重新切换回识别界面.
     */
    public void release(){
        // Full shutdown: stops frames, releases the device, sets RELEASED so openCameraAsync can
        // reopen, and drops queued open, capture and reset messages so none reach the released
        // camera.
        if(camera != null) {
            if(previewing){
                camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
            }
            camera.release();
            Logger.logDebug(TAG,"releasing camera");
            cameraStatus = CameraStatus.RELEASED;
            camera = null;
            cancelPendingMessages();
        }
        if(handler != null && frameCheckRunnable != null) {
            handler.removeCallbacks(frameCheckRunnable);
        }
    }

    /**
     * Used by capturePicture to drop the capture timeout and by release.
     */
    private void cancelPendingMessages(){
        handler.removeMessages(MSG_OPEN_CAMERA);
        handler.removeMessages(MSG_TAKE_PICTURE);
        handler.removeMessages(MSG_RESET_FOCUS);
    }

    /*
    以下是 公共类,以及 接口,枚举类型
     */

    private DisplayInfo displayInfo;
    /**
     * Last reported focus state, read by takePicture, focusAtPoint and onSensorChanged; null until
     * the first report.
     */
    private FocusStatus focusStatus;
    private CameraListener listener;
    /**
     * Receives dark-scene and flash requests from the frame check. The frame check also reads
     * isFlashOn to skip frames.
     */
    private LowLightListener frameListener;

    /**
     * 用于设置这些关于 镜头监听事件的监听器
     */
    public void setListener(CameraListener listener){
        this.listener = listener;
    }

    /**
     * Callbacks the owning screen implements; onPictureTaken2 receives the picture bytes and the
     * static rotation value.
     */
    public interface CameraListener{
        void onFocusChanged(FocusStatus focusStatus);
        void onPictureTaken2(byte[] data, int rotation);
        void onCameraClosed();
        void setPreviewing(boolean value);
        void onCameraOpenedListener();
        void onFocusReset();
        void onCaptureStart();
    }

    public enum FocusStatus{
        IDLE, // 空闲
        MOVING, // 调焦中
        SUCCESS, // 调焦成功
        FAILED // 调焦失败
    }

    public void setDisplayInfo(DisplayInfo info){
        this.displayInfo = info;
    }

    /**
     * Supplies the screen size, used by buildFocusRect, focusAtCenter and the picture aspect, and
     * the display rotation, used for preview orientation and that aspect.
     */
    public interface  DisplayInfo{
        Point getScreenSize();
        int getDisplayRotation();
        boolean isAvailable();
    }

    /**
     * The only place focusStatus changes, so the stored value and what the listener last heard
     * stay in step.
     */
    private void notifyFocusStatus(FocusStatus status){
        this.focusStatus = status;
        if(listener != null) {
            listener.onFocusChanged(status);
        }
    }

    /**
     * 光线过暗回调
     */
    public interface LowLightListener{
        void onDarkScene();
        void setFlash(boolean on);
        boolean isFlashOn();
    }

    public void setLowLightListener(LowLightListener lowLightListener){
        this.frameListener = lowLightListener;
    }

    /**
     * 设置开关为开启或者关闭 预览的同时 回调 验证当前预览 环境。
     */
    private Runnable frameCheckRunnable = null;
    /**
     * Counts frames skipped after preview start; reset to 0 each time preview starts.
     */
    private int warmupFrameCount;
    /**
     * Attaches the holder, applies displayInfo's rotation, starts frames, marks IDLE and schedules
     * the dark check. A setPreviewDisplay failure is only logged, so startPreview still runs.
     */
    private synchronized void startPreviewWithFrameCheck(SurfaceHolder holder ){
        try {
            camera.setPreviewDisplay(holder);
            if(displayInfo != null){
                camera.setDisplayOrientation(displayInfo.getDisplayRotation());
            }
        } catch (IOException e) {
            Logger.logVerbose(TAG, "startPreview, error: " + e.toString());
        }
        camera.startPreview();
        camera.getParameters().setPreviewFormat(ImageFormat.NV21);
        cameraStatus = CameraStatus.IDLE;
        warmupFrameCount =0;
        // Every PREVIEW_CHECK_DELAY_MS it asks for a single frame through a one-shot callback and
        // reposts itself, so frames are sampled rather than processed continuously; release and
        // closeCamera remove it.
        frameCheckRunnable = new Runnable() {
            @Override
            public void run() {
                camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] bytes, Camera camera) {
                        // skip the first frames
                        if(warmupFrameCount<5){
                            warmupFrameCount++;
                            return;
                        }
                        // Nothing to check if the camera was released meanwhile, no data arrived,
                        // or the flash is already on.
                        if(CameraManager.this.camera == null || bytes == null
                                || (frameListener!=null && frameListener.isFlashOn())){
                            return;
                        }
                        Camera.Size size = null;
                        try{
                            size = CameraManager.this.camera.getParameters().getPreviewSize();
                        }catch(Exception e){
                            Logger.logVerbose(TAG,"onPreviewFrame getParameters failed");
                        }
                        if(size == null || size.width <=0 || size.height <=0){
                            return;
                        }
                        int w = size.width, h = size.height;
                        // With auto flash off and rotation 0, a dark frame only triggers
                        // onDarkScene; with auto flash on and the guide not shown, it turns the
                        // flash on.
                        boolean isDark = isDarkFrame(bytes, w, h);
                            /**
                             * 光线过暗时的处理
                             */
                        if (rotation == 0 && !PreferenceStore.getInstance().getBoolean("FLASH_MODE_AUTO",false)) {
                            if (isDark) {
                                if (frameListener != null) {
                                    frameListener.onDarkScene();
                                }
                            }
                        }
                        // switch-on flash, change flag to true
                        if(isDark && !CameraActivity.guideShown
                                && PreferenceStore.getInstance().getBoolean("FLASH_MODE_AUTO",false)) {
                            if(frameListener!=null) {
                                frameListener.setFlash(true);
                            }
                        }
                    }
                });
                handler.postDelayed(this, PREVIEW_CHECK_DELAY_MS);
            }
        };
        handler.postDelayed(frameCheckRunnable, PREVIEW_CHECK_DELAY_MS);

    }

    /**
     *  设置拍照
     */
    public static void setDisplayRotation(int displayRotation) {
        // Maps display rotation to the angle stored for pictures: 0 gives 90, 90 gives -180, 270
        // gives 0; any other value, such as 180, leaves pictureRotation as it was.
        rotation = displayRotation;
        if (rotation == 0) {
            pictureRotation = 90;
        } else if (rotation == 90) {
            pictureRotation = -180;
        } else if (rotation == 270) {
            pictureRotation = 0;
        }

    }

    /**
     * 判断是否是暗环境调用的主要地方
     */
    private boolean isDarkFrame(byte[] bytes, int w, int h) {

        // Samples the NV21 frame on a grid, converts each sample to RGB and averages BT.709
        // luminance; an average under 32 out of 255 counts as dark.
        synchronized (bytes) {
            int frameSize = w*h;
            int luminanceSum = 0;

            // Steps are at least 1 so small frames still advance. Rows step by skipX and columns
            // by skipY; for 1920x1080 these are 60 and 45, giving about 18 by 43 samples.
            int skipX = w/32;
            int skipY = h/24;
            if(skipX == 0) {
                skipX =1;
            }
            if(skipY == 0) {
                skipY = 1;
            }

            int tmpCount = 0;

            for (int j = 0; j < h; j+=skipX) {
                for (int i = 0; i < w; i+=skipY) {

                    // NV21: Y plane followed by interleaved chroma
                    int position = j * w + i;
                    int y1 = 255 & bytes[position];
                    // Each chroma row is shared by two luma rows and each pair by two columns, so
                    // the pair for (i, j) starts at frameSize + (j/2)*w + the even column at or
                    // below i.
                    int uOffset = (j >> 1) * w + frameSize + (i & ~1) + 0;
                    int vOffset = (j >> 1) * w + frameSize + (i & ~1) + 1;
                    int u1 = 255 & bytes[uOffset];
                    int v1 = 255 & bytes[vOffset];


                    // A Y below 16 counts as black so the luma term never goes negative.
                    if (y1 < 16) {
                        y1 = 16;
                    }

                    // Converts to RGB from offsets to 16 for luma and 128 for chroma; each channel
                    // is then clamped to 0..255.
                    int r1 = Math.round(1.164f * (y1-16) +                  1.596f * (v1-128));
                    int g1 = Math.round(1.164f * (y1-16) - 0.813f * (v1-128) - 0.391f * (u1-128));
                    int b1 = Math.round(1.164f * (y1-16) + 2.018f * (u1-128)                 );

                    if(r1 < 0){
                        r1 = 0;
                    }else if(r1 > 255){
                        r1 = 255;
                    }

                    if(g1 < 0){
                        g1 = 0;
                    }else if(g1 > 255){
                        g1 = 255;
                    }

                    if(b1 < 0){
                        b1 = 0;
                    }else if(b1 > 255){
                        b1 = 255;
                    }

// using Digital ITU BT.709
                    tmpCount++;
                    // Adds this sample's luminance, truncating each partial sum to int. Example:
                    // y=16 with u=v=128 gives r=g=b=0 and adds 0; y=128 with neutral chroma gives
                    // 130 per channel and adds 130.
                    luminanceSum = (int)(0.7152*g1 + 0.2126*r1 + 0.0722*b1 + luminanceSum);
                }
            }

            // tmpCount is at least 1 because the caller rejects zero width or height.
            return (luminanceSum/tmpCount) < 32;
        }
    }



}
