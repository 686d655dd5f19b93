/*
 * Decodes images from a stream or a file path into bitmaps that are downsampled to fit a bound.
 * The bound is either given by the caller or taken from the screen size cached in two static
 * fields. Each decode first does a bounds-only pass to read the image size, then picks a
 * power-of-two sample size with calculateInSampleSize, then decodes the pixels with that size. The
 * screen size is fetched on the first decodeStream or decodeFile call, and fetched again while
 * either side is not positive.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Loads large images, scaling them down before returning the bitmap.
 */
@Deprecated
public class LargeImageUtils {
	private static final String TAG = "LoadLargeImageUtils";

	private static int screenWidth;
	private static int screenHeight;

	/**
	 * On API levels above 9 both defaults are 1000; otherwise both are 800, so the fallback bound
	 * is square.
	 */
	private static final int DEFAULT_WIDTH = Build.VERSION.SDK_INT > 9 ? 1000 : 800;
	private static final int DEFAULT_HEIGHT = Build.VERSION.SDK_INT <= 9 ? 800 : 1000;

	/**
	 * When high is true the screen sides are swapped, so the bound is height by width. Screen size
	 * is looked up again on each call until both sides are positive.
	 */
	public static Bitmap decodeStream(InputStream is, boolean high) {
		if (screenWidth <= 0 || screenHeight <= 0) {
			initScreenSize();
		}
		Bitmap bitmap = null;

		if (high) {
			// The defaults apply only when both screen sides are non-positive; if just one side
			// is, the screen values are still passed.
			if (screenWidth <= 0 && screenHeight <= 0) {
				bitmap = decodeStreamScaled(is, DEFAULT_WIDTH, DEFAULT_HEIGHT);
			} else {
				bitmap = decodeStreamScaled(is, screenHeight, screenWidth);
			}
		} else {
			if (screenWidth <= 0 && screenHeight <= 0) {
				bitmap = decodeStreamScaled(is, DEFAULT_WIDTH, DEFAULT_HEIGHT);
			} else {
				bitmap = decodeStreamScaled(is, screenWidth, screenHeight);
			}
		}

		return bitmap;
	}

	public static Bitmap decodeStreamScaled(InputStream is, int w, int h) {
		try {
			// The whole stream is copied into memory because the data is decoded twice, once for
			// bounds and once for pixels, and a plain InputStream need not support rewinding.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] byBuff = new byte[1024*1024];// 1M

			int readLength = 0;
			while ((readLength = is.read(byBuff)) != -1) {
				baos.write(byBuff, 0, readLength);
			}

			is.close();
			baos.close();

			byte[] bytes = baos.toByteArray();

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);

			opt.inJustDecodeBounds = false;
			opt.inSampleSize = calculateInSampleSize(opt, w, h);

			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
		} catch (Exception e) {
			AppLog.logVerbose(TAG, "getScaledBitmapFromStream, error: " + e.toString());
		}
		return null;
	}

	public static Bitmap decodeFile(final String pathName, boolean high) {
		if (screenWidth <= 0 || screenHeight <= 0) {
			initScreenSize();
		}

		Bitmap bitmap = null;

		if (high) {
			if (screenWidth <= 0 && screenHeight <= 0) {
				// In high mode without a screen size, the defaults are passed height first, like
				// the screen-side swap below; since the two defaults are equal, the bound is the
				// same either way.
				bitmap = decodeFileScaled(pathName, DEFAULT_HEIGHT, DEFAULT_WIDTH);
			} else {
				bitmap = decodeFileScaled(pathName, screenHeight, screenWidth);
			}
		} else {
			if (screenWidth <= 0 && screenHeight <= 0) {
				bitmap = decodeFileScaled(pathName, DEFAULT_WIDTH, DEFAULT_HEIGHT);
			} else {
				bitmap = decodeFileScaled(pathName, screenWidth, screenHeight);
			}
		}

		return bitmap;
	}

	/**
	 * Ignores the screen size and always bounds by the defaults, for example 1000 by 1000 on API
	 * levels above 9.
	 */
	public static Bitmap decodeFileDefault(final String pathName) {
		return decodeFileScaled(pathName, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	public static Bitmap decodeFileScaled(final String pathName, int w, int h) {
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, opt);

		opt.inJustDecodeBounds = false;
		opt.inSampleSize = calculateInSampleSize(opt, w, h);

		return BitmapFactory.decodeFile(pathName, opt);
	}

	/**
	 * The results stay in the static fields, so later calls reuse them once both are positive.
	 */
	private static void initScreenSize() {
		int screenWidth = ScreenUtils.getScreenWidth(LeshangxueApplication.getGlobalContext());
		int screenHeight = ScreenUtils.getScreenHeight(LeshangxueApplication.getGlobalContext());
		LargeImageUtils.screenWidth = screenWidth;
		LargeImageUtils.screenHeight = screenHeight;
	}

	/**
	 * Returns the smallest power of two s for which half the height divided by s is at most h and
	 * half the width divided by s is at most w. For example, take a 4000 by 3000 image with w 1000
	 * and h 800: the halves are 2000 and 1500, and 1500 is above 800, so s becomes 2. Then 1000
	 * and 750 fit, so 2 is returned and the decode is 2000 by 1500. An image already within the
	 * bound gets 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options opt, int w, int h) {
		final int height = opt.outHeight;
		final int width = opt.outWidth;
		int inSampleSize = 1;

		if (height > h || width > w) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize > h) || (halfWidth / inSampleSize > w)) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Performs the same computation as calculateInSampleSize.
	 */
	public static int calculateSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;

		int sampleSize = 1;
		if (height > maxHeight || width > maxWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / sampleSize) > maxHeight || (halfWidth / sampleSize) > maxWidth) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}
}
