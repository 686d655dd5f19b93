/*
 * Reads the platform release string and reduces it to a double that can be compared numerically.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * Device facts read from the system.
 */
public class DeviceUtils {

    /**
     * The Android release as a number made of its first two parts ("7.1.2" gives 7.1, "14" gives
     * 14.0); 0 when the release text does not start with a number.
     */
    public static double getAndroidVersion(Context context) {
        String release = Build.VERSION.RELEASE;
        if (release == null) {
            return 0;
        }
        // The split is on literal dots and keeps only the first two parts, so "8.0.0" gives 8.0
        // and "5.1.1-beta" gives 5.1.
        String[] parts = release.split("\\.");
        try {
            return Double.parseDouble(parts.length > 1 ? parts[0] + "." + parts[1] : parts[0]);
        } catch (NumberFormatException e) {
            // Reached when the kept text is not a number, such as a letter codename.
            return 0;
        }
    }
}
