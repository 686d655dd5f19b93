/*
 * Looks the file's path up in the external images table and builds a content Uri from the matching
 * row's id.
 */
package unnamed;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

/**
 * Turns a file:// Uri of a picked picture into the content:// Uri the media store holds for it.
 */
public class MediaPathUtil {

    /** The media store's Uri of the image at the file Uri's path, or null when it holds none. */
    public static Uri getMediaUriFromFilePath(Uri fileUri) {
        // A Uri with no path, such as an opaque one, gives null at once.
        String path = fileUri.getPath();
        if (path == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Matches the DATA column exactly, so a path that differs in any character finds
            // nothing.
            cursor = LeshangxueApplication.getGlobalContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                // Only the first match counts; id 42 gives the external images Uri with /42
                // appended.
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
        } catch (RuntimeException e) {
            // Query failures, such as a SecurityException without storage permission, are logged
            // and give null.
            AppLog.logVerbose("MediaPathUtil", "query failed " + e);
        } finally {
            // Runs on every path, including the early return with a found id.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
