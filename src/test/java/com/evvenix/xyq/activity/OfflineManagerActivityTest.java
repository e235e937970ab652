/*
 * Tests the offline download pipeline, from a detail-style request through to the offline manager
 * screen. It covers add, pause, resume, completion, playback, deletion, restarts, network changes,
 * M3U8 segments, full storage and empty index files. The download manager singleton and the static
 * lists in VideoDownloadCache are shared state. restart clears them and reloads the index from
 * storage, and setUp mounts storage, deletes the video directory and restarts so each test starts
 * empty. Some tests synchronize on the API server object to act while a download is still waiting
 * for data.
 */
package com.evvenix.xyq.activity;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.anzoplayer.FileUtils;
import com.evvenix.anzoplayer.VideoPlayerLocal;
import com.evvenix.anzoplayer.widget.VideoView;
import com.evvenix.base.AppConstants;
import com.evvenix.download.OfflineDownloadManager;
import com.evvenix.download.VideoDownloadCache;
import com.evvenix.model.GameVideoModel.GameVideoMasterModel;
import com.evvenix.net.ApiClient;
import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OfflineManagerActivityTest {
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() throws Exception {
        // Storage must be mounted before any download. Deleting the directory and restarting
        // removes index files and tasks left behind by another test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileUtils.deleteRecursive(AppConstants.VIDEO_DIR);
        restart();
    }

    /** A new process: the manager and the offline index are read again from storage. */
    static void restart() throws Exception {
        // Nulling the private static instance field through reflection forces the next use to
        // build a fresh manager. Clearing cachedList and cachedMap before load makes the index
        // come from the files instead of memory.
        Field instance = OfflineDownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        VideoDownloadCache.cachedList = null;
        VideoDownloadCache.cachedMap = null;
        VideoDownloadCache.load();
    }

    /** The detail page's offline path: the chosen quality's model handed to confirmAndDownload. */
    static void addFromDetail(OfflineManagerActivity host, String id, String title, String url) {
        // Builds a master model for a single quality, with an empty publish date; the item id
        // already carries the quality suffix, as in 1002_shd.
        GameVideoMasterModel model = new GameVideoMasterModel();
        model.setItem_id(id);
        model.setTitle(title);
        model.setPublished("");
        model.setVideo_url(url);
        new VideoDownloadCache().confirmAndDownload(host, model, null, true, false, null);
        confirmIfAsked();
    }

    static void confirmIfAsked() {
        // Clicks the positive button only when the latest dialog is a showing AlertDialog, so
        // callers may use it whether or not a question was asked.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    static String stateText(OfflineManagerActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.offline_listview);
        // Rows exist as children only after layout, so the list is measured and laid out at a
        // fixed 480 by 800 before a child is read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(row).findViewById(R.id.offline_item_progress_text)).getText().toString();
    }

    static void clickRow(OfflineManagerActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.offline_listview);
        // Passes the row index as both the position and the id.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    static int rows(OfflineManagerActivity activity) {
        return ((ListView) activity.findViewById(R.id.offline_listview)).getAdapter().getCount();
    }

    @Test
    public void aDownloadPausesResumesCompletesSurvivesARestartPlaysAndIsDeleted() throws Exception {
        // The super-clear URL comes from the server's video info for 1002.
        String url = ApiClient.fetchVideoInfo("1002").getData().getShd_url();
        OfflineManagerActivity screen = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        assertEquals(0, rows(screen));
        final OfflineManagerActivity manager;
        // While the server is blocked, the task gets registered but no bytes arrive. The manager
        // therefore shows one row at 0%, and clicking it pauses the task.
        synchronized (server.apiServer()) {
            // The server answers nothing while held, so the download is caught in flight.
            addFromDetail(screen, "1002_shd", "新副本预告视频(超清)", url);
            waitFor(() -> VideoDownloadCache.getUnfinishedList().size() == 1);
            manager = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
            assertEquals(1, rows(manager));
            assertEquals("0%", stateText(manager, 0));
            clickRow(manager, 0);
            assertEquals("已暂停 0%", stateText(manager, 0));
        }
        File dir = new File(AppConstants.VIDEO_DIR + "1002_shd");
        File mp4 = new File(dir, "index.mp4");
        // After the server is released, half a second plus an idle gives a paused task the chance
        // to show it does not fetch: no file appears and the state text is unchanged.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(mp4.exists());
        assertEquals("已暂停 0%", stateText(manager, 0));

        // Clicking a paused row resumes it; the download runs to completion and the row then shows
        // the file size, 12K.
        clickRow(manager, 0);
        confirmIfAsked();
        waitFor(() -> "12K".equals(stateText(manager, 0)));
        InputStream in = new URL(url).openStream();
        // The saved file must match the server's bytes exactly.
        assertArrayEquals(in.readAllBytes(), java.nio.file.Files.readAllBytes(mp4.toPath()));
        in.close();
        // Idling a second lets delayed main-looper work finish before the restart reads storage
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // After a restart, the completed entry is read back from storage with the same size, and
        // clicking it starts local playback of that file.
        restart();
        ActivityController<OfflineManagerActivity> again = Robolectric.buildActivity(OfflineManagerActivity.class).setup();
        assertEquals(1, rows(again.get()));
        assertEquals("12K", stateText(again.get(), 0));
        clickRow(again.get(), 0);
        Intent play = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(VideoPlayerLocal.class.getName(), play.getComponent().getClassName());
        assertEquals(mp4.getPath(), new File(play.getStringExtra("url")).getPath());
        VideoPlayerLocal player = Robolectric.buildActivity(VideoPlayerLocal.class, play).setup().get();
        VideoView view = player.findViewById(R.id.buffer);
        // Playback starts asynchronously, so the test waits until the view reports that it is
        // playing.
        waitFor(view::isPlaying);
        assertEquals("新副本预告视频(超清)", ((TextView) player.findViewById(R.id.episode_name)).getText().toString());

        // In edit mode a click selects the row instead of playing it, and delete then removes the
        // row and the files inside the video folder.
        again.get().findViewById(R.id.offline_list_edit).performClick();
        clickRow(again.get(), 0);
        again.get().findViewById(R.id.offline_list_func_delete).performClick();
        assertEquals(0, rows(again.get()));
        // The folder itself remains, but it is empty.
        assertEquals(0, dir.list().length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A further restart shows that the deletion was written to the stored index as well.
        restart();
        assertNull(VideoDownloadCache.getTask("1002_shd"));
        assertEquals(0, VideoDownloadCache.getTotalCount());
    }

    @Test
    public void aVideoTheServerLacksLeavesItsEntryPaused() throws Exception {
        OfflineManagerActivity host = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        // Item 1999 is missing on the server, so its download fails and the task is left paused
        // instead of being removed.
        addFromDetail(host, "1999_sd", "无此视频(标清)", "http://video.gameapi.example/v/1999_sd.mp4");
        waitFor(() -> VideoDownloadCache.getTask("1999_sd") != null
                && VideoDownloadCache.getTask("1999_sd").state == OfflineDownloadManager.DOWNLOAD_STATE.DL_PASUE);
        OfflineManagerActivity manager = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        assertEquals("已暂停 0%", stateText(manager, 0));
    }

    @Test
    public void theSizeOfAFolderNotYetDownloadedIsZero() {
        // A folder that does not exist reports size zero, and querying it leaves no file at that
        // path.
        assertEquals(0, FileUtils.getVideoDirSize("1002_sd"), 0);
        assertFalse(new File(AppConstants.VIDEO_DIR + "1002_sd").isFile());
    }

    private static void setNetwork(int type) {
        // Sets the active network on the shadowed connectivity manager and broadcasts the
        // connectivity change so receivers react. Three seconds of idle time let any delayed
        // handling run.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void leavingWifiPausesTheDownloadAndWifiResumesIt() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        OfflineManagerActivity manager = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        // The task is created while the server is blocked, so switching to mobile catches it
        // before any data arrives.
        synchronized (server.apiServer()) {
            addFromDetail(manager, "1002_sd", "新副本预告视频(标清)", "http://video.gameapi.example/v/1002_sd.mp4");
            waitFor(() -> VideoDownloadCache.getTask("1002_sd") != null);
            setNetwork(ConnectivityManager.TYPE_MOBILE);
        }
        // Leaving wifi pauses the task with a toast; returning to wifi resumes it, and it
        // completes with the server's 4096 bytes.
        assertEquals("已离开WIFI网络，离线下载已暂停", ShadowToast.getTextOfLatestToast());
        assertEquals(OfflineDownloadManager.DOWNLOAD_STATE.DL_PASUE, VideoDownloadCache.getTask("1002_sd").state);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> VideoDownloadCache.getCompletedList().size() == 1);
        assertEquals(4096, new File(AppConstants.VIDEO_DIR + "1002_sd/index.mp4").length());
    }

    @Test
    public void anM3u8VideoDownloadsItsSegmentsAndPlaysFromTheLocalServer() throws Exception {
        // Item 1006 SD is an M3U8 playlist, and the download saves each segment: here two segments
        // of 16 TS packets of 188 bytes each. It leaves no m3u8.bak and rewrites the index so each
        // segment points at the local server on port 18888, and playback goes through that local
        // index URL.
        String url = ApiClient.fetchVideoInfo("1006").getData().getSd_url();
        OfflineManagerActivity host = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        addFromDetail(host, "1006_sd", "年度盛典回顾(标清)", url);
        waitFor(() -> VideoDownloadCache.getCompletedList().size() == 1);
        File dir = new File(AppConstants.VIDEO_DIR + "1006_sd");
        assertEquals(188 * 16, new File(dir, "0.ts").length());
        assertEquals(188 * 16, new File(dir, "1.ts").length());
        assertFalse(new File(dir, "m3u8.bak").exists());
        String index = FileUtils.readFile(new File(dir, "index.m3u8").getPath());
        assertTrue(index.contains("http://localhost:18888/1006_sd/0.ts\n"));
        assertTrue(index.contains("http://localhost:18888/1006_sd/1.ts\n"));
        assertEquals("http://localhost:18888/1006_sd/index.m3u8", VideoDownloadCache.getPlayablePath("1006_sd"));

        OfflineManagerActivity manager = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        clickRow(manager, 0);
        VideoPlayerLocal player = Robolectric.buildActivity(VideoPlayerLocal.class, shadowOf(manager).getNextStartedActivity()).setup().get();
        VideoView view = player.findViewById(R.id.buffer);
        waitFor(view::isPlaying);
    }

    @Test
    public void fullStorageIsToldInADialogOnTheScreenThatAsked() throws Exception {
        OfflineManagerActivity host = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        // A storage directory on no partition has no usable space.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConstants.VIDEO_DIR, "full"));
        // With no usable space, the error is shown as a dialog whose base context is the activity
        // that asked, not the application.
        addFromDetail(host, "1002_sd", "新副本预告视频(标清)", "http://video.gameapi.example/v/1002_sd.mp4");
        waitFor(() -> VideoDownloadCache.getTask("1002_sd") != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(host, ((ContextWrapper) dialog.getContext()).getBaseContext());
    }

    @Test
    public void emptyIndexFilesFromACutSaveStartEmptyAndKeepNewDownloads() throws Exception {
        // Creates both index files empty, as a cut-off save would leave them; restart must then
        // load them as an empty index.
        new File(AppConstants.VIDEO_DIR).mkdirs();
        assertTrue(new File(AppConstants.OFFLINE_MAP_PATH).createNewFile());
        assertTrue(new File(AppConstants.OFFLINE_ITEM_LIST_PATH).createNewFile());
        restart();
        OfflineManagerActivity host = Robolectric.buildActivity(OfflineManagerActivity.class).setup().get();
        // A new download must complete and still be in the completed list after an idle and
        // another restart, which shows that the empty files were replaced by a valid index.
        addFromDetail(host, "1002_sd", "新副本预告视频(标清)", "http://video.gameapi.example/v/1002_sd.mp4");
        waitFor(() -> VideoDownloadCache.getCompletedList().size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        restart();
        assertEquals(1, VideoDownloadCache.getCompletedList().size());
    }
}
