/*
 * Keeps decoded bitmaps in one process-wide LRU cache keyed by string and weighed in kilobytes.
 * The cache is a static field, so every ImageCache reference shares it; the lazily created
 * singleton runs initCache, which is also public and returns at once when the cache already
 * exists. Null keys, or null bitmaps on put, throw IllegalArgumentException.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

@Deprecated
public class ImageCache {

    private static LruCache<String,Bitmap> bitmapCache = null;

    private ImageCache(){
        initCache();
    }

    public static ImageCache getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder{
        static ImageCache INSTANCE = new ImageCache();
    }

    public void putBitmap(String source,Bitmap bitmap) {
        if (bitmapCache != null) {
            if(source == null)
                throw new IllegalArgumentException("ImageCache putImage method key is null");
            if(bitmap == null)
                throw new IllegalArgumentException("ImageCache putImage method bitmap is null");
            bitmapCache.put(source, bitmap);
        }
    }

    public Bitmap getBitmap(String source) {
        if (bitmapCache != null) {
            if(source == null)
                throw new IllegalArgumentException("ImageCache getBitmapFromCache, key is null");
            return bitmapCache.get(source);
        }
        return null;
    }

    public static void initCache(){
        if (bitmapCache != null) {
            return;
        }
        // an eighth of the maximum heap, in KB
        int maxMemory = (int) ((Runtime.getRuntime().maxMemory()/1024));
        // Example: a 256 MB heap gives 262144 KB, so the cache holds up to 32768 KB of bitmaps.
        int cacheSize = maxMemory/8;
        AppLog.logDebug("ImageCache", "cacheSize is " + cacheSize);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key, value);
            }

            protected int bitmapSize(String key, Bitmap value) {
                // Weight in KB, truncated: a 1000x1000 ARGB_8888 bitmap has 4000 row bytes, so
                // 4000*1000/1024 = 3906; anything under 1 KB weighs 0.
                return value == null ? 1 : value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

}
