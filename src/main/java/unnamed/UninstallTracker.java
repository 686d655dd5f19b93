/*
 * Starts UninstallListener only when the native library file is present in the app's lib folder.
 * Any Throwable from listen is caught and ignored, so a loading or linking failure cannot reach
 * the caller. When the file is missing, a verbose log line is written instead.
 */
package unnamed;

import com.obtezo.common.utils.UninstallListener;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.io.File;

public class UninstallTracker {

    public static void listenUninstall() {
        boolean exist = isLibraryPresent();
        if (exist) {
            try {
                UninstallListener.listen();
            } catch (Throwable e) {
            }
        } else {
            AppLog.logVerbose("UninstallUtils", "library not exists");
        }
    }

    private static boolean isLibraryPresent() {
        File file = LeshangxueApplication.getGlobalContext().getFilesDir();
        // The lib folder sits beside the files folder: for a files dir of <root>/files the path
        // checked is <root>/lib/libuninstall-jni.so.
        if (file != null && file.getParentFile() != null) {
            return new File(file.getParentFile().getAbsolutePath() + "/lib/libuninstall-jni.so").exists();
        }
        return false;
    }
}
