/*
 * Connects CameraControls to a CameraManager. The constructor registers itself as the listener of
 * both and disables the controls until the camera reports it is open. On opening it enables the
 * controls and shows flash only when supported. When autofocus is supported, it also enables tap
 * focus and starts an accelerometer shake detector that reports movement to the camera manager.
 * Shutter and tap events reset the shake timer and go to the camera manager. Captured data goes to
 * the PictureCallback and open failures go to the CameraErrorListener; release unregisters the
 * sensor and releases the camera.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.SurfaceHolder;

import com.obtezo.zuoyeshenqi.afanti.camera.CameraManager;

public abstract class PhotoModule implements CameraControls.CaptureListener,
        CameraManager.CameraListener,
        CameraManager.DisplayInfo,
        CameraManager.LowLightListener {

    private static final String TAG = "PhotoModule";
    protected Context context;
    private CameraControls controls;
    private CameraManager cameraManager;

    private PictureCallback pictureListener;

    private CameraErrorListener errorListener;
    private SensorManager sensorManager;
    private ShakeDetector shakeDetector;
    private Point focusPoint;

    public PhotoModule(CameraControls controls, Context context) {
        this.controls = controls;
        this.cameraManager = new CameraManager(context);
        this.context = context;
        bindCallbacks();
    }


    private void bindCallbacks() {
        controls.setControlsEnabled(false);
        cameraManager.setListener(this);
        cameraManager.setLowLightListener(this);
        cameraManager.setDisplayInfo(this);
        controls.setListener(this);

        focusPoint = new Point();
        context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * 摄像头打开
     */
    @Override
    public void onCameraOpenedListener() {

        controls.setControlsEnabled(true);

        controls.setFlashVisible(cameraManager.supportsFlash());

        boolean autoFocusSupported = cameraManager.supportsAutoFocus();
        controls.setFocusEnabled(autoFocusSupported);
        if (autoFocusSupported) {
            startShakeDetection();
        }
        // resetFlash unchecks the box; if it was checked, the change listener reports flash off,
        // which reaches cameraManager.setFlashOn(false).
        controls.resetFlash();
    }

    private void startShakeDetection() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // detect shaking
        Sensor sensor = null;
        if (sensorManager != null)
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        shakeDetector = new ShakeDetector();
        // Registers at the game rate; the detector stays registered until release.
        sensorManager.registerListener(shakeDetector, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public boolean isCameraOpened() {
        return cameraManager.isOpen();
    }

    public void setPreviewHolder(SurfaceHolder holder) {
        cameraManager.openCameraAsync(holder);
    }

    @Override
    public void onCameraClosed() {
        // On devices whose brand contains the Chinese or lowercase Latin Huawei name, a toast is
        // shown before the error listener is told.
        if (Build.BRAND != null && (Build.BRAND.contains("华为") || Build.BRAND.toLowerCase().contains("huawei"))) {
            ToastUtils2.showShort("打开相机失败");
        }
        if (errorListener != null) {
            errorListener.onCameraOpenFailed();
        }
    }

    public void setFocusPoint(int x, int y) {
        focusPoint.set(x, y);
    }

    @Override
    public void setPreviewing(boolean startPreview) {
        // Enables controls while preview runs and disables them when it stops; besides camera
        // opening, this is the only path here that enables them again after a capture.
        controls.setControlsEnabled(startPreview);
    }

    /**
     * The camera manager is released even when shake detection never started.
     */
    public void release() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeDetector);
            shakeDetector = null;
        }
        cameraManager.release();
    }

    @Override
    public void onFlashToggled(boolean flashOn) {
        cameraManager.setFlashOn(flashOn);
    }

    @Override
    public Point getScreenSize() {
        // Returns the same mutable Point set by setFocusPoint, which is (0, 0) until then, so
        // later setFocusPoint calls change what a holder of it sees.
        return focusPoint;
    }

    @Override
    public void onFocusChanged(CameraManager.FocusStatus status) {
        controls.showFocusStatus(status);
    }

    @Override
    public void onFocusReset() {
        controls.showFocusSuccess();
    }

    @Override
    public void onTapToFocus(Point point) {
        // A null point still goes to focusAtPoint but does not reset the shake timer.
        if (point != null) {
            resetShake();
        }
        cameraManager.focusAtPoint(point);
    }

    @Override
    public void onShutterClick() {
        // Resetting first keeps motion during the press from counting as a shake for the next 2
        // seconds.
        resetShake();
        cameraManager.takePicture();
    }

    @Override
    public void onPictureTaken2(byte[] data, int rotateDegree) {
        // Controls are disabled once the picture arrives, before the callback receives the data
        // and rotation.
        controls.setControlsEnabled(false);
        if (pictureListener != null) {
            pictureListener.onPictureTaken(data, rotateDegree);
        }
    }

    @Override
    public void onCaptureStart() {
        controls.hideFocusIndicator();
    }

    public void setPictureListener(PictureCallback pictureListener) {
        this.pictureListener = pictureListener;
    }

    public void setErrorListener(CameraErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    private void resetShake() {
        if (shakeDetector != null) {
            shakeDetector.reset();
        }
    }

    @Override
    public boolean isFlashOn() {
        return controls != null && controls.isFlashOn();
    }

    @Override
    public void setFlash(boolean on) {
        if (controls != null) {
            // A real change of the checkbox fires its change listener, which calls onFlashToggled
            // and so cameraManager.setFlashOn.
            controls.setFlashChecked(on);
        }
    }

    @Override
    public void onDarkScene() {
        if (controls != null) {
            controls.refreshFlashTorch();
        }
    }

    /**
     * 抖动检测
     */
    public class ShakeDetector implements SensorEventListener {

        /**
         * Minimum change in acceleration magnitude that counts as a shake, and the quiet time
         * after a shake or reset.
         */
        static final float THRESHOLD = .3f;
        static final long MIN_INTERVAL_MS = 2000;

        private float lastMagnitude = 0;
        private long lastTime = 0;


        @Override
        public void onSensorChanged(SensorEvent event) {
            if (isShake(event)) {
                AppLog.logDebug(TAG, "sensor changed");
                cameraManager.onSensorChanged();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Readings within 2000 ms of the last shake or reset are ignored and do not update
         * lastMagnitude. Otherwise the change from the previous accepted reading decides: 9.8 then
         * 10.3 gives 0.5 > 0.3, a shake that restarts the window. The first reading is compared
         * with 0, so any magnitude above 0.3 counts.
         */
        private boolean isShake(SensorEvent event) {
            boolean isShake = false;
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTime >= MIN_INTERVAL_MS) {
                float currentMagnitude = magnitude(event.values);
                float delta = Math.abs(currentMagnitude - lastMagnitude);
                if (delta > THRESHOLD) {
                    AppLog.logDebug(TAG, "delt = " + delta);
                }
                lastMagnitude = currentMagnitude;
                isShake = delta > THRESHOLD;
                if (isShake) {
                    lastTime = System.currentTimeMillis();
                }
            }
            return isShake;
        }

        private float magnitude(float[] values) {
            // Euclidean length of the first three values, so the event must carry at least three.
            return (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] +
                    values[2] * values[2]);
        }

        /**
         * Suppresses detection for 2 seconds from now without changing lastMagnitude.
         */
        public void reset() {
            lastTime = System.currentTimeMillis();
        }
    }

    public interface CameraErrorListener{
        void onCameraOpenFailed();
    }
    public interface PictureCallback {
        void onPictureTaken(byte[] data, int rotate);
    }
}
