/*
 * Resolves where the app keeps data, temporary and cache files, falling back between external and
 * internal storage, and derives names from paths. getDataFile tries the external files directory
 * first, while getTempFile tries the internal cache first; both return null when neither place is
 * available. Most lookups go through the application's global context, so the application must be
 * initialised before these static methods run. clearDirectories empties stored data through
 * deleteRecursive.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.io.File;

public class FileUtils {
    private static final String TAG = "File utils";

    /**
     * Return the file name without its directory and extension
     */
    public static String getBaseName(final String initialName) {
        String finalName = initialName;

        // Both separators are required, otherwise the input comes back unchanged. Example:
        // /a/b/photo.jpg gives nameStart 5 and extStart 10, so photo. For /a.b/photo the last dot
        // lies before nameStart, so the name runs to the end: photo.
        if (initialName != null && initialName.contains("/") && initialName.contains(".")) {
            int nameStart = initialName.lastIndexOf('/') + 1;
            int extStart = initialName.lastIndexOf('.');
            finalName = initialName.substring(nameStart, extStart >= nameStart ? extStart : initialName.length());
        }
        return finalName;
    }

    /**
     * Digest of the file at the given path, as computed by FileHasher.
     */
    public static String getFileDigest(final String fileName) {
        return FileHasher.digest(new File(fileName));
    }

    /**
     * Return original source file name from cropped file name
     * <p/>
     * For example ~/1424078378.39/shortkey_321312.jpg
     * will be cropped to shortkey
     */
    public static String getCroppedSourceName(final String croppedFileName) {
        String sourceFileName = null;

        // A null name is logged and yields null, and a name lacking either / or _ also yields
        // null. Both searches take the last occurrence, so the _ must come after the last /.
        if (croppedFileName == null) {
            AppLog.logVerbose(TAG, "cropped name is null");
        } else if (croppedFileName.contains("_") && croppedFileName.contains("/")) {
            sourceFileName = croppedFileName.substring(croppedFileName.lastIndexOf("/") + 1, croppedFileName.lastIndexOf("_"));
        }

        return sourceFileName;
    }

    /**
     * Get a file under external storage if available, under the cache dir otherwise.
     *
     * @param context  The context to use
     * @param filePath The path of the file relative to the chosen directory
     * @return The file, or null if no directory is available
     */
    @Nullable
    public static File getCacheFile(final Context context, final String filePath) {

        // Check if media is mounted or storage is built-in, if so, use the external storage directory
        String cachePath = null;

        // External storage is chosen when it is mounted or not removable, and the result is the
        // storage root rather than an app folder; the context's cache dir is the fallback.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
                && Environment.getExternalStorageDirectory() != null) {
            cachePath = Environment.getExternalStorageDirectory().toString();
        } else if (context.getCacheDir() != null) {
            cachePath = context.getCacheDir().getPath();
        }

        File cacheFile = null;

        if (cachePath != null) {
            // filePath is appended after a separator, so it is treated as relative to the chosen
            // directory.
            cacheFile = new File(cachePath + File.separator + filePath);
        }
        return cacheFile;
    }

    public static File getTempFile(String fileName) {
        // Internal cache first, external cache second; null when neither exists.
        File tempDir = getAppCacheDir();

        if (tempDir == null) {
            tempDir = getExternalCacheDir();
        }
        if (tempDir == null) {
            return null;
        }

        return new File(tempDir.getPath() + File.separator + fileName);
    }

    @Nullable
    public static File getDataFile(String fileName, String subdirectory) {
        // External files directory first, internal files directory second; the logged value may be
        // null.
        File dir = getExternalDir(subdirectory);
        if (dir == null) {
            dir = getInternalDir(subdirectory);
        }
        AppLog.logDebug(TAG, "Data dir " + dir);
        if (dir == null) {
            return null;
        }
        return new File(dir.getPath() + File.separator + fileName);
    }

    /**
     * Subdirectory of the internal files dir, created if needed; falls back to the files dir itself
     */
    private static File getInternalDir(String subdirectory) {
        File mainDir = LeshangxueApplication.getGlobalContext().getFilesDir();
        File result = null;
        if (mainDir != null) {
            result = mainDir;
            if (!TextUtils.isEmpty(subdirectory)) {
                File subDir = new File(mainDir.getPath() + File.separator + subdirectory);
                // mkdir creates one level only, so a subdirectory such as a/b whose parent a is
                // missing fails, and the files dir itself is returned instead.
                if ((subDir.exists() && subDir.isDirectory()) || subDir.mkdir()) {
                    result = subDir;
                }
            }

        }
        return result;
    }

    /**
     * External files dir for the subdirectory, or null if external storage is unavailable
     */
    private static File getExternalDir(String subdirectory) {
        File result = null;
        // An empty or null subdirectory is passed to getExternalFilesDir as an empty string.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            String subDirPath = "";
            if (!TextUtils.isEmpty(subdirectory)) {
                subDirPath = subdirectory;
            }

            if (LeshangxueApplication.getGlobalContext().getExternalFilesDir(subDirPath) != null) {
                result = LeshangxueApplication.getGlobalContext().getExternalFilesDir(subDirPath);
            }
        }
        return result;
    }

    private static File getAppCacheDir() {
        File result = null;
        if (LeshangxueApplication.getGlobalContext().getCacheDir() != null) {
            result = LeshangxueApplication.getGlobalContext().getCacheDir();
        }
        return result;
    }

    private static File getExternalCacheDir() {
        File result = null;
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
                && LeshangxueApplication.getGlobalContext().getExternalCacheDir() != null) {
            result = LeshangxueApplication.getGlobalContext().getExternalCacheDir();
        }
        return result;
    }

    public static void clearDirectories(String subdirectory) {

        // The whole external files directory is deleted whatever subdirectory is given; only the
        // internal side is limited to the named subdirectory, and it is skipped when the name is
        // empty.
        deleteRecursive(LeshangxueApplication.getGlobalContext().getExternalFilesDir(null));
        // Clear contents in subdirectory
        if (!TextUtils.isEmpty(subdirectory)) {
            deleteRecursive(new File(LeshangxueApplication.getGlobalContext().getFilesDir() + File.separator + subdirectory));
        }
    }

    private static void deleteRecursive(File deletingFile) {
        if (deletingFile != null) {
            if (deletingFile.isDirectory()) {
                // Children are deleted before their directory, since a non-empty directory cannot
                // be removed; the results of delete are not checked.
                File[] subFiles = deletingFile.listFiles();

                if (subFiles != null) {
                    for (File subFile : subFiles) {
                        deleteRecursive(subFile);
                        AppLog.logDebug(TAG, "deleting subfile: " + subFile.getName());
                    }
                    deletingFile.delete();
                } else {
                    // When listing fails, the directory and its contents are left in place.
                    AppLog.logVerbose(TAG, "deleteFile: file is directory but can't list the subfiles");
                }
            } else {
                deletingFile.delete();
            }
        }
    }
}
