/*
 * Locates and prepares folders on external storage and in the app's internal files folder, and
 * copies or deletes files. The external tree is rooted at an "afanti" folder and exists only when
 * the storage state is mounted. getRootDir, getAppDir and getRepoDir build on that root, and each
 * returns null if storage is unavailable or a folder cannot be made. Internal paths come from
 * Context.getFilesDir. copyFile and deleteFile report problems through a return value, a log entry
 * or a stack trace, not by throwing.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils2 {

    private static final String ROOT_DIR_NAME = "afanti";

    private static final String APP_DIR_NAME = "app";

    private static final String REPO_DIR_NAME = "skrepo";

    private static final String DIAGNOSIS_DIR_NAME = "diagnosis";

    private static final String IMAGE_DIR_NAME = "image";

    private static final String CACHE_DIR_NAME = "cache";

    @Nullable
    private static File ensureDir(@NonNull File parent, @Nullable String name) {
        if (!parent.exists()) {
            if (!parent.mkdir()) {
                return null;
            }
        }
        if (name != null) {
            return new File(parent, name);
        }
        return parent;
    }

    @Nullable
    public static File getAppDir(@Nullable String name) {
        // getRootDir has already created afanti/, so the one-level mkdir of afanti/app can
        // succeed. For example, getAppDir("x") returns afanti/app/x as a path only, not created.
        File root = getRootDir();
        if (root != null) {
            return ensureDir(new File(root.getAbsolutePath() + File.separator + APP_DIR_NAME), name);
        }
        return null;
    }

    @Nullable
    public static File getRootDir() {
        File rootDir = getStorageRootDir();
        if (rootDir != null) {
            return ensureDir(rootDir, null);
        }
        return null;
    }

    @Nullable
    public static File getRepoDir() {
        File repoRootDir = getRepoRootDir();
        // Both must be non-null: a null root means storage is unmounted or afanti/ could not be
        // made, and then skrepo/ cannot be created.
        if (repoRootDir != null && getRootDir() != null) {
            // Creates afanti/ and then skrepo/ if they are missing.
            return ensureDir(repoRootDir, null);
        }
        return null;
    }

    @Nullable
    private static File getStorageRootDir() {
        // Builds the path only, and nothing is created here.
        if (isExternalStorageMounted()) {
            File externalDirectory = Environment.getExternalStorageDirectory();
            if (externalDirectory != null) {
                return new File(externalDirectory.getAbsolutePath() + File.separator + ROOT_DIR_NAME);
            }
        }
        return null;
    }

    @Nullable
    private static File getRepoRootDir() {
        // skrepo sits directly under afanti, beside app: <external storage>/afanti/skrepo.
        if (isExternalStorageMounted() && getStorageRootDir() != null) {
            return new File(getStorageRootDir().getAbsolutePath() + File.separator + REPO_DIR_NAME);
        }
        return null;
    }

    public static void deleteFile(String filePath) {
        // Null or empty paths and missing files are no-ops, and exceptions are logged instead of
        // thrown.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            AppLog.logError("FileUtils", "deleteFile, error: " + e.toString());
        }
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. A read-only mount makes getRootDir, getAppDir and getRepoDir
        // return null.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static String getPrivateFilePath(String fileName) {
        return getFilePath(LeshangxueApplication.getGlobalContext(), fileName);
    }

    public static String getFilePath(Context context, String fileName) {
        // Joins with "/" and does not create the file.
        return context.getFilesDir().getAbsolutePath() + "/" + fileName;
    }

    public static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    public static boolean copyFile(File sourceFile, File dstFile) {
        // Returns false without touching dstFile when the source is null or missing, or when
        // dstFile is null.
        if (sourceFile == null || !sourceFile.exists() || dstFile == null) {
            return false;
        }
        // mkdirs also creates deeper missing folders. If it fails, the FileOutputStream below
        // throws an IOException and the method returns false.
        if (!dstFile.getParentFile().exists()) {
            dstFile.getParentFile().mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(sourceFile);
            os = new FileOutputStream(dstFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            // True is returned once every byte is written and flushed, and the finally block still
            // closes both streams.
            os.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Each stream is closed in its own try, so a failure closing the input does not stop
            // the output from closing.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
