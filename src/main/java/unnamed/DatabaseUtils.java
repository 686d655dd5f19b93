/*
 * Copies the asset only once and never replaces an existing file, so a newer asset never reaches a
 * device that already has the database.
 */
package unnamed;

import android.content.Context;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local databases shipped with the app: a missing one is copied from the assets of the same name
 * into the app's database folder.
 */
public class DatabaseUtils {

    /**
     * @return whether the database file exists afterwards.
     */
    public static boolean ensureDatabase(String name) {
        Context context = LeshangxueApplication.getGlobalContext();
        File target = context.getDatabasePath(name);
        // Any existing file counts as ready, even an empty one.
        if (target.exists()) {
            return true;
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(name);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            // Copies 8 KB at a time until read reports no more bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            AppLog.logVerbose("DatabaseUtils", "copy " + name + " failed: " + e);
            // Deleting the partial file lets the next call retry instead of finding a half-written
            // database.
            target.delete();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
        return true;
    }
}
