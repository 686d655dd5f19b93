/*
 * Scales bitmaps down and writes them as JPEG files at quality JPEG_QUALITY. compressBitmap is the
 * shared writer: saveCompressed, saveCompressedAlt and compressFile all pass MAX_WIDTH to it, and
 * compressFile also decodes a source path first and deletes the source once output exists.
 * scaleToMaxWidth and scaleToFit only return resized bitmaps. compressToNewPath lowers memory use
 * by decoding with a sample size before writing. No method recycles a bitmap passed in by the
 * caller.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件压缩类
 */
@Deprecated
public class ImageCompressor {
    private static final String TAG = "ImageCompressor";
    /**
     * MAX_WIDTH caps the output width for every compressBitmap caller here; MAX_HEIGHT is read
     * only by compressToNewPath for sampling.
     */
    private static final int MAX_WIDTH = 1000;
    private static final int MAX_HEIGHT = 1000;
    private static final int JPEG_QUALITY = 80;
    private static final int THUMB_MAX_WIDTH = 1000;
    private static final int THUMB_MAX_HEIGHT = 1000;
    private static final int THUMB_QUALITY = 80;

    /**
     * 压缩文件到指定长度
     */
    public static void saveCompressed(Bitmap bitmap, String outfile) {
        // Behaves the same as saveCompressedAlt.
        compressBitmap(bitmap, MAX_WIDTH, outfile);
    }

    /**
     * 压缩文件、删去源文件
     *
     * @param infile 文件路径
     * @return 压缩后的文件路径
     */
    public static String compressFile(String infile) {
        // Example: /a/b.png becomes /a/b_compressed.jpg. infile must contain a '.', otherwise
        // lastIndexOf gives -1 and substring throws outside the try.
        String outfile = infile.substring(0, infile.lastIndexOf('.')) + "_compressed.jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(infile, null);
        compressBitmap(bitmap, MAX_WIDTH, outfile);
        try {
            // 删除
            File file = new File(infile);
            // Deletes the source only if decoding worked and the output is non-empty, because
            // compressBitmap opens outfile before touching the bitmap and can leave an empty file
            // behind. The output path is returned in either case.
            if (file.exists() && bitmap != null && new File(outfile).length() > 0) {
                file.delete();
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "deleting file " + infile + ", error: " + e);
        }
        return outfile;
    }

    /**
     * 保存压缩文件(调用compress)
     */
    public static void saveCompressedAlt(Bitmap bitmap, String outfile) {
        compressBitmap(bitmap, MAX_WIDTH, outfile);
    }

    /**
     * 压缩图片并保存到指定路径
     */
    public static void compressBitmap(Bitmap bitmap, int maxWidth, String outfile) {
        AppLog.logDebug(TAG, "start compressBitmap");
        File file = new File(outfile);
        FileOutputStream os = null;
        try {
            // The stream is opened before any bitmap call, so even a failure below creates or
            // truncates outfile.
            os = new FileOutputStream(file);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            AppLog.logDebug(TAG, "Origin size: width is " + width + " height is " + height);
            // Example: 3000x2000 with maxWidth 1000 gives scale 0.333 and targetHeight 666, which
            // keeps the aspect ratio. Widths at or below maxWidth are written unscaled.
            if (width > maxWidth) {
                float scale = (float) maxWidth / width;
                int targetHeight = (int) (height * scale);
                AppLog.logDebug(TAG, "compressing bitmap, scale is " + scale + " targetHeight is " + targetHeight);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, targetHeight, true);

                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);

                // Only the temporary scaled copy is recycled; the caller's bitmap stays usable.
                if (scaledBitmap != bitmap) {
                    scaledBitmap.recycle();
                }
            } else {
                AppLog.logDebug(TAG, "saving cropped image");
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
            }
            os.flush();
        } catch (Exception e) {
            AppLog.logVerbose(TAG, e.toString());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        AppLog.logDebug(TAG, "stop compressBitmap");
    }

    /**
     * 宽度超过1200时按比例缩放，否则原样输出
     */
    public static Bitmap scaleToMaxWidth(Bitmap bitmap) {
        Bitmap scaledBitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        AppLog.logDebug(TAG, "Origin size: width is " + width + " height is " + height);
        // Example: 2400x1800 gives scale 0.5 and a 1200x900 result. At 1200 or less the same
        // instance is returned, so callers must compare the result with the input before recycling
        // either.
        if (width > 1200) {
            float scale = (float) 1200 / width;
            int targetHeight = (int) (height * scale);
            AppLog.logDebug(TAG, "compressing bitmap, scale is " + scale + " targetHeight is " + targetHeight);
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1200, targetHeight, true);
        } else {
            scaledBitmap = bitmap;
        }
        return scaledBitmap;
    }

    /**
     * Scale the bitmap to fit the given maxHeight and maxWidth.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width > maxWidth || height > maxHeight) {
            float widthRatio = (float) maxWidth / width;
            float heightRatio = (float) maxHeight / height;
            float scaleRatio;
            // The smaller ratio is the one that makes both sides fit. Example: 2000x1000 into
            // 1000x1000 gives ratios 0.5 and 1.0, so the result is 1000x500; the parameters are
            // reused as the target size.
            if (widthRatio < heightRatio) {
                //如果 bitmap 宽度较大则按 宽度缩放
                scaleRatio = widthRatio;
                maxHeight = (int) (height * scaleRatio);
            } else {
                scaleRatio = heightRatio;
                maxWidth = (int) (width * scaleRatio);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
        }
        // A bitmap already inside both limits is returned as is.
        return bitmap;
    }

    /**
     * 按采样率压缩图片并保存到新路径
     *
     * @param imagePath 原图所在路径
     * @return 压缩后的路径，失败时为null
     */
    public static String compressToNewPath(String imagePath) {
        String compressedPath = null;

        if (!TextUtils.isEmpty(imagePath)) {
            try {
                File file = new File(imagePath);
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the image bounds into options without allocating
                    // pixels. The second pass decodes with the sample size computed from those
                    // bounds.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = LargeImageUtils.calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                    if (bitmap != null) {
                        // Uses a different suffix from compressFile, and the source file is kept.
                        compressedPath = imagePath.substring(0, imagePath.lastIndexOf('.'))
                                + "_compresseded.jpg";

                        FileOutputStream os = new FileOutputStream(compressedPath);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
                        } finally {
                            os.close();
                        }
                        // The decoded bitmap belongs to this method, so it is recycled after
                        // writing.
                        bitmap.recycle();
                    }
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "getCompressedPath, error: " + e.toString());
            }
        }
        // Null when the path is empty, the file is missing or decoding returns null.
        return compressedPath;
    }
}
