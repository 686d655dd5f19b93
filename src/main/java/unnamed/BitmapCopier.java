/*
 * Makes an independent ARGB_8888 copy of a bitmap by reading all its pixels into an int array and
 * writing them into a new bitmap of the same size.
 */
package unnamed;

import android.graphics.Bitmap;

public class BitmapCopier {

    /**
     * 创建一个Bitmap副本并返回
     */
    public static Bitmap copyBitmap(Bitmap source)
    {
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

        Bitmap newBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pixels, 0, newBitmap.getWidth(), 0, 0, newBitmap.getWidth(), newBitmap.getHeight());

        return newBitmap;
    }
}
