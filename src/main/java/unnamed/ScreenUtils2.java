/*
 * All screen values come from Resources.getSystem(), which reflects the system's configuration
 * rather than any one app's.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;

/**
 * Screen and camera facts that need no Context (read from the system resources).
 */
public class ScreenUtils2 {

    public static boolean isTablet() {
        int size = Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large layouts count as tablets; small, normal and undefined sizes do
        // not.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float dpToPx(float dp) {
        // No rounding: 10 dp at density 2.75 gives 27.5, where ScreenUtils.dpToPx gives 28.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static boolean hasFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One CameraInfo is refilled for each camera; a device with no cameras skips the loop and
        // gets false.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }
}
