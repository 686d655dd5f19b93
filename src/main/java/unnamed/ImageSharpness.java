/*
 * edgeEnergy shrinks the bitmap, reads all its pixels once, turns each into a gray level with gray
 * and averages the squared differences to the right and lower neighbours; a null bitmap scores
 * 0.0.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Sharpness of a photo as edge energy: the mean squared brightness step between neighbouring
 * pixels (right and below). Blurry photos have small steps, so low values mean blur.
 */
public class ImageSharpness {
    private static final int MAX_SIDE = 400;

    public static Double edgeEnergy(Bitmap bitmap) {
        if (bitmap == null) {
            return 0.0;
        }
        // Measured on a copy at most 400 px on its longer side, to keep the work small.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Never below 2, so there is always a neighbour pair; a 4000x3000 photo gives scale 0.1
        // and a 400x300 copy, while 300x200 keeps scale 1.
        int w = Math.max(2, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(2, Math.round(bitmap.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        double sum = 0;
        long count = 0;
        // Stops one short of the last row and column because each pixel is compared with its right
        // and lower neighbour; 400x300 gives 399*299 pairs.
        for (int y = 0; y < h - 1; y++) {
            for (int x = 0; x < w - 1; x++) {
                int g = gray(pixels[y * w + x]);
                int dx = gray(pixels[y * w + x + 1]) - g;
                int dy = gray(pixels[(y + 1) * w + x]) - g;
                sum += dx * dx + dy * dy;
                count++;
            }
        }
        return count == 0 ? 0.0 : sum / count;
    }

    private static int gray(int color) {
        // Integer luma with weights 299, 587 and 114 per thousand, giving 0 to 255; pure white
        // gives 255.
        return (((color >> 16) & 0xff) * 299 + ((color >> 8) & 0xff) * 587 + (color & 0xff) * 114) / 1000;
    }
}
