package im.xinda.youdu.ui.loader;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Class representing an in-memory cache of Bitmaps
 */
public class BitmapCache {
    private LruCache<String, Bitmap> cache;

    /**
     * @param maxSize Maximum number of bytes to allocate for the cache.
     */
    /*package*/ BitmapCache(final int maxSize) {
        cache = new LruCache<String, Bitmap>(maxSize) {
            // Entry size in bytes: the bitmap plus the key's characters
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // Characters are counted at two bytes each, so this total is in the same unit as
                // maxSize.
                return bitmap.getByteCount() + key.length() * 2;
            }

            @Override
            protected void entryRemoved(final boolean evicted, final String key, final Bitmap oldValue, final Bitmap newValue) {}
        };
    }

    /**
     * Remove an item from the cache
     * @param name the uri
     */
    protected synchronized void removeBitmap(final String name) {
        cache.remove(name);
    }

    /**
     * Add a Bitmap to the cache
     * @param name  The uri referring to the bitmap
     * @param bitmap  The bitmap
     */
    protected synchronized void putBitmap(final String name, final Bitmap bitmap) {
        // Null names or bitmaps are skipped without storing anything.
        if (name != null && bitmap != null) {
            cache.put(name, bitmap);
        }
    }

    /**
     * Get the bitmap associated with the provided uri.
     * @param name the uri
     * @return  the cached bitmap, or null if it is missing or recycled.
     */
    protected Bitmap getBitmap(final String name) {
        // This read is not synchronized, unlike the writes; the removal below takes the lock.
        Bitmap bitmap = cache.get(name);
        // A recycled bitmap cannot be drawn, so it is dropped from the cache and reported as
        // missing.
        if (bitmap == null || bitmap.isRecycled()) {
            removeBitmap(name);
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public String toString() {
        return cache.toString();
    }

    /**
     * Clears the image cache.
     */
    public synchronized void clear() {
        cache.evictAll();
        // Runs pending finalizers right after the entries are released.
        System.runFinalization();
    }

    /**
     * Trims the cache down to (100 - percent) percent.
     * @param percent the percentage to trim away, from 0 to 100.
     */
    public synchronized void trimToPercent(final int percent) {
        if (percent >= 0 && percent <= 100) {
            // Integer division runs first: a max size of 250 trimmed by 30 percent gives 250 / 100
            // * 70 = 140, not 175.
            cache.trimToSize(cache.maxSize() / 100 * (100 - percent));
            System.runFinalization();
        }
    }
}
