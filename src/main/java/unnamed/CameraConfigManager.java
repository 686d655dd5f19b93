/*
 * Reads and changes camera capabilities and flash state. Static methods keep flash and
 * continuous-focus support flags in the private SharedPreferences file CameraConfig, so every
 * instance and caller sees the same values. Instance methods query a live Camera through
 * CameraConfigUtils. They catch any Throwable, log it, and then return false or leave the camera
 * unchanged. The torch flag held on an instance is separate from the camera's real flash mode,
 * which getTorchState reads.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.WindowManager;

public class CameraConfigManager {
    private static final String TAG = "CameraConfigManager";

    private static final String PREFS_NAME = "CameraConfig";
    private static final String KEY_FLASH_SUPPORTED = "flash_supported";
    private static final String KEY_CONTINUOUS_SUPPORTED = "continuous_supported";
    private Context context;
    /**
     * Only stored and returned by its getter and setter; it is not persisted and is not read by
     * setTorch or getTorchState.
     */
    private boolean torchEnabled;

    public CameraConfigManager(Context context) {
        this.context = context;
    }

    public void initFromCameraParameters(Camera camera) {
        try {
            camera.getParameters();
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay();
            new Point();
        } catch (Throwable t) {
            AppLog.logVerbose(TAG, "initFromCameraParameters" + t);
        }
    }

    /**
     * Continuous-picture focus mode needs API level 14, so older devices report false without
     * reading preferences. On newer devices an unset flag counts as supported until
     * setContinuousSupported stores false.
     */
    public static boolean isContinuousSupported(Context context) {
        if (Build.VERSION.SDK_INT < 14)
            return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // default to 'true' when not found
        return prefs.getBoolean(KEY_CONTINUOUS_SUPPORTED, true);
    }


    public static void setContinuousSupported(boolean continuousSupported, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_CONTINUOUS_SUPPORTED, continuousSupported);
        // commit writes synchronously, so a following isContinuousSupported call sees the new
        // value; its boolean result is ignored.
        editor.commit();
    }

    public boolean getTorchEnabled() {
        return torchEnabled;
    }

    public void setTorchEnabled(boolean torchEnabled) {
        this.torchEnabled = torchEnabled;
    }

    public static boolean isFlashSupported(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // default to 'true' when not found
        return prefs.getBoolean(KEY_FLASH_SUPPORTED, true);
    }


    public static void setFlashSupported(boolean flashSupported, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_FLASH_SUPPORTED, flashSupported);
        editor.commit();
    }

    /**
     * Each check method returns false for a null camera or when getParameters or the lookup
     * throws, so false means either unsupported or unknown.
     */
    public boolean checkTorchSupported(Camera camera) {
        boolean supported = false;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                supported = CameraConfigUtils.isTorchSupported(parameters);
            } catch (Throwable t) {
                AppLog.logVerbose(TAG, "checkTorchSupported" + t);
            }
        }
        return supported;
    }

    public boolean checkContinuousSupported(Camera camera) {
        boolean supported = false;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                supported = CameraConfigUtils.isContinuousFocusSupported(parameters);
            } catch (Throwable t) {
                AppLog.logVerbose(TAG, "checkContinuousSupported" + t);
            }
        }
        return supported;
    }

    public boolean isAutoFocusModeSupported(Camera camera) {
        boolean isAutoFocusModeSupported = false;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                isAutoFocusModeSupported = CameraConfigUtils.isAutoFocusSupported(parameters);
            } catch (Throwable t) {
                AppLog.logVerbose(TAG, "isAutoFocusModeSupported" + t);
            }

        }
        return isAutoFocusModeSupported;
    }

    /**
     * Counts both FLASH_MODE_ON and FLASH_MODE_TORCH as lit; null parameters, a null flash mode or
     * any exception give false.
     */
    public boolean getTorchState(Camera camera) {
        boolean isOn = false;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters != null) {
                    String flashMode = parameters.getFlashMode();
                    if (flashMode != null) {
                        if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)
                                || Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                            isOn = true;
                        }
                    }
                }

            } catch (Throwable t) {
                AppLog.logVerbose(TAG, "getTorchState" + t);
            }
        }
        return isOn;
    }

    /**
     * Reads the parameters, lets CameraConfigUtils pick a supported torch or off mode, then writes
     * them back, since changes to a Parameters object take effect only after setParameters. A null
     * camera throws inside the try and is only logged.
     */
    public void setTorch(Camera camera, boolean on) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            CameraConfigUtils.setTorchMode(parameters, on);
            camera.setParameters(parameters);
        } catch (Throwable e) {
            AppLog.logVerbose(TAG, "setTorch " + e);
        }
    }
}
