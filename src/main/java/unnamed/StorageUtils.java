/*
 * Resolves the app's folders as absolute path strings, with every folder passing through dirPath,
 * which creates a missing folder and returns null when it cannot. Most paths hang off
 * getStorageDir; the image, answer, download and statistic folders are subfolders made under it,
 * while getExternalFilePath and getLoadingPagePath only join a file name to it without creating
 * anything. Methods that take no Context use the application's global context. Many public methods
 * are plain aliases of one another.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.io.File;

/**
 * Paths of the app's folders, as text. The storage root is the app's folder on external storage
 * when it is mounted, else its internal files folder. Folders are created on first use; a path
 * is null when its folder can't be made.
 */
public class StorageUtils extends StorageUtils2 {

    /**
     * Returns null for a null parent, or when the folder is missing and mkdirs fails; a path that
     * already exists is returned as is.
     */
    private static String dirPath(File parent, String name) {
        if (parent == null) {
            return null;
        }
        // A null name means the parent itself is the folder.
        File dir = name == null ? parent : new File(parent, name);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    private static Context appContext() {
        return LeshangxueApplication.getGlobalContext();
    }

    public static String getStorageDir(Context context) {
        // getExternalFilesDir can return null even when isExternalStorageMounted reports true, so
        // the internal files folder is the fallback in both cases.
        File root = isExternalStorageMounted() ? context.getExternalFilesDir(null) : null;
        return dirPath(root != null ? root : context.getFilesDir(), null);
    }

    public static String getStorageDirPath(Context context) {
        return getStorageDir(context);
    }

    /**
     * A path in the statistics folder (the files AnalyticsUploader sends); an empty name gives the
     * folder itself.
     */
    public static String getStoragePath(String name) {
        String root = getStorageDir(appContext());
        // The statistic folder is made under the root on each call; a null root or a failing
        // mkdirs gives null whatever the name.
        String dir = root == null ? null : dirPath(new File(root), "statistic");
        if (dir == null) {
            return null;
        }
        // Example: name "a.log" gives <root>/statistic/a.log, while a null or empty name gives the
        // folder path itself.
        return name == null || name.isEmpty() ? dir : dir + File.separator + name;
    }

    public static String getExternalDir(Context context) {
        return getStorageDir(context);
    }

    public static String getExternalFilePath(String fileName) {
        String root = getStorageDir(appContext());
        // Only joins the name to the root; the file itself is neither created nor checked.
        return root == null ? null : root + File.separator + fileName;
    }

    public static String getFilePath(String fileName) {
        return getExternalFilePath(fileName);
    }

    public static String getFilesDir(Context context) {
        return dirPath(context.getFilesDir(), null);
    }

    public static String getPrivateCacheDir(Context context) {
        return dirPath(context.getCacheDir(), null);
    }

    public static String getCacheDir(Context context) {
        // Same choice as getStorageDir but for caches: the external cache folder when it is
        // available, otherwise the internal one.
        File cache = isExternalStorageMounted() ? context.getExternalCacheDir() : null;
        return dirPath(cache != null ? cache : context.getCacheDir(), null);
    }

    public static String getCacheDirectory(Context context) {
        return getCacheDir(context);
    }

    public static String getImageDirectory(Context context) {
        String root = getStorageDir(context);
        return root == null ? null : dirPath(new File(root), "image");
    }

    public static String getImageDirPath(Context context) {
        return getImageDirectory(context);
    }

    public static String getAnswerDirPath(Context context) {
        String root = getStorageDir(context);
        return root == null ? null : dirPath(new File(root), "answer");
    }

    /** The storage root itself: answer files written here (<id>.html) are read by getExternalFilePath. */
    public static String getAppDir(Context context) {
        return getStorageDir(context);
    }

    public static String getAppPath(Context context) {
        return getAppDir(context);
    }

    public static String getDownloadDir() {
        String root = getStorageDir(appContext());
        return root == null ? null : dirPath(new File(root), "download");
    }

    /** A loading-page image, where LoadingPageChecker downloads it: the storage root, named by its md5. */
    public static String getLoadingPagePath(String imageName) {
        String root = getStorageDir(appContext());
        return root == null ? null : root + File.separator + imageName;
    }

    /**
     * The shared pictures folder where the user's saved images go; null without external storage.
     */
    public static String getSaveDirectory() {
        if (!isExternalStorageMounted()) {
            return null;
        }
        // The afanti subfolder of the shared Pictures folder is created on demand, and null comes
        // back if it cannot be made.
        return dirPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "afanti");
    }
}
