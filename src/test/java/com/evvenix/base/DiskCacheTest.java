/*
 * Checks the disk cache for images and videos: where a URL's file lives, that an interrupted
 * download is not kept, and that reading a cached image through ImageLoader closes the file
 * afterwards. The last two tests need mounted external storage. They use a local socket or a file
 * placed in the cache instead of the network.
 */
package com.evvenix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import com.evvenix.server.TestServer;
import com.evvenix.xyq.GameApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    @Test
    public void pathsFollowTheTypeAndTheHashOfTheUrl() {
        String url = "http://img/a.png";
        // This is the expected hash of url. Its first two hex characters name the subfolder, so
        // files spread over up to 256 folders.
        String md5 = "dcbbff85b87f5fc94ae8263f3549ec25";
        String[] image = DiskCache.getPaths(url, DiskCache.TYPE_IMAGE);
        assertEquals(AppConstants.IMAGE_DIR + md5.substring(0, 2) + "/", image[0]);
        assertEquals(image[0] + md5 + ".azgi", image[1]);
        assertEquals(AppConstants.VIDEO_DIR + md5.substring(0, 2) + "/" + md5 + ".azgv", DiskCache.getPaths(url, DiskCache.TYPE_VIDEO)[1]);
        assertEquals("", DiskCache.getPaths(url, 9)[1]);
        assertNull(DiskCache.getPaths(null, DiskCache.TYPE_FILE)[1]);
    }

    @Test
    public void aDownloadCutShortLeavesNothingCached() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(AppConstants.IMAGE_DIR).mkdirs();
        TestServer.installAndroidUrlContent();
        final ServerSocket server = new ServerSocket(0);
        // The server accepts one connection and reads the request. It then announces a chunk of
        // 0x400 = 1024 bytes, sends only the ten bytes of "part of it" and closes, so the body
        // ends early.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n\r\n400\r\npart of it".getBytes());
            } catch (IOException e) {
            }
        }).start();
        TestServer.proxyTo(server.getLocalPort());
        try {
            assertNull(DiskCache.getLocalPath("http://img/cut.png", DiskCache.TYPE_IMAGE));
        } finally {
            TestServer.clearProxy();
            server.close();
        }
        assertFalse(DiskCache.isCached("http://img/cut.png", DiskCache.TYPE_IMAGE));
    }

    @Test
    public void anImageReadFromTheDiskCacheLeavesNoFileOpen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = "http://img/disk.png";
        // The picture sits straight at the cache path, so the loader finds it on disk and never
        // goes to the network.
        File file = new File(DiskCache.getPaths(url, DiskCache.TYPE_IMAGE)[1]);
        file.getParentFile().mkdirs();
        Files.copy(GameApplication.appContext.getAssets().open("hero/pic/heros/hero_1.png"), file.toPath());
        final Drawable[] loaded = new Drawable[1];
        new ImageLoader().loadImage(null, url, new DefaultImageListener() {
            @Override
            public void onLoaded(ImageView view, Drawable drawable) {
                loaded[0] = drawable;
            }
        });
        TestServer.waitFor(() -> loaded[0] != null);
        // Every open descriptor of the process is listed under /proc/self/fd, and none may still
        // resolve to the cached file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
