/*
 * Robolectric tests of the news screen in SlidingActivity. Each test runs against the TestServer
 * rule and reads the pager's XListView pages through ViewListPagerAdapter.views. The tests drive
 * those pages with row, footer and tab clicks and with built touch drags. They check item counts,
 * titles, started intents, toasts, cached data and leftover threads. Nearly every test begins with
 * startWithNews, so it waits on the first page before acting. Item counts leave out header and
 * footer rows, and rows are built through the adapter with the header offset added.
 */
package com.evvenix.xyq.fragment;

import static com.evvenix.server.TestServer.waitForAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvenix.anzoplayer.FileUtils;
import com.evvenix.base.AppConstants;
import com.evvenix.server.TestServer;
import com.evvenix.task.TaskExecutor;
import com.evvenix.widget.XListView;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.InfoDetailActivity;
import com.evvenix.xyq.activity.SlidingActivity;
import com.evvenix.xyq.ui.ViewListPagerAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {
    /**
     * As a JUnit rule the server is started and stopped around every test; calling server.stop
     * inside a test is how the later tests cut the network.
     */
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        // Wiping the cache folder before each test means a page can only fill from the server, not
        // from news saved by an earlier test.
        FileUtils.deleteRecursive(AppConstants.CACHE_DIR);
    }

    /**
     * Gives null while the pager has no adapter yet or has fewer pages than index, so callers
     * polling through items see -1 instead of an exception.
     */
    private static XListView page(SlidingActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.info_vPager);
        ViewListPagerAdapter adapter = (ViewListPagerAdapter) pager.getAdapter();
        return adapter == null || adapter.views.size() <= index ? null : (XListView) adapter.views.get(index);
    }

    private static int items(SlidingActivity activity, int index) {
        XListView list = page(activity, index);
        // Only real news rows are counted, e.g. a getCount of 12 with one header and one footer
        // gives 10; a missing page gives -1, which never matches an expected count.
        return list == null ? -1 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(XListView list, int index) {
        // ListView.getAdapter returns a HeaderViewListAdapter whose positions include headers, so
        // index 0 is shifted past them to reach the first news row; the null convertView makes a
        // fresh, detached row.
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    private static String title(XListView list, int index) {
        return ((TextView) row(list, index).findViewById(R.id.textView_title)).getText().toString();
    }

    /**
     * setup drives the activity through create, start and resume; the wait ends only when page 0
     * holds the 10 items of the first news page.
     */
    private static SlidingActivity startWithNews() throws Exception {
        final SlidingActivity activity = Robolectric.buildActivity(SlidingActivity.class).setup().get();
        waitForAsTimePasses(() -> items(activity, 0) == 10);
        return activity;
    }

    private static void moreClick(XListView list) {
        // The last adapter position is the last footer row, which the tests click to ask for the
        // next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    /** A finger on the first item row drags the list down. */
    private static void pullDown(XListView list) {
        long t = SystemClock.uptimeMillis();
        // Child 2 is taken as the first item row, with two visible rows above it, and +5 puts the
        // touch just inside its top edge.
        int y = list.getChildAt(2).getTop() + 5;
        // All events share time t; only the y position changes from one event to the next.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        // Eight moves of 40 px each take the finger 320 px down, the same place the ACTION_UP
        // lands, so the gesture ends where the last move left it.
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y + i * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y + 320, 0));
    }

    @Test
    public void newsShowsAdsTabsAndItemsWithPicturesAndAnItemOrBannerOpensItsDetail() throws Exception {
        SlidingActivity activity = startWithNews();
        LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.linearLayoutMenu);
        assertEquals(3, tabs.getChildCount());
        assertEquals("公告", ((TextView) tabs.getChildAt(1)).getText().toString());
        XListView list = page(activity, 0);
        assertEquals("新版本更新公告", title(list, 0));
        assertEquals("跨服竞技开启", title(list, 9));
        // The row is built fresh, so its picture only shows once the asynchronous image load sets
        // it as a BitmapDrawable background.
        final ImageView picture = (ImageView) row(list, 0).findViewById(R.id.imageView_item);
        waitForAsTimePasses(() -> picture.getBackground() instanceof BitmapDrawable);

        // The position includes the header count, so this clicks the first news row, which must
        // open InfoDetailActivity with info_id 1001.
        list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1001", opened.getStringExtra("info_id"));

        // The banner gallery is found by its "tag0" tag; it shows 4 banners, and banner position 1
        // opens item 1002.
        Gallery banners = (Gallery) list.findViewWithTag("tag0");
        assertEquals(4, banners.getAdapter().getCount());
        banners.performItemClick(null, 1, 1);
        assertEquals("1002", shadowOf(activity).getNextStartedActivity().getStringExtra("info_id"));
    }

    @Test
    public void loadMoreAppendsPageTwoAndPullToRefreshReplacesTheList() throws Exception {
        final SlidingActivity activity = startWithNews();
        XListView list = page(activity, 0);
        moreClick(list);
        // The second page adds 4 rows, taking page 0 from 10 to 14, and the last of them has index
        // 13.
        waitForAsTimePasses(() -> items(activity, 0) == 14);
        assertEquals("新手引导视频", title(list, 13));

        pullDown(list);
        waitForAsTimePasses(() -> items(activity, 0) == 10);
        // The drag starts on a row, so this checks the pull was not also taken as a click that
        // opened a detail screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // the page count starts again: more asks for page 2 once more
        moreClick(list);
        waitForAsTimePasses(() -> items(activity, 0) == 14);
    }

    @Test
    public void moreAtTheEndAndARefreshWithoutAnswerKeepTheList() throws Exception {
        final SlidingActivity activity = startWithNews();
        XListView list = page(activity, 0);
        moreClick(list);
        waitForAsTimePasses(() -> items(activity, 0) == 14);
        // With no further page, a second "more" only shows the end-of-list toast and leaves the 14
        // rows as they were.
        moreClick(list);
        waitForAsTimePasses(() -> "已经到最后咯".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(14, items(activity, 0));

        // With the server stopped and the cache folder deleted, the refresh gets neither a network
        // answer nor cached data, so it must fail with a toast and keep the rows it already has.
        server.stop();
        FileUtils.deleteRecursive(AppConstants.CACHE_DIR);
        pullDown(list);
        waitForAsTimePasses(() -> "数据加载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(14, items(activity, 0));
    }

    @Test
    public void anotherTabLoadsItsOwnItems() throws Exception {
        final SlidingActivity activity = startWithNews();
        ((LinearLayout) activity.findViewById(R.id.linearLayoutMenu)).getChildAt(2).performClick();
        // a device draws frames, which run the pager's scroll to its end
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size; Bitmap.createBitmap throws on a zero width or
        // height, so this relies on the window already being laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        waitForAsTimePasses(() -> {
            screen.draw(canvas);
            return items(activity, 2) == 3;
        });
        assertEquals("周末双倍经验", title(page(activity, 2), 0));
        // Loading the third tab must leave the first tab's 10 rows in place.
        assertEquals(10, items(activity, 0));
    }

    @Test
    public void aSecondStartShowsTheCachedNewsWithoutTheNetwork() throws Exception {
        ActivityController<SlidingActivity> first = Robolectric.buildActivity(SlidingActivity.class).setup();
        waitForAsTimePasses(() -> items(first.get(), 0) == 10);
        // The first activity is taken through its whole shutdown before the network and the cache
        // folder go away.
        first.pause().stop().destroy();
        server.stop();
        FileUtils.deleteRecursive(AppConstants.CACHE_DIR);

        // startWithNews still waits for 10 rows, so the second start must fill page 0 without the
        // server and without CACHE_DIR, from what the first start kept.
        SlidingActivity second = startWithNews();
        assertEquals("新版本更新公告", title(page(second, 0), 0));
        assertEquals(3, ((LinearLayout) second.findViewById(R.id.linearLayoutMenu)).getChildCount());
        Gallery banners = (Gallery) page(second, 0).findViewWithTag("tag0");
        assertEquals(4, banners.getAdapter().getCount());
        banners.performItemClick(null, 3, 3); // the cached role banner
        // The cached role banner must open nothing.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void leavingTheNewsEndsItsBannerThreads() throws Exception {
        // Threads that exist before the start are noted, so only threads started by the news
        // screen are counted below.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        SlidingActivity activity = startWithNews();
        List<Thread> banners = new ArrayList<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // A thread counts as a banner thread when its stack is inside run() of a nested or
            // anonymous class of InfoFragment, which the "$" prefix picks out.
            if (!earlier.contains(t.getKey()) && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("run")
                    && f.getClassName().startsWith(InfoFragment.class.getName() + "$"))) {
                banners.add(t.getKey());
            }
        }
        // Exactly three such threads must be running once the news is shown.
        assertEquals(3, banners.size());
        // Clicking the settings entry leaves the news screen, and idling the main looper runs the
        // work that posts.
        activity.findViewById(R.id.setting).performClick();
        ShadowLooper.idleMainLooper();
        for (Thread banner : banners) {
            banner.interrupt(); // wakes it from its 10 s wait
            // Each thread is given up to 2 s to end after the interrupt and must then be dead.
            banner.join(2000);
            assertFalse(banner.isAlive());
        }
    }

    @Test
    public void aPageLoadKeepsToItsPageWhenTheUserSwipesOn() throws Exception {
        SlidingActivity activity = startWithNews();
        // The fragment in center_frame is the news InfoFragment; the inner listener is built on
        // it, so its calls act on that fragment.
        InfoFragment news = (InfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.center_frame);
        InfoFragment.PageChangeListener pages = news.new PageChangeListener();
        // busy keeps every task blocked until the finally block; started reaches zero once all
        // five tasks are running.
        CountDownLatch busy = new CountDownLatch(1), started = new CountDownLatch(5);
        Runnable work = () -> {
            started.countDown();
            try { busy.await(); } catch (InterruptedException e) { }
        };
        try { // every worker is busy, so the page's load waits in the queue
            for (int i = 0; i < 5; i++) {
                // Five blocking tasks, two at low priority and three at normal, are meant to fill
                // every TaskExecutor worker, so any later load has to wait in the queue.
                TaskExecutor.getInstance().execute(work, i < 2 ? TaskExecutor.PRIORITY_LOW : TaskExecutor.PRIORITY_NORMAL);
            }
            // Waits up to 10 s for all five tasks to start; the boolean result is ignored, so a
            // slower start does not fail the test here.
            started.await(10, TimeUnit.SECONDS);
            // Page 2 is selected and the scroll settles, which queues its load; selecting page 1
            // right after moves on before that load can run.
            pages.onPageSelected(2);
            pages.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
            pages.onPageSelected(1);
        } finally {
            // The tasks are always released, even when a step throws, so the TaskExecutor instance
            // is not left with every worker blocked.
            busy.countDown();
        }
        // The queued load must still fill page 2, the page it was started for, and not page 1.
        waitForAsTimePasses(() -> items(activity, 2) > 0);
        assertEquals("周末双倍经验", title(page(activity, 2), 0));
    }
}
