/*
 * Checks the video album screen. It lists album 211's videos in pages, with a footer row that
 * loads the next page, and tapping a video starts VideoPlayer with its stream addresses. The
 * server rule gets the default seed plus eleven generated videos, so the first page, the second
 * page and the empty tail can all be reached. Loading and item clicks finish asynchronously, so
 * every result is awaited with waitFor.
 */
package com.evvenix.xyq.activity;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.anzoplayer.VideoPlayer;
import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoAlbumActivityTest {
    /** The shipped seed plus 11 more videos in album 211 (the last one without a video file). */
    @Rule
    public final TestServer server = new TestServer(elevenMoreVideos());

    /**
     * Builds eleven seed lines in the pipe-separated item form. k runs from 1 to 11, giving ids
     * 2911 to 2921 in album 211 and titles 第1集 to 第11集. Only k = 11 gets an empty field where the
     * others hold "sd", and that is the video the test later fails to play.
     */
    private static String[] elevenMoreVideos() {
        String[] lines = new String[11];
        for (int k = 1; k <= 11; k++) {
            lines[k - 1] = "item|29" + (10 + k) + "|211|0|1600000000|n|" + (k < 11 ? "sd" : "") + "|0|0|第" + k + "集|d|c";
        }
        return lines;
    }

    private static String title(ListView list, int position) {
        // The row is rendered through the adapter with no recycled view, so it can be read whether
        // or not it is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void anAlbumListsItsVideosPageByPageAndAVideoOpensThePlayer() throws Exception {
        Intent intent = new Intent().putExtra("catid", "21").putExtra("catwordid", "211");
        VideoAlbumActivity activity = Robolectric.buildActivity(VideoAlbumActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.album_list);
        // The last row is always the footer, so 11 rows mean ten videos plus the footer.
        waitFor(() -> list.getAdapter().getCount() == 11);
        assertEquals("新手第一课", title(list, 0));

        int footer = list.getAdapter().getCount() - 1;
        list.getAdapter().getView(footer, null, list).performClick();
        // The second page adds the three remaining videos: 13 videos plus the footer give 14 rows,
        // and 第11集, the last video, sits at index 12.
        waitFor(() -> list.getAdapter().getCount() == 14);
        assertEquals("第11集", title(list, 12));
        // Index 13 is the footer again. An empty answer removes it, which leaves 13 rows and shows
        // the no-more toast.
        list.getAdapter().getView(13, null, list).performClick();
        waitFor(() -> list.getAdapter().getCount() == 13);
        assertEquals("没有更多视频了", ShadowToast.getTextOfLatestToast());

        list.performItemClick(null, 0, 0);
        // The player start follows the address lookup, so the test waits on
        // peekNextStartedActivity, which leaves the intent in place for the next line to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("http://video.gameapi.example/v/2111_sd.mp4", player.getStringExtra("url"));
        assertEquals("http://video.gameapi.example/v/2111_hd.mp4", player.getStringExtra("hd_url"));
        assertEquals("http://video.gameapi.example/v/2111_shd.mp4", player.getStringExtra("shd_url"));
        assertEquals("2111", player.getStringExtra("itemid"));
        assertEquals("新手第一课", player.getStringExtra("title"));

        // Row 12 is the generated video with the empty field, so no address is found: an error
        // toast shows and no activity is started.
        list.performItemClick(null, 12, 0);
        waitFor(() -> "视频地址解析出错请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
