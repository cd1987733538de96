/*
 * An in-memory LRU cache of bitmaps keyed by string and sized in kilobytes. Its capacity is one
 * eighth of the VM's maximum heap, and each entry weighs its pixel bytes divided by 1024. Volley's
 * ImageLoader stores into it through putBitmap.
 */
package fr.welmevio.solemwf.com.web;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

import fr.welmevio.solemwf.data_model.App;

public class LruBitmapCache extends LruCache<String, Bitmap>
        implements ImageLoader.ImageCache {

    private static int getDefaultLruCacheSize(App app) {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory / 8;
    }

    public LruBitmapCache(App app) {
        this(getDefaultLruCacheSize(app));
    }

    private LruBitmapCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Integer kilobytes, so the unit matches the capacity; a 1000x1000 bitmap with 4000 row
        // bytes counts as 3906.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    public Bitmap getCachedBitmap(String key){
        return get(key);
    }

    @Override
    public Bitmap getBitmap(String key) {
        return null;
    }

    public String getCachedKey(String s) {
        int maxWidth = 0;
        int maxHeight = 0;
        int scaleType = 7;
        int length = s.length() + 12;
        StringBuilder stringBuilder = new StringBuilder(length);
        // For example "a.png" gives "#W0#H0#S7a.png".
        stringBuilder.append("#W").append(maxWidth).append("#H").append(maxHeight).append("#S").append(scaleType).append(s);
        return stringBuilder.toString();
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

}
