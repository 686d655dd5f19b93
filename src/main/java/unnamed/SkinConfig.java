/*
 * Reads and writes the saved skin selection (package name, file path, skin name, version and a
 * charged flag) as separate keys in AppPreferences. It also locates skin files in the repository
 * directory given by StorageUtils2. Each setter and clear call applies its own change at once, so
 * the keys are never written together. A skin file path is the repository directory plus an md5 of
 * the download URL, an underscore and the skin name, returned only when it canonically stays
 * inside that directory. Lookups by name match any regular file whose name contains the skin name.
 */
package unnamed;

import android.support.annotation.Nullable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * skin config.
 */

public class SkinConfig {

    /**
     * Defaults handed back when a preference key has never been written.
     */
    public static final String DEFAULT_VALUE = "";
    public static final String DEFAULT_HOST = "localhost";
    public static final String DEFAULT_SKIN_NAME = "normal";
    public static final long DEFAULT_LONG_VALUE = 0L;
    public static final int DEFAULT_INT_VALUE = 0;

    public static final String SKIN_APK_PACKAGE = "com.obtezo.zuoyeshenqi.afanti.skinapk";
    public static final String SKIN_APK_URL = "http://download.skins.example/apk_downloads/appskins/kaixue_v1.apk";
    public static final String SKIN_APK_NAME = "kaixue";
    public static final long SKIN_APK_SIZE = 741882L;

    public static final int SKIN_VERSION = 1;

    public static final String SKIN_DEFAULT_PACKAGE_NAME = "";
    public static final String SKIN_DEFAULT_HOST = "localhost";
    public static final String SKIN_DEFAULT_NAME = "normal";
    public static final long SKIN_DEFAULT_SIZE = 0L;
    public static final int SKIN_DEFAULT_VERSION = 0;

    public static String getSkinPackageName() {
        return AppPreferences.getInstance().getString("SKIN_PACKAGE_NAME", DEFAULT_VALUE);
    }

    public static String getSkinPackagePath() {
        // When no path was saved, the fallback is the path built for the default localhost skin,
        // which is null if the repository directory is unavailable.
        return AppPreferences.getInstance().getString("SKIN_PACKAGE_PATH", buildSkinPath(DEFAULT_HOST, DEFAULT_SKIN_NAME));
    }

    public static String getSkinName() {
        return AppPreferences.getInstance().getString("SKIN_NAME", DEFAULT_SKIN_NAME);
    }

    public static int getSkinVersion() {
        return AppPreferences.getInstance().getInt("SKIN_VERSION_USING", DEFAULT_INT_VALUE);
    }

    public static boolean isSkinCharged() {
        return AppPreferences.getInstance().getBoolean("SKIN_IS_CHARGE", false);
    }

    public static void setSkinPackageName(String skinPackageName) {
        AppPreferences.getInstance()
                .putString("SKIN_PACKAGE_NAME", skinPackageName)
                .applyChanges();
    }

    public static void setSkinPackagePath(String skinPackagePath) {
        AppPreferences.getInstance()
                .putString("SKIN_PACKAGE_PATH", skinPackagePath)
                .applyChanges();
    }

    /**
     * A null file is ignored, leaving any saved path in place.
     */
    public static void setSkinPackageFile(File skinPackage) {
        if (skinPackage != null) {
            AppPreferences.getInstance()
                    .putString("SKIN_PACKAGE_PATH", skinPackage.getAbsolutePath())
                    .applyChanges();
        }
    }

    public static void setSkinName(String skinName) {
        AppPreferences.getInstance()
                .putString("SKIN_NAME", skinName)
                .applyChanges();
    }

    public static void setSkinVersion(int skinVersion) {
        AppPreferences.getInstance()
                .putInt("SKIN_VERSION_USING", skinVersion)
                .applyChanges();
    }

    public static void setSkinCharged(boolean isCharge) {
        AppPreferences.getInstance()
                .putBoolean("SKIN_IS_CHARGE", isCharge)
                .applyChanges();
    }

    public static void clearSkinPackageName() {
        AppPreferences.getInstance()
                .removeKey("SKIN_PACKAGE_NAME")
                .applyChanges();
    }

    public static void clearSkinPackagePath() {
        AppPreferences.getInstance()
                .removeKey("SKIN_PACKAGE_PATH")
                .applyChanges();
    }

    public static void clearSkinName() {
        AppPreferences.getInstance()
                .removeKey("SKIN_NAME")
                .applyChanges();
    }

    /**
     * Example: with repository /r, URL u and skin name blue, the result is /r/<md5 of u>_blue. It
     * returns null when there is no repository directory, or when the skin name has segments such
     * as ../ that lead the canonical path outside it.
     */
    public static String buildSkinPath(String url, String skinName) {
        File dir = StorageUtils2.getRepoDir();
        if (dir == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(dir.getAbsolutePath());
            sb.append(File.separator);
            sb.append(FileHasher.md5(url));
            sb.append("_");
            sb.append(skinName);
            String path = sb.toString();
            return isInsideDir(dir, new File(path)) ? path : null;
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. The added
     * trailing separator stops a sibling such as /repo2 from passing as inside /repo. An
     * IOException from canonicalisation counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Matches by substring on file names, so the temporary _dld file of an unfinished download
     * also counts. A short name such as blue matches any file name that contains it.
     */
    public static boolean hasSkinFile(String skinName) {
        boolean has = false;
        File dir = StorageUtils2.getRepoDir();
        if (dir != null) {
            File[] skinFiles = dir.listFiles();
            if (skinFiles != null) {
                for (File f : skinFiles) {
                    if (f.isFile()) {
                        if (f.getName().contains(skinName)) {
                            has = true;
                            break;
                        }
                    }
                }
            }
        }
        return has;
    }

    /**
     * Returns null when there is no repository directory or it cannot be listed. Returns an empty
     * list when it lists but nothing matches. Uses the same substring rule as hasSkinFile.
     */
    @Nullable
    public static List<File> findSkinFiles(String skinName) {
        List<File> files = null;
        File dir = StorageUtils2.getRepoDir();
        if (dir != null) {
            File[] skinFiles = dir.listFiles();
            if (skinFiles != null) {
                files = new ArrayList<>();
                for (File f : skinFiles) {
                    if (f.isFile()) {
                        if (f.getName().contains(skinName)) {
                            files.add(f);
                        }
                    }
                }
            }
        }
        return files;
    }
}
