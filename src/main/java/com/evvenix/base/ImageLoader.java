/*
 * Loads images for ImageViews on a shared pool of five threads. It checks a shared memory cache
 * first, then the disk cache, then the network. Each instance has its own pause flags and a
 * Handler, and results reach the listener through that Handler. Because new Handler() binds to the
 * constructing thread's Looper, an ImageLoader must be created on a thread that has one, normally
 * the UI thread. pause() holds back queued work; resume() followed by wakeLoaders() lets it
 * continue.
 */
package com.evvenix.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.evvenix.xyq.GameApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * Static, so every ImageLoader instance shares one memory cache keyed by URL.
     */
    private static ImageCache memoryCache = new ImageCache(GameApplication.context, "imageCache");

    public static ExecutorService executor = Executors.newFixedThreadPool(5);

    private Object pauseLock = new Object();
    private boolean running = true;
    private boolean loadingEnabled = true;

    final Handler mainHandler = new Handler();

    private int minSize = 0;
    private int maxSize = 0;

    /**
     * Sets the size range; ignored when minSize is larger than maxSize.
     */
    public void setSizeRange(int minSize, int maxSize) {
        if (minSize <= maxSize) {
            this.minSize = minSize;
            this.maxSize = maxSize;
        }
    }

    /**
     * 恢复图片加载
     */
    public void resume() {
        // resume does not notify, so tasks already waiting on pauseLock stay blocked until
        // wakeLoaders is called.
        running = true;
        loadingEnabled = true;
    }

    /**
     * 禁用图片加载
     */
    public void pause() {
        running = false;
        loadingEnabled = false;
    }

    /**
     * 唤醒线程的方法
     */
    public void wakeLoaders() {
        // Sets only running, not loadingEnabled. After pause(), tasks woken here skip their load,
        // so call resume() first when queued images should still load.
        running = true;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /**
     * 图片加载
     */
    public void loadImage(final ImageView view, final String url, final ImageLoadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (!running) {
                    synchronized (pauseLock) {
                        try {
                            while (!running) {
                                pauseLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A task that is interrupted while waiting, or woken while loading is disabled,
                // drops its image without calling the listener.
                if (running && loadingEnabled) {
                    loadImageInternal(view, url, listener);
                }
            }
        });
    }

    private void loadImageInternal(final ImageView view, final String url, final ImageLoadListener listener) {
        final Drawable cached = getCachedDrawable(url);

        if (cached != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the handler's thread, so pausing after the load finished
                    // suppresses the callback.
                    if (running) {
                        listener.onLoaded(view, cached);
                    }
                }
            });
        } else {
            try {
                final Drawable downloaded = downloadDrawable(url);
                if (downloaded != null) {
                    cacheDrawable(url, downloaded);
                }
                // Posted even when the download yields null, so listeners must accept a null
                // drawable.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (running) {
                            listener.onLoaded(view, downloaded);
                        }
                    }
                });
            } catch (IOException e) {
                // Unlike the success path, errors are delivered even while paused.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(view);
                    }
                });
                e.printStackTrace();
            }
        }
    }

    private Drawable downloadDrawable(String src) throws IOException {
        // getLocalPath downloads into the disk cache on a miss, so the usual route is network,
        // then file, then decode.
        String path = DiskCache.getLocalPath(src, DiskCache.TYPE_IMAGE);
        Drawable result = null;

        if (path != null) {
            File file = new File(path);
            FileInputStream in = new FileInputStream(file);
            try{
                result = Drawable.createFromStream(in, "src");
                if (result == null) {
                    // Incorrect image file stored in cache.
                    file.delete();
                }
            }catch(OutOfMemoryError e){
                e.printStackTrace();
                System.gc();
            } finally {
                in.close();
            }
        } else {
            // Failed to pickup image file from cache so fetch from server.
            result = Drawable.createFromStream((InputStream) new URL(src).getContent(), "src");
        }
        return result;

    }
    /**
     * Each hit wraps the cached bitmap in a new BitmapDrawable; a null url or a cache miss gives
     * null.
     */
    public Drawable getCachedDrawable(String url) {
        Drawable result = null;

        if (url != null) {
            Bitmap bitmap = memoryCache.getBitmap(url);
            if (bitmap != null) {
                result = new BitmapDrawable(bitmap);
            }
        }
        return result;
    }

    public void cacheDrawable(String url, Drawable drawable) {

        // Expects a BitmapDrawable; any other Drawable type makes the cast throw.
        memoryCache.putBitmap(url, ((BitmapDrawable) drawable).getBitmap());
    }

    public interface ImageLoadListener {

        void onLoaded(ImageView view, Drawable drawable);

        void onError(ImageView view);
    }

    /**
     * Load the image from the assets, falling back to loading it remotely.
     */
    public void loadAssetImage(ImageView view, String url, ImageLoadListener listener, Context context, String subDir) {
        // Runs synchronously on the calling thread and sets the view directly, so call it from the
        // UI thread.
        if (view == null || url == null) {
            return;
        }

        final Drawable cached = getCachedDrawable(url);

        if (cached != null) {
            view.setImageDrawable(cached);
        } else {
            try {
                // The asset name is the URL's last path segment, so url ".../a/icon.png" with
                // subDir "img/" opens "img/icon.png".
                int start = url.lastIndexOf("/");
                String name = url.substring(start + 1, url.length());
                Drawable drawable = Drawable.createFromStream(context.getAssets().open(subDir + name), null);
                view.setImageDrawable(drawable);
                // Cached under the URL, not the asset path, so later loadImage calls for the same
                // URL hit memory.
                cacheDrawable(url, drawable);
            } catch (Exception e) {
                // Any failure, including a missing asset or a null decode that makes cacheDrawable
                // throw, falls back to the asynchronous loadImage.
                Log.d(ImageLoader.class.getName(), "loadImageAssertRemote " + url);
                loadImage(view, url, listener);
            }
        }

    }
}
