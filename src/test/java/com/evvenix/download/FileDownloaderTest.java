/*
 * Drives FileDownloader against the API server replacement and checks how resuming uses the
 * progress recorded in ChunkStore. Each test writes a partial file and a stored chunk by hand,
 * then runs the download to completion. It compares the file byte by byte with what the server
 * serves for the same URL. The URLs reach the local server because the rule makes it the HTTP
 * proxy.
 */
package com.evvenix.download;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvenix.server.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String URL_HD = "http://video.gameapi.example/v/1002_hd.mp4";
    private static final String URL_SHD = "http://video.gameapi.example/v/1002_shd.mp4";
    @Rule
    public final TestServer server = new TestServer();
    private float lastRatio;
    private boolean complete;

    /**
     * Starts a download whose listener records the last progress ratio and completion, then polls
     * until onComplete. complete is reset first because the field is shared between calls within
     * one test.
     */
    private void download(String key, String url, File file) throws Exception {
        complete = false;
        FileDownloader downloader = new FileDownloader(RuntimeEnvironment.getApplication(), new FileDownloader.DownloadListener() {
            public void onProgress(float ratio) { lastRatio = ratio; }
            public void onLength(int total) { }
            public void onError(Exception e) { }
            public void onComplete() { complete = true; }
        });
        downloader.start(key, url, file.getPath(), true);
        waitFor(() -> complete);
    }

    @Test
    public void aResumeFetchesOnlyWhatIsMissingAndANewFileStartsAnew() throws Exception {
        // The bytes read straight from the server for this URL are the reference for the
        // downloaded file.
        InputStream in = new URL(URL_HD).openStream();
        byte[] served = in.readAllBytes();
        in.close();
        // Stopped after 1000 bytes: the file holds them (marked 'X') and the store says so.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "index.download");
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        byte[] marked = new byte[1000];
        Arrays.fill(marked, (byte) 'X');
        raf.write(marked);
        raf.close();
        new ChunkStore(RuntimeEnvironment.getApplication()).addChunk(new ChunkInfo("k", 0, 1000));

        download("k", URL_HD, file);
        byte[] got = Files.readAllBytes(file.toPath());
        assertEquals(served.length, got.length);
        // The first 1000 bytes are still the 'X' marks, so they were not fetched again; only bytes
        // from offset 1000 on came from the server.
        assertArrayEquals(marked, Arrays.copyOf(got, 1000));
        assertArrayEquals(Arrays.copyOfRange(served, 1000, served.length), Arrays.copyOfRange(got, 1000, got.length));
        assertEquals(1.0f, lastRatio, 0.0001f);

        // Deleted while paused at 3000 bytes, then added again: the old progress does not carry over.
        new ChunkStore(RuntimeEnvironment.getApplication()).addChunk(new ChunkInfo("k", 0, 3000));
        assertTrue(file.delete());
        download("k", URL_HD, file);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    /**
     * Finds a blocked download worker by a class name ending in ChunkDownloadThread and the
     * WAITING state, and returns null while there is none.
     */
    private static Thread chunkThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("ChunkDownloadThread") && t.getState() == Thread.State.WAITING) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void aCancelWhilePausedEndsTheThreadAndARunFromTheStartCountsFromZero() throws Exception {
        InputStream in = new URL(URL_SHD).openStream();
        byte[] served = in.readAllBytes();
        in.close();
        // An earlier run of this key stopped at 3000 bytes; this one starts the file anew, paused.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "0.ts");
        assertTrue(file.createNewFile());
        new ChunkStore(RuntimeEnvironment.getApplication()).addChunk(new ChunkInfo("s", 0, 3000));
        FileDownloader downloader = new FileDownloader(RuntimeEnvironment.getApplication(), null);
        // Pausing before start makes the worker block at once, so chunkThread can find it.
        downloader.pause();
        downloader.start("s", URL_SHD, file.getPath(), false);
        waitFor(() -> chunkThread() != null);
        Thread worker = chunkThread();
        downloader.cancel();
        // Waiting on the worker's own thread shows that cancel ended it rather than leaving it
        // parked.
        waitFor(() -> !worker.isAlive());

        download("s", URL_SHD, file);
        // The stored 3000 bytes were not taken as done: the file equals the served bytes from
        // offset 0.
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }
}
