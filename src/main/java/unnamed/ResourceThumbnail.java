/*
 * Decodes a drawable resource through the application context and scales it to a 150-pixel square,
 * stretching it when the aspect ratio differs.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

public class ResourceThumbnail {
    private int size = 150;

    public Bitmap loadThumbnail(final int res) {
        final Bitmap source = BitmapFactory.decodeResource(LeshangxueApplication.getGlobalContext().getResources(), res);
        final Bitmap result = Bitmap.createScaledBitmap(source, size, size, true);
        // createScaledBitmap can return the source itself when no scaling is needed, and recycling
        // it then would free the returned bitmap.
        if (result != source) {
            source.recycle();
        }
        return result;
    }
}
