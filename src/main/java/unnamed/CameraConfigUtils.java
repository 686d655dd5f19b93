/*
 * Static helpers over Camera.Parameters test whether torch, continuous-picture focus or auto focus
 * are listed as supported, and choose a flash mode for torch or auto flash. All lookups go through
 * findSupportedValue, which returns the first wanted value present in the supported list, so
 * argument order is preference order. The setters only change the Parameters object; the caller
 * must pass it to Camera.setParameters.
 */
package unnamed;

import android.hardware.Camera;

import java.util.List;

public class CameraConfigUtils {
    /**
     * With on, torch is preferred and on is the fallback: a supported list of off, on and auto
     * yields on. If no candidate is supported or the list is null, flashMode is null and the mode
     * is left untouched; an equal current mode is not set again.
     */
    public static void setTorchMode(Camera.Parameters parameters, boolean on) {
        if (parameters != null) {
            List<String> supportedModes = parameters.getSupportedFlashModes();
            String flashMode;
            if (on) {
                flashMode = findSupportedValue(supportedModes,
                        Camera.Parameters.FLASH_MODE_TORCH,
                        Camera.Parameters.FLASH_MODE_ON);
            } else {
                flashMode = findSupportedValue(supportedModes,
                        Camera.Parameters.FLASH_MODE_OFF);
            }
            if (flashMode != null && !flashMode.equals(parameters.getFlashMode())) {
                parameters.setFlashMode(flashMode);
            }
        }
    }

    /**
     * Same selection as setTorchMode, with auto or off as the only candidate; the chosen mode is
     * logged even when it is null.
     */
    public static void setAutoFlashMode(Camera.Parameters parameters, boolean auto) {
        if (parameters != null) {
            List<String> supportedModes = parameters.getSupportedFlashModes();
            String flashMode;
            if (auto) {
                flashMode = findSupportedValue(supportedModes,
                        Camera.Parameters.FLASH_MODE_AUTO);
            } else {
                flashMode = findSupportedValue(supportedModes,
                        Camera.Parameters.FLASH_MODE_OFF);
            }
            AppLog.logDebug("CameraConfigUtils", "Flash mode " + flashMode);
            if (flashMode != null && !flashMode.equals(parameters.getFlashMode())) {
                parameters.setFlashMode(flashMode);
            }
        }
    }

    public static boolean isTorchSupported(Camera.Parameters parameters) {
        boolean supported = false;
        if (parameters != null) {
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            supported = (findSupportedValue(supportedFlashModes, Camera.Parameters.FLASH_MODE_TORCH) != null);
        }
        return supported;
    }

    public static boolean isContinuousFocusSupported(Camera.Parameters parameters) {
        boolean supported = false;
        if (parameters != null) {
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            supported = (findSupportedValue(supportedFocusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) != null);
        }
        return supported;
    }

    public static boolean isAutoFocusSupported(Camera.Parameters parameters) {
        boolean supported = false;
        if (parameters != null) {
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            supported = findSupportedValue(supportedFocusModes,
                    Camera.Parameters.FOCUS_MODE_AUTO) != null;
        }
        return supported;
    }


    /**
     * Returns null when the supported list is null, as Camera.Parameters reports for a camera
     * without flash, or when no desired value is in it.
     */
    private static String findSupportedValue(List<String> availableValues, String... desiredValues) {
        if (availableValues != null) {
            for (String desiredValue : desiredValues) {
                if (availableValues.contains(desiredValue)) {
                    return desiredValue;
                }
            }
        }
        return null;
    }

}
