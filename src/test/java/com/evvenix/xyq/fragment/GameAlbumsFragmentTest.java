/*
 * Tests the video page opened from the menu. Categories from the server become tab views in
 * linearLayoutMenu, each category's albums fill a GridView held by the ViewPager, and clicking an
 * album image starts VideoAlbumActivity with the album and category ids. Loads and image fetches
 * finish in the background, so checks wait with waitForAsTimePasses. Two more tests leave the page
 * before its load ends, and start again with the server stopped to show saved data.
 */
package com.evvenix.xyq.fragment;

import static com.evvenix.server.TestServer.waitForAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.OfflineManagerActivity;
import com.evvenix.xyq.activity.SlidingActivity;
import com.evvenix.xyq.activity.VideoAlbumActivity;
import com.evvenix.xyq.ui.ViewListPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameAlbumsFragmentTest {
    @Rule
    public final TestServer server = new TestServer();

    /** Opens the video page from the left menu and returns it once its tabs are shown. */
    private View openVideoPage(SlidingActivity activity) throws Exception {
        activity.findViewById(R.id.video).performClick();
        ShadowLooper.idleMainLooper();
        View page = activity.findViewById(R.id.center_frame);
        // The page counts as ready once it has three tabs and a second cell in grid 0. Waiting for
        // cell 1 rather than cell 0 makes sure both albums of the first category are shown.
        waitForAsTimePasses(() -> ((ViewGroup) page.findViewById(R.id.linearLayoutMenu)).getChildCount() == 3
                && cellText(page, 0, 1, R.id.albums_name) != null);
        return page;
    }

    /**
     * Pages are reached through the adapter's views list, whose index matches the tab index.
     */
    private static GridView grid(View page, int index) {
        ViewPager pager = (ViewPager) page.findViewById(R.id.fresh_vPager);
        return (GridView) ((ViewListPagerAdapter) pager.getAdapter()).views.get(index);
    }

    /**
     * Returns null while the grid has not yet laid out that cell, so waits can keep polling
     * instead of failing.
     */
    private static String cellText(View page, int gridIndex, int cell, int id) {
        View child = grid(page, gridIndex).getChildAt(cell);
        return child == null ? null : ((TextView) child.findViewById(id)).getText().toString();
    }

    private static String tab(View page, int index) {
        return ((TextView) ((ViewGroup) page.findViewById(R.id.linearLayoutMenu)).getChildAt(index)).getText().toString();
    }

    /**
     * Converts a publish time in seconds into whole days by integer division by 86400, using the
     * same label text as the page. For example, a time 172800 seconds back gives "2天前更新".
     */
    private static String daysAgo(long published) {
        return (System.currentTimeMillis() / 1000 - published) / 86400 + "天前更新";
    }

    @Test
    public void categoriesBecomeTabsAlbumsFillTheGridsAndAnAlbumOpensItsVideos() throws Exception {
        SlidingActivity activity = Robolectric.buildActivity(SlidingActivity.class).setup().get();
        View page = openVideoPage(activity);
        assertEquals("游戏视频", ((TextView) page.findViewById(R.id.cattype)).getText().toString());
        assertEquals("解说视频", tab(page, 0));
        assertEquals("趣味视频", tab(page, 2));
        assertEquals("新手解说", cellText(page, 0, 0, R.id.albums_name));
        assertEquals(daysAgo(1700089000), cellText(page, 0, 0, R.id.albums_lasttime));
        assertEquals("高手进阶", cellText(page, 0, 1, R.id.albums_name));
        assertEquals(daysAgo(1700069000), cellText(page, 0, 1, R.id.albums_lasttime));
        // Album images arrive after the text, so the wait ends when the first cell's image
        // background has become a BitmapDrawable.
        waitForAsTimePasses(() -> grid(page, 0).getChildAt(0).findViewById(R.id.albums_img).getBackground() instanceof BitmapDrawable);

        ((ViewGroup) page.findViewById(R.id.linearLayoutMenu)).getChildAt(1).performClick();
        // Clicking tab 1 moves the pager to page 1, and that page's grid fills with the second
        // category's albums.
        waitForAsTimePasses(() -> ((ViewPager) page.findViewById(R.id.fresh_vPager)).getCurrentItem() == 1
                && "联赛集锦".equals(cellText(page, 1, 0, R.id.albums_name)));
        assertEquals(daysAgo(1700079000), cellText(page, 1, 0, R.id.albums_lasttime));

        // The second album of grid 0 opens VideoAlbumActivity with catwordid "212" and catid "21",
        // the same ids VideoAlbumActivityTest passes for album 211's neighbour.
        grid(page, 0).getChildAt(1).findViewById(R.id.albums_img).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoAlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("212", album.getStringExtra("catwordid"));
        assertEquals("21", album.getStringExtra("catid"));

        // offline_list on the video page opens OfflineManagerActivity.
        page.findViewById(R.id.offline_list).performClick();
        assertEquals(OfflineManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheVideoPageBeforeItsAlbumsLoadDoesNotCrash() throws Exception {
        SlidingActivity activity = Robolectric.buildActivity(SlidingActivity.class).setup().get();
        activity.findViewById(R.id.video).performClick();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.center_frame).findViewById(R.id.fresh_vPager);
        // Settings is chosen right after the video page is shown, before its albums have arrived.
        activity.findViewById(R.id.setting).performClick();
        ShadowLooper.idleMainLooper();
        // the posted first load runs, and its task saves and shows what the server sent
        waitForAsTimePasses(() -> pager.getAdapter() != null);
        // The late load must not bring the video page back: the title stays on settings.
        assertEquals("系统设置", ((TextView) activity.findViewById(R.id.center_frame).findViewById(R.id.cattype)).getText().toString());
    }

    @Test
    public void aSecondStartShowsTheSavedAlbumsWithoutTheServer() throws Exception {
        SlidingActivity first = Robolectric.buildActivity(SlidingActivity.class).setup().get();
        openVideoPage(first);
        // With the server stopped and clearCache called, whatever the second activity shows must
        // come from data the first run saved.
        server.stop();
        first.clearCache();

        SlidingActivity second = Robolectric.buildActivity(SlidingActivity.class).setup().get();
        View page = openVideoPage(second);
        // Tab 1 and the second album of grid 0 are checked again to prove that the saved
        // categories and albums came back complete.
        assertEquals("比赛视频", tab(page, 1));
        assertEquals("高手进阶", cellText(page, 0, 1, R.id.albums_name));
        assertEquals(daysAgo(1700069000), cellText(page, 0, 1, R.id.albums_lasttime));
    }
}
