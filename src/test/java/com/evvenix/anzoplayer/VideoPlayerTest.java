/*
 * Robolectric tests for VideoPlayer and VideoPlayerLocal, run against a TestServer rule. Before
 * each test a ProxySelector is installed that records every URL the app opens on a host starting
 * with "video.", so a test can check which source was fetched; the old selector is restored
 * afterwards. Helpers build player intents, wait for playback, find views in the latest popup and
 * press back. ShadowResultAtFinish captures the result code at finish. The tests cover quality
 * switching and the saved default quality, fallback to another source, error reports, volume and
 * seek gestures, saved positions, local files and m3u8 preloading.
 */
package com.evvenix.anzoplayer;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvenix.anzoplayer.widget.VideoView;
import com.evvenix.base.AppUtils;
import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private static final String V = "http://video.gameapi.example/v/";
    @Rule
    public final TestServer server = new TestServer();
    private ProxySelector systemSelector;
    /** Every URL the app opened, in order. */
    private final List<String> fetched = new CopyOnWriteArrayList<>();

    @Before
    public void recordFetchedVideos() {
        systemSelector = ProxySelector.getDefault();
        // The system calls select once for each connection it routes, so fetched gets one entry
        // per request. Passing the call on to the saved selector keeps the normal routing.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Only video hosts are recorded, so API calls never appear in fetched or
                // lastFetched.
                if (uri.getHost().startsWith("video.")) {
                    fetched.add(uri.toString());
                }
                return systemSelector.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void restoreProxySelector() {
        ProxySelector.setDefault(systemSelector);
    }

    /**
     * Sets no sd_url; the standard source is passed as url. The title is always "视频".
     */
    private static Intent playerIntent(Class<?> cls, String itemId, String url, String hdUrl, String shdUrl) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("itemid", itemId).putExtra("title", "视频")
                .putExtra("url", url).putExtra("hd_url", hdUrl).putExtra("shd_url", shdUrl);
    }

    private static VideoView playing(Activity player) throws Exception {
        final VideoView view = player.findViewById(R.id.buffer);
        // Blocks in TestServer.waitFor until the VideoView reports that it is playing.
        waitFor(view::isPlaying);
        return view;
    }

    private String lastFetched() {
        // Throws IndexOutOfBoundsException if nothing has been fetched yet.
        return fetched.get(fetched.size() - 1);
    }

    private static View popupView(int id) {
        // Runs the main looper for 100 ms so that a popup just opened by a click is showing before
        // it is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    private static void sendBack(Activity player) {
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Reports the second reason of the error panel ("视频播放卡顿", code 102). */
    private static void reportStutter(Activity player) {
        player.findViewById(R.id.error_report).performClick();
        ListView list = (ListView) popupView(R.id.error_list);
        // getChildAt(1) is the second visible row. A down event and an up event at its vertical
        // center, with no movement between them, count as a tap on that row.
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, y, 0));
        // Choosing a reason must also close the error panel.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** Keeps the result code an activity has when it finishes, the one its caller receives. */
    @Implements(Activity.class)
    public static class ShadowResultAtFinish extends ShadowActivity {
        /**
         * Static, so its value outlasts a test; each test that uses the shadow overwrites it when
         * the player finishes.
         */
        static int resultCode;

        @Implementation
        protected void finish() {
            // Read before super.finish, so this is the code set through setResult while the
            // activity was still open.
            resultCode = getResultCode();
            super.finish();
        }
    }

    @Test
    public void playsSdSwitchesToShdAtSamePositionAndNextOpenPlaysDefaultHdFromSavedPosition() throws Exception {
        // A plain Activity opens the player the way VideoAlbumActivity does, so the test checks
        // both the extras and the started class.
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putString("url", V + "1002_sd.mp4");
        extras.putString("title", "新副本预告视频");
        extras.putString("sd_url", V + "1002_sd.mp4");
        extras.putString("hd_url", V + "1002_hd.mp4");
        extras.putString("shd_url", V + "1002_shd.mp4");
        extras.putString("itemid", "1002");
        AppUtils.openVideoPlayer(detail, extras);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());

        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        VideoView view = playing(player);
        assertEquals(V + "1002_sd.mp4", lastFetched());
        TextView title = player.findViewById(R.id.episode_name);
        // The player shows the standard source with the suffix 【标清】 after the title.
        assertEquals("新副本预告视频 【标清】", title.getText().toString());
        View titleBar = (View) title.getParent();
        assertTrue(titleBar.isShown());
        assertEquals(player.getResources().getDisplayMetrics().widthPixels, titleBar.getWidth());
        View quality = player.findViewById(R.id.episode_setting);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After 5 s on the looper the position is about 5000 ms, within 100 ms.
        assertEquals(5000, view.getCurrentPosition(), 100);

        // now shd, from now on hd by default
        quality.performClick();
        // In the quality popup, c_shd picks the quality for this playback and d_hd the default for
        // later ones; nothing changes until submit.
        popupView(R.id.c_shd).performClick();
        popupView(R.id.d_hd).performClick();
        View submit = popupView(R.id.submit);
        long position = view.getCurrentPosition();
        submit.performClick();
        waitFor(() -> view.isPlaying() && lastFetched().endsWith("_shd.mp4"));
        // The switch to shd resumes at the position held just before submit, within 100 ms.
        assertEquals(position, view.getCurrentPosition(), 100);
        assertEquals("新副本预告视频 【超清】", title.getText().toString());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        long left = view.getCurrentPosition();
        // The first back press only shows a toast; the second one finishes the player.
        sendBack(player);
        assertEquals("再次点击返回键退出播放", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
        sendBack(player);
        assertTrue(player.isFinishing());

        // Reopening with the same intent must play hd, the saved default, from the position that
        // was left.
        VideoPlayer again = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        VideoView view2 = playing(again);
        assertEquals(V + "1002_hd.mp4", lastFetched());
        assertEquals(left, view2.getCurrentPosition(), 100);
    }

    @Test
    public void aFailingHdSourceFallsBackToSd() throws Exception {
        // hd is saved as the default, but the hd URL fails on the server, so the player must fetch
        // it, switch to sd and show the fallback toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("PLAY_SETTING", 0).edit().putString("DEFAULT_TYPE", "hd").commit();
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                playerIntent(VideoPlayer.class, "1002", V + "1002_sd.mp4", V + "9999_hd.mp4", null)).setup().get();
        playing(player);
        assertTrue(fetched.contains(V + "9999_hd.mp4"));
        assertEquals(V + "1002_sd.mp4", lastFetched());
        assertEquals("该视频的高清源失效，正在为您切换标清源", ShadowToast.getTextOfLatestToast());
        assertEquals("sd", player.getCurrentDefinition());
    }

    @Test
    @Config(shadows = ShadowResultAtFinish.class)
    public void theChosenErrorReportIsReturnedOnLeaving() throws Exception {
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                playerIntent(VideoPlayer.class, "1002", V + "1002_sd.mp4", null, null)).setup().get();
        playing(player);
        reportStutter(player);
        // Leaving through the back button after a stutter report returns code 102 to the caller.
        player.findViewById(R.id.back_btn).performClick();
        assertTrue(player.isFinishing());
        assertEquals(102, ShadowResultAtFinish.resultCode);
    }

    @Test
    @Config(shadows = ShadowResultAtFinish.class)
    public void theLocalPlayerReturnsTheChosenErrorReportOnBack() throws Exception {
        VideoPlayerLocal player = Robolectric.buildActivity(VideoPlayerLocal.class,
                playerIntent(VideoPlayerLocal.class, "1002", V + "1002_sd.mp4", null, null)).setup().get();
        playing(player);
        reportStutter(player);
        // The local player also needs two back presses before it finishes.
        sendBack(player);
        sendBack(player);
        assertTrue(player.isFinishing());
        assertEquals(102, ShadowResultAtFinish.resultCode);
    }

    @Test
    public void aQualityTappedButNotSubmittedIsNotReportedOnALaterSubmit() throws Exception {
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                playerIntent(VideoPlayer.class, "1002", V + "1002_sd.mp4", V + "1002_hd.mp4", V + "1002_shd.mp4")).setup().get();
        playing(player);
        View quality = player.findViewById(R.id.episode_setting);
        quality.performClick();
        popupView(R.id.c_shd).performClick();
        // The popup is dismissed without submit, so the shd tap must be thrown away; a later
        // submit keeps sd and fetches nothing new.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        quality.performClick();
        popupView(R.id.submit).performClick();
        assertEquals("sd", player.getCurrentDefinition());
        assertEquals(V + "1002_sd.mp4", lastFetched());
    }

    @Test
    public void aVolumeDragBackToItsStartKeepsTheVolume() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 2. A vertical drag on the right side goes up 40 px and then back to
        // where it started, so the volume must end at 2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        VideoView view = playing(Robolectric.buildActivity(VideoPlayer.class,
                playerIntent(VideoPlayer.class, "1002", V + "1002_sd.mp4", null, null)).setup().get());
        float x = view.getWidth() * 3 / 4f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void leavingBeforeTheVideoHasOpenedKeepsItsSavedPosition() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("PLAY_SETTING", 0).edit().putLong("1002", 20000).commit();
        // While this test holds the server's monitor, the video cannot open; pressing back at that
        // point must not overwrite the saved 20000 ms for key "1002".
        synchronized (server.apiServer()) {
            // The server answers nothing while held, so the video is still opening.
            VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                    playerIntent(VideoPlayer.class, "1002", V + "1002_sd.mp4", null, null)).setup().get();
            player.findViewById(R.id.back_btn).performClick();
        }
        assertEquals(20000, RuntimeEnvironment.getApplication().getSharedPreferences("PLAY_SETTING", 0).getLong("1002", 0));
    }

    @Test
    public void aHorizontalDragAcrossHalfTheScreenSeeksHalfTheVideo() throws Exception {
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                playerIntent(VideoPlayer.class, "1002", V + "1002_sd.mp4", null, null)).setup().get();
        VideoView view = playing(player);
        // The drag runs from a quarter to three quarters of the width, half the screen. Starting
        // near 0, it must land at 30000 ms, half of this video.
        float w = view.getWidth(), y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 4, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, w * 3 / 4, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, w * 3 / 4, y, 0));
        assertEquals(30000, view.getCurrentPosition(), 100);
    }

    @Test
    public void localPlayerPlaysADownloadedFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1002_sd.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        // The url is a local file path, and video_type "offline" marks the playback as offline.
        Intent intent = playerIntent(VideoPlayerLocal.class, "1002", file.getAbsolutePath(), null, null).putExtra("video_type", "offline");
        VideoPlayerLocal player = Robolectric.buildActivity(VideoPlayerLocal.class, intent).setup().get();
        VideoView view = playing(player);
        // No quality suffix is added to the title for a local file.
        assertEquals("视频", ((TextView) player.findViewById(R.id.episode_name)).getText().toString());
        View quality = player.findViewById(R.id.episode_setting);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(3000, view.getCurrentPosition(), 100);
        // its quality panel opens on the local player too
        quality.performClick();
        // With no hd_url given, the hd choice in the panel is disabled.
        assertFalse(popupView(R.id.c_hd).isEnabled());

        // the next open resumes 3 s before where it was left
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        long left = view.getCurrentPosition();
        sendBack(player);
        sendBack(player);
        VideoView again = playing(Robolectric.buildActivity(VideoPlayerLocal.class, intent).setup().get());
        // Playback resumes 3000 ms before the saved spot; for example, leaving at about 8000 ms
        // reopens at about 5000 ms.
        assertEquals(left - 3000, again.getCurrentPosition(), 100);
    }

    @Test
    public void anM3u8UrlWithPlaySwitchOnIsLoadedBeforeItPlays() throws Exception {
        String m3u8 = V + "1006_sd.m3u8";
        // With play_switch "1" and an m3u8 url, the list must be fetched exactly twice and nothing
        // else from the video host.
        Intent intent = playerIntent(VideoPlayer.class, "1006", m3u8, V + "1006_hd.mp4", null).putExtra("play_switch", "1");
        playing(Robolectric.buildActivity(VideoPlayer.class, intent).setup().get());
        // once by the loader, then by the player
        assertEquals(List.of(m3u8, m3u8), fetched);
    }
}
