/*
 * Keeps decoded bitmaps in one static LRU map that every instance shares; the constructor ignores
 * its arguments, so all instances see the same entries, and clear() empties them for all.
 */
package com.evvenix.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded pictures by URL, sized to an eighth of the heap.
 */
public class ImageCache {
    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Entries are counted in bytes to match the byte limit, so a 64 MB heap allows 8 MB of
            // pixels.
            return value.getByteCount();
        }
    };

    public ImageCache(Context context, String name) {
    }

    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public static void clear() {
        cache.evictAll();
    }
}
