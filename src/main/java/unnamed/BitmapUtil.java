package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class BitmapUtil
{
    private static final String TAG = "BitmapUtil";

    /**
     * Devices above API level 9 get 1000 pixels and older ones 800. DEFAULT_HEIGHT follows the
     * same rule, so the default target box is always square.
     */
    public static final int DEFAULT_WIDTH = Build.VERSION.SDK_INT > 9 ? 1000 : 800;

    public static final int DEFAULT_HEIGHT = Build.VERSION.SDK_INT > 9 ? 1000 : 800;

    /**
     * 默认压缩质量
     */
    private static final int DEFAULT_QUALITY = 80;

    /**
     * Width bound used when saving through saveBitmap; see scaleBitmapToMaxSide for why only the
     * width is limited.
     */
    private static final int DEFAULT_MAX_SIZE = 1000;

    /**
     * Width bound used by scaleBitmapDefault.
     */
    private static final int DEFAULT_MAX_DIMENSION = 1200;

    private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * Zero means not yet read. getScreenWidth fills it on demand and keeps the first positive
     * value; screenHeight works the same way.
     */
    private static int screenWidth = 0;

    private static int screenHeight = 0;

    /**
     * Shared by setImageBytes/getImageBytes and the crop-data aliases. The reference passed in is
     * stored with no copy made here, so the setter's caller and every later reader see the same
     * array.
     */
    private static byte[] imageBytes;

    /**
     * 按屏幕尺寸加载Bitmap，与实际分配的ImageView的尺寸无关；
     * 屏幕尺寸未知时按默认尺寸加载
     */
    public static Bitmap loadScaledBitmap(String url, boolean isLandscape)
    {
        // Landscape passes the screen width as width. Portrait swaps the two, so the same screen
        // box is requested turned ninety degrees.
        if (isLandscape)
        {
            // The default box is used only when both dimensions are unknown. If just one is
            // positive, the other is passed on as zero.
            if(getScreenWidth() <= 0 && getScreenHeight() <= 0) return loadDefaultBitmap(url);
            return loadBitmapSized(url, getScreenWidth(), getScreenHeight());
        }
        if(getScreenHeight() <= 0 && getScreenWidth() <= 0) return loadDefaultBitmap(url);
        return loadBitmapSized(url, getScreenHeight(), getScreenWidth());
    }

    public static Bitmap loadDefaultBitmap(String url)
    {
        return loadBitmapSized(url, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public static Bitmap loadBitmapSized(String url, int width, int height)
    {
        ImageSize targetSize = new ImageSize(width,height);
        // Synchronous: the calling thread waits while the loader fetches the image and decodes it
        // toward the target size.
        return ImageLoader.getInstance().loadImageSync(url, targetSize);

    }



    public static Bitmap loadBitmapFromUri(String url)
    {
        return ImageLoader.getInstance().loadImageSync(url);

    }

    public static Bitmap loadFileBitmap(String url)
    {
        return loadFileBitmapSized(url, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public static Bitmap loadFileBitmapSized(String url, int width, int height)
    {
        if (TextUtils.isEmpty(url)) return null;
        String fullUrl = "file://" + url;
        ImageSize targetSize = new ImageSize(width,height);
        return ImageLoader.getInstance().loadImageSync(fullUrl, targetSize);
    }

    public static Bitmap loadFileBitmapUnsized(String url)
    {
        if (TextUtils.isEmpty(url)) return null;
        String fullUrl = "file://" + url;
        // Same as the sized variant but with no target size, so the decode size is left to the
        // loader's own defaults.
        return ImageLoader.getInstance().loadImageSync(fullUrl);
    }


    /**
     * 压缩originPath, 放在同一目录下, 以"_compressed.jpg"作为结尾, 并删除原文件
     * @param originPath              原始地址
     * @return  新生成的压缩后的图片地址
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static String compressImage(String originPath) throws Exception
    {
        // An empty path is reported and thrown as a NullPointerException before anything on disk
        // is touched.
        if (TextUtils.isEmpty(originPath))
        {
            NullPointerException e = new NullPointerException("originPath is null!");
            CrashReporter2.reportError(e);
            throw e;
        }
        /** 计算压缩后的路径 */
        final String compressedPath = getCompressedPath(originPath);
        /** 压缩该文件 */
        Bitmap bitmap = loadFileBitmap(originPath);
        // A missing or undecodable file gives null here. It is reported and thrown, and the
        // original file stays in place.
        if (bitmap == null || bitmap.isRecycled())
        {
            NullPointerException e = new NullPointerException("can't load bitmap from originPath");

            CrashReporter2.reportError(e);
            throw e;
        }
        // The bitmap is written at its decoded size, within the default box, as JPEG at quality
        // 80. No further scaling happens here.
        saveBitmapJpeg(bitmap, compressedPath);
        /** 释放bitmap资源 */
        bitmap.recycle();
        // The original is deleted only after the write returns normally. If writing throws, the
        // method exits before the recycle and the deletion.
        deleteFile(originPath);

        return compressedPath;
    }


    /**
     * 压缩并保存Bitmap到指定的文件路径
     * @param bitmap        Bitmap
     * @param path          文件路径
     * @throws java.io.IOException
     */
    public static void saveBitmap(Bitmap bitmap, String path) throws Exception
    {
        // Bounds the width at 1000 pixels before writing, so a 3000x1500 bitmap is written as
        // 1000x500.
        saveBitmapScaled(bitmap, path, DEFAULT_MAX_SIZE);
    }

    public static void saveBitmapScaled(Bitmap bitmap, String path, int maxSide) throws Exception
    {
        if (path == null) new IllegalArgumentException("Path is null.");
        Bitmap scaledBitmap = scaleBitmapToMaxSide(bitmap, maxSide);

        // Nothing is written when scaling returns null, which happens for a null or recycled input
        // bitmap.
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) saveBitmapJpeg(scaledBitmap, path);
        // Only a newly created scaled copy is recycled. When no scaling was needed, the same
        // object comes back and the caller's bitmap is left intact.
        if (scaledBitmap != bitmap && scaledBitmap != null) scaledBitmap.recycle();
    }

    public static void saveBitmapJpeg(Bitmap bitmap, String path) throws Exception
    {
        // JPEG at quality 80 with no scaling, unlike saveBitmap.
        saveBitmapWithFormat(bitmap, path, DEFAULT_QUALITY, COMPRESS_FORMAT);
    }

    public static void saveBitmapWithFormat(Bitmap bitmap, String path, int quality, Bitmap.CompressFormat format) throws Exception
    {
        if(bitmap == null)
        {
            NullPointerException e = new NullPointerException("saveBitmapWithQualityAndFormat bitmap is null!");
            CrashReporter2.reportError(e);
            throw e;
        }

        // The file is created or overwritten. If its directory is missing, the stream constructor
        // throws FileNotFoundException, which propagates to the caller.
        File file = new File(path);


        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            bitmap.compress(format, quality, fos);
            fos.flush();
        }
        finally
        {
            // The stream is closed even when compression or flushing throws. A close failure is
            // only printed, while any earlier exception still propagates.
            if(fos != null){
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Unlike saveBitmapWithFormat, failures here are logged and swallowed, so the caller gets no
     * exception when the file is not written. A null bitmap is skipped without logging.
     */
    public static void cacheBitmapToDisk(Bitmap bitmap, String filePath, int quality)
    {
        if (bitmap == null) return;
        AppLog.logDebug(TAG, "Cache in disk "+ filePath);
        FileOutputStream fileOutputStream = null;
        try
        {
            File file = new File(filePath);
            fileOutputStream = new FileOutputStream(file);

            if (fileOutputStream != null)
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                fileOutputStream.flush();
            }
        }
        catch (Exception e)
        {
            AppLog.logVerbose(TAG, e.toString());
        }
        finally
        {
            try
            {
                if (fileOutputStream != null) fileOutputStream.close();
            }
            catch (Exception e)
            {
                AppLog.logVerbose(TAG, "Exception " + e);
            }
        }
    }


    /**
     * 以bitmap自身的尺寸生成内存缓存Key并缓存
     */
    public static void cacheBitmapInMemory(String cacheKey, Bitmap bitmap)
    {
        if(bitmap == null || TextUtils.isEmpty(cacheKey)) return;

        // The key suffix comes from the bitmap's own pixel size. For example, a 640x480 bitmap
        // under key u is stored as u_640x480.
        ImageSize imageSize = new ImageSize(bitmap.getWidth(), bitmap.getHeight());

        cacheBitmapInMemoryWithSize(cacheKey, bitmap, imageSize);
    }

    public static void cacheBitmapInMemoryWithSize(String cacheKey, Bitmap bitmap, ImageSize imageSize)
    {
        if(bitmap == null || TextUtils.isEmpty(cacheKey)) return;

        // A null size falls back to the bitmap's own dimensions, matching cacheBitmapInMemory.
        imageSize = imageSize == null ? new ImageSize(bitmap.getWidth(), bitmap.getHeight()) : imageSize;

        String key = MemoryCacheUtils.generateKey(cacheKey, imageSize);

        MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();

        // Nothing is stored when the loader reports no memory cache.
        if(memoryCache != null)
        {
            memoryCache.put(key, bitmap);

            AppLog.logDebug(TAG, "Cache in memory " + key);
        }
    }


    public static void removeFromMemoryCache(String key)
    {
        // Needs the exact stored key, including the size suffix. A bare URL only matches an entry
        // stored under that very string.
        if(TextUtils.isEmpty(key)) return;

        MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
        if(memoryCache != null) memoryCache.remove(key);
    }


    //必须是完整的缓存Key(url和尺寸)
    public static Bitmap getFromMemoryCache(String key)
    {
        Bitmap bitmap = null;
        if(!TextUtils.isEmpty(key))
        {
            MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
            if(memoryCache != null)
            {
                AppLog.logDebug(TAG, "Will be get bitmap from cache " + key);
                bitmap = memoryCache.get(key);
            }
        }
        return bitmap;
    }

    public static boolean isInMemoryCache(String cacheKey)
    {
        // With no size given, findMemoryCacheKey searches by URI, so this is true when any size of
        // the image is cached.
        return !TextUtils.isEmpty(findMemoryCacheKey(cacheKey, null));
    }

    public static boolean isCachedSizeSufficient(String cacheKey, int showWidth, int showHeight)
    {
        // Reads the width and height from the text after the last '_', split at the last 'x'. The
        // cache counts as sufficient when both are at least 80% of the display size. Example:
        // u_800x600 for a 1000x700 view gives 8000 >= 8000 and 6000 >= 5600, so true; for
        // 1000x800, 6000 < 6400, so false.
        if(TextUtils.isEmpty(cacheKey)) return false;


        int sepIndex = cacheKey.lastIndexOf('_');

        int xIndex = cacheKey.lastIndexOf('x');

        int length = cacheKey.length();

        // Needs an 'x' after the last '_'. Keys without that shape skip parsing and fall through
        // to the final return.
        if(sepIndex > -1 && xIndex > sepIndex && length > xIndex)
        {
            try
            {
                int width = Integer.parseInt(cacheKey.substring(sepIndex+1, xIndex));

                int height = Integer.parseInt(cacheKey.substring(xIndex+1, length));
                /**
                 * 安全系数 0.8
                 */
                return height * 10 >= showHeight * 8 && width * 10 >= showWidth * 8;

            }
            catch (Exception e){
                // Non-numeric parts, such as the empty width in u_x600, are printed and then
                // handled like a key without a size.
                e.printStackTrace();
            }
        }

        // Key中无法解析出尺寸时视为足够
        return true;



    }

    public static String findMemoryCacheKey(String cacheKey, ImageSize imageSize)
    {
        // With a positive size, the exact key is built without checking that anything is stored
        // under it. Otherwise the first key the library's URI lookup returns is used, or null when
        // none is found. Null also comes back for an empty URL or a missing memory cache.
        String key = null;

        MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();

        if(memoryCache != null && !TextUtils.isEmpty(cacheKey))
        {
            if(imageSize != null && imageSize.getWidth() > 0 && imageSize.getHeight() > 0)
            {
                key = MemoryCacheUtils.generateKey(cacheKey, imageSize);
            }
            else
            {
                List<String> keys = MemoryCacheUtils.findCacheKeysForImageUri(cacheKey, memoryCache);
                key = keys != null && !keys.isEmpty() ? keys.get(0) : null;
            }
        }

        return key;
    }


    private static boolean hasCachedKeys(String cacheKey)
    {
        // Same URI lookup as the no-size branch of findMemoryCacheKey, reduced to whether any key
        // was found.
        boolean has = false;
        if(!TextUtils.isEmpty(cacheKey))
        {
            MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();

            if(memoryCache != null)
            {
                List<String> keys = MemoryCacheUtils.findCacheKeysForImageUri(cacheKey, memoryCache);

                has = keys != null && !keys.isEmpty();
            }
        }

        return has;

    }


    public static String buildMemoryCacheKey(String cacheKey, int width, int height)
    {
        // Produces the same url_widthxheight format that cacheBitmapInMemoryWithSize stores under.
        return MemoryCacheUtils.generateKey(cacheKey, new ImageSize(width, height));
    }

    public static void clearCaches()
    {
        ImageLoader imageLoader = ImageLoader.getInstance();

        // Only the memory cache is cleared and the disk cache is kept. System.gc afterwards only
        // requests a collection.
        imageLoader.clearMemoryCache();

        System.gc();

    }



    public static File findDiskCacheFile(String cacheKey)
    {
        File result = null;
        DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
        if(diskCache != null && cacheKey != null)
        {
            // Gives the cached file for the key. The result stays null when there is no disk cache
            // or the key is null.
            result = DiskCacheUtils.findInCache(cacheKey, diskCache);
        }
        return result;
    }

    public static void saveToDiskCache(String key, Bitmap bitmap) throws IOException
    {
        // Null keys and null or recycled bitmaps are skipped without error. Errors from saving
        // propagate as IOException.
        if(key != null && bitmap != null && !bitmap.isRecycled())
        {
            DiskCache diskCache = ImageLoader.getInstance().getDiskCache();

            diskCache.save(key, bitmap);
        }
    }

    /**
     * 把bitmap安装默认的最大尺寸进行缩放，
     * 这里没要OOM异常的处理，这个需要调用者自己捕获异常并处理
     */
    public static Bitmap scaleBitmapDefault(Bitmap bitmap)
    {
        return scaleBitmapToMaxSide(bitmap, DEFAULT_MAX_DIMENSION);
    }

    public static Bitmap scaleBitmapToMaxSide(Bitmap bitmap, int maxSide)
    {
        // Only the width is bounded, because the height bound is Integer.MAX_VALUE. At 1000, a
        // 1500x3000 bitmap becomes 1000x2000, and a 900x3000 one is returned unchanged.
        return scaleBitmapToBox(bitmap, maxSide, Integer.MAX_VALUE);
    }


    /**
     * 把bitmap缩放到指定尺寸以内，保持原有长宽比.
     */
    public static Bitmap scaleBitmapToBox(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        // Null or recycled input gives null. A bitmap already within both bounds comes back as the
        // same object, not a copy.
        if (bitmap == null || bitmap.isRecycled()) return null;

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        if (width > maxWidth || height > maxHeight)
        {
            Bitmap oldBitmap = bitmap;
            float heightScale = maxHeight / (float) height;
            float widthScale = maxWidth / (float) width;

            // A zero bound on one side means scaling from the other side alone. With maxWidth 0
            // and maxHeight 300, a 600x400 bitmap becomes 450x300.
            if (maxWidth == 0 && maxHeight != 0)
            {
                width = ((int) (width * heightScale));
                height = maxHeight;
            }
            else if (maxHeight == 0 && maxWidth != 0)
            {
                width = maxWidth;
                height = ((int) (height * widthScale));
            }
            else if (maxHeight == 0 && maxWidth == 0)
            {
                // With both bounds zero, the input is returned unscaled.
                return oldBitmap;
            }
            else if (widthScale < heightScale)
            {
                width = maxWidth;
                height = ((int) (height * widthScale));
            }
            else
            {
                width = ((int) (width * heightScale));
                height = maxHeight;
            }

            // Creates a filtered copy and leaves the input unrecycled, so the caller owns both
            // bitmaps.
            bitmap = Bitmap.createScaledBitmap(oldBitmap, width, height, true);
        }

        return bitmap;
    }


    /**
     * 加载显示用的图片。
     */
    public static Bitmap loadBitmapForDisplay(String photoUrl)
    {
        // Same square default box as loadDefaultBitmap.
        return loadBitmapSized(photoUrl, DEFAULT_HEIGHT, DEFAULT_WIDTH);
    }



    public static Bitmap decodeBytes(byte[] data)
    {
        // Bytes BitmapFactory cannot decode give null.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }


    public static Bitmap transformBitmap(Bitmap bitmap, ImageSize size, int rotation, boolean force)
    {
        // A null size makes the target equal to the source, so the scale is 1 and only rotation is
        // applied.
        size = size == null ? new ImageSize(bitmap.getWidth(), bitmap.getHeight()) : size;
        // FIT_INSIDE keeps the whole image within the target. force is passed as the library's
        // stretch flag, which also allows scaling up.
        float scale = ImageSizeUtils.computeImageScale(new ImageSize(bitmap.getWidth(), bitmap.getHeight()), size, ViewScaleType.FIT_INSIDE, force);

        Matrix matrix = new Matrix();

        // A scale of exactly 1 is left out of the matrix.
        if (Float.compare(scale, 1.00f) != 0)
        {
            matrix.setScale(scale, scale);
        }

        if(rotation != 0)
        {
            // postRotate is applied after the scale, so the size is computed on the unrotated
            // image.
            matrix.postRotate(rotation);
        }

        // The source region is the whole bitmap, and the input bitmap is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int angle)
    {
        // Size is kept as is; only the rotation by angle degrees applies.
        return transformBitmap(bitmap, null, angle, false);
    }

    public static Bitmap scaleBitmapToSize(Bitmap bitmap, ImageSize size)
    {
        return transformBitmap(bitmap, size, 0, false);
    }


    public static void displayCollectionImage(ImageView showView, int defaultResId, Collection collection)
    {
        String photoUrl = getCollectionImagePath(collection);

        // Collection images are always cached and start loading without the delay.
        displayImageUrl(showView, defaultResId, photoUrl, true, false);

    }


    public static void displayDiscussionImage(ImageView showView, int defaultRId, Discussion discussion){
        String photoUrl = null;
        if(discussion != null)
            photoUrl = discussion.getFirstThumbnailUrl();

        // With no discussion the URL stays null, which the loader shows as the default image set
        // for empty URIs.
        displayImageUrl(showView, defaultRId, photoUrl, true, false);
    }


    public static void displayQuestionImage(ImageView showView, int defaultResId, Question question, Post post, boolean needCache)
    {
        String photoUrl = getQuestionImagePath(question, post);

        // Question images get the 100 ms delay before loading, and caching follows the caller's
        // flag.
        displayImageUrl(showView, defaultResId, photoUrl, needCache, true);
    }

    public static void displayQuestionImageSized(ImageView showView, int width, int height, int defaultResId, Question question, Post post, boolean needCache)
    {
        String photoUrl = getQuestionImagePath(question, post);

        // The explicit size routes through the size-aware cache path in displayImageInternal.
        displayImageWithOptions(showView, defaultResId, photoUrl, new ImageSize(width, height), needCache, true);
    }


    public static void displayImageUrl(ImageView imageView, int defaultRId, String photoURL, boolean needCache, boolean needAnim)
    {
        displayImageWithOptions(imageView, defaultRId, photoURL, null, needCache, needAnim);

    }


    public static void displayImageWithOptions(ImageView imageView, int defaultRId, String photoURL, ImageSize size, boolean needCache, boolean needAnim)
    {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // One resource serves as the empty-URI, failure and loading image. EXACTLY_STRETCHED
        // scales the decoded image to the target, up if needed, and RGB_565 uses two bytes per
        // pixel with no alpha.
        builder.showImageForEmptyUri(defaultRId).showImageOnFail(defaultRId).showImageOnLoading(defaultRId)
                .showImageForEmptyUri(defaultRId)
                .cacheInMemory(needCache)
                .cacheOnDisk(needCache)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565);

        if(needAnim)
        {
            // needAnim only delays the start of loading by 100 ms; no other option depends on it.
            builder.delayBeforeLoading(100);
        }

        DisplayImageOptions options = builder.build();

        // A given size goes straight to displayImageInternal. Without one, displayImageWithConfig
        // calls it with a null size.
        if(size != null)
        {
            displayImageInternal(photoURL, imageView, options,  null, size);
        }
        else
        {
            displayImageWithConfig(imageView, photoURL, options);
        }

    }

    public static void displayImageCached(ImageView imageView, String photoURL, boolean needCache)
    {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // No placeholder images, and ImageScaleType.NONE keeps the decoded image at its full size.
        builder.cacheInMemory(needCache)
                .cacheOnDisk(needCache)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565);


        DisplayImageOptions options = builder.build();

        displayImageWithConfig(imageView, photoURL, options);

    }




    public static void displayImageWithConfig(ImageView imageView, String photoURL, DisplayImageOptions options)
    {
        displayImageInternal(photoURL, imageView, options,  null, null);

    }


    public static void displayImageInternal(String photoURL, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener, ImageSize size)
    {
        // Cache shortcut, taken only without a listener, because an image set straight from memory
        // here would give a listener no callbacks.
        String key = findMemoryCacheKey(photoURL, size);

        if(!TextUtils.isEmpty(key) && listener == null)
        {
            // A null size accepts any cached version of the URL.
            if(size == null || isCachedSizeSufficient(key, size.getWidth(), size.getHeight()))
            {
                Bitmap cached = getFromMemoryCache(key);
                if(cached != null && !cached.isRecycled())
                {
                    if(size != null && size.getHeight() > 0 && size.getHeight() > 0)
                    {
                        // The cached bitmap is shrunk into the requested box, keeping its aspect
                        // ratio. The scaled copy is not put back into the cache.
                        cached = scaleBitmapToBox(cached, size.getWidth(), size.getHeight());
                    }
                    imageView.setImageBitmap(cached);
                    return;
                }
            }
        }


        ImageSize targetSize = size;

        // Non-positive dimensions are dropped, so the loader derives the size from the view
        // itself.
        if(size == null || size.getHeight() <= 0 || size.getWidth() <= 0)
        {
            targetSize = null;
        }


        ImageLoader loader = ImageLoader.getInstance();

        // true makes the wrapper report the view's actual laid-out size.
        ImageViewAware imageAware = new ImageViewAware(imageView, true);

        // Asynchronous: the loader fetches the image, caches it as the options say, and sets it on
        // the view later.
        loader.displayImage(photoURL, imageAware, options, targetSize, listener, null);
    }



    public static String getCollectionImagePath(Collection collection)
    {
        String photoUrl = null;

        // A question or post takes priority. Otherwise the first image of the question part is
        // used, with a local file name preferred as a file URI over its server URL and no check
        // that the file exists.
        if(collection != null && (collection.getQuestion() != null || collection.getPost() != null))
        {
            photoUrl = getQuestionImagePath(collection.getQuestion(), collection.getPost());
        }
        else if (collection != null
                && collection.getQuestionPart() != null )
        {
            UploadableImage[] images = collection.getQuestionPart().getImages();
            if (images != null && images.length > 0)
            {
                String clientImageName = images[0].getClientImageName();
                String serverPhotoUrl = images[0].getUrl();

                photoUrl = serverPhotoUrl;
                if (!TextUtils.isEmpty(clientImageName)) {
                    photoUrl = "file://" + clientImageName;
                }
            }
        }

        return photoUrl;
    }


    public static String getQuestionImagePath(Question question, Post post)
    {
        String photoUrl = null;

        // Order of preference: an existing local file, then the question's URL, then the post's
        // URL. The result is null when none is found.
        String clientImageName = getLocalQuestionImagePath(question, post);


        if(clientImageName != null)
        {
            photoUrl = "file://" + clientImageName;
        }
        else
        {
            photoUrl = getQuestionImageUrl(question, post);
            if(photoUrl == null) photoUrl = null;
        }



        return photoUrl;
    }

    private static String getQuestionImageUrl(Question question, Post post)
    {
        String photoUrl = null;

        if(question != null)
        {
            photoUrl = question.getPhotoUrl();
        }

        if(photoUrl == null && post != null)
        {
            photoUrl = post.getPhotoUrl();
        }

        return photoUrl;
    }

    private static String getLocalQuestionImagePath(Question question, Post post)
    {
        String clientImageName = null;

        if(question != null)
        {
            // The question's title is read as the candidate local image path.
            clientImageName = question.getTitle();
        }

        if(clientImageName == null && post != null)
        {
            clientImageName = post.getClientImageName();
        }

        if(clientImageName == null && post != null)
        {
            // Last fallback: looks up a question for the post through QuestionManager with the
            // application context and takes that question's title.
            Question postQuestion = QuestionManager.getInstance().getQuestionByPost(post, LeshangxueApplication.getGlobalContext());
            if(postQuestion != null)
            {
                clientImageName = postQuestion.getTitle();
            }

        }

        if(clientImageName != null)
        {
            File file = new File(clientImageName);

            // Missing files and directories are discarded, so getQuestionImagePath falls back to a
            // server URL.
            if(!file.exists() || file.isDirectory())
            {
                clientImageName = null;
            }
        }


        return clientImageName;
    }


    public static String getCompressedPath(String origPath){
        String compressedPath = null;

        if(!TextUtils.isEmpty(origPath))
        {
            // Cuts at the last '.' and appends _compressed.jpg, so /x/img.png becomes
            // /x/img_compressed.jpg.
            int position = origPath.lastIndexOf(".");

            compressedPath = origPath.substring(0, position);
            compressedPath += "_compressed.jpg";
        }

        return compressedPath;
    }


    public static boolean deleteFile(String filePath)
    {

        File file = new File(filePath);

        // True when the file was already absent or is now deleted. False only when an existing
        // file could not be removed.
        return !file.exists() || file.delete();
    }

    public static void deleteScaledFile(String scaledScheme)
    {
        if(scaledScheme != null && scaledScheme.endsWith("_sc.jpg") && scaledScheme.startsWith("file://"))
        {
            scaledScheme = scaledScheme.substring(7, scaledScheme.length());

            deleteFile(scaledScheme);
        }
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth()
    {
        // The lookup repeats on each call while the value is not positive. Once positive, the
        // value is kept for the life of the process, so later size changes are not picked up.
        if(screenWidth <= 0){
            screenWidth =  ScreenUtils.getScreenWidth(LeshangxueApplication.getGlobalContext());
        }
        return screenWidth;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight()
    {
        if(screenHeight <= 0){
            screenHeight = ScreenUtils.getScreenHeight(LeshangxueApplication.getGlobalContext());
            }
        return screenHeight;
    }

    /**
     * 回收bitmap
     * @param bitmap
     */
    public static void recycleBitmap(Bitmap bitmap)
    {
        // Null or already recycled bitmaps are ignored.
        if (bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
    }

    /**
     * set image bytes
     * @param data
     */
    public static void setImageBytes(byte[] data)
    {
        imageBytes = data;
    }
    /**
     * get image bytes
     */
    public static byte[] getImageBytes()
    {
        return imageBytes;
    }

    /**
     * The whiteboard screen's name for getImageBytes: the cropped picture's bytes.
     */
    public static byte[] getCropData()
    {
        return getImageBytes();
    }

    public static void setCropData(byte[] data)
    {
        // Replaces the shared array read by getImageBytes and getCropData.
        setImageBytes(data);
    }
}
