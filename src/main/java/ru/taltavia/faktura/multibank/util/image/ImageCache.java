package ru.taltavia.faktura.multibank.util.image;

import android.graphics.Bitmap;

import androidx.collection.LruCache;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Iterator;

import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Кэш картинок в памяти (LRU по размеру в килобайтах); один на тег, хранится в FragmentCache активити.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> memoryCache;

    private ImageCache(int memCacheSizeKb) {
        memoryCache = new LruCache<String, Bitmap>(memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static ImageCache getInstance(FragmentManager fm, int memCacheSizeKb, String tag) {
        FragmentCache fragmentCache = FragmentCache.getInstance(fm);
        ImageCache cache = fragmentCache.imageCaches.get(tag);
        if (cache == null) {
            cache = new ImageCache(memCacheSizeKb);
            fragmentCache.imageCaches.put(tag, cache);
        }
        return cache;
    }

    /**
     * Освобождает память кэшей картинок, чьи теги начинаются с url (экран с ними закрыт)
     */
    public static void setCacheExpires(String url) {
        FragmentActivity activity = FakturaApp.getInstance().getCurrentBaseActivity();
        FragmentCache fragmentCache = activity == null ? null
                : (FragmentCache) activity.getSupportFragmentManager().findFragmentByTag(FragmentCache.TAG);
        if (fragmentCache == null) {
            return;
        }
        Iterator<String> tags = fragmentCache.imageCaches.keySet().iterator();
        while (tags.hasNext()) {
            String tag = tags.next();
            if (tag.startsWith(url)) {
                fragmentCache.imageCaches.get(tag).memoryCache.evictAll();
                tags.remove();
            }
        }
    }

    public boolean hasBitmapInMemCache(String key) {
        return memoryCache.get(key) != null;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }
}
