/*
 * Drives the main sliding-menu screen against the TestServer rule. Each test builds a fresh
 * SlidingActivity, clicks menu entries or page buttons, and reads the title shown in the center
 * frame. The first test walks every menu entry and checks that the menu closes after each choice.
 * The second checks the banner button and a click on the content. The third runs the settings
 * actions: feedback, the update check, cache clearing and the two info screens.
 */
package com.evvenix.xyq.activity;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.evvenix.base.AppConstants;
import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SlidingActivityTest {
    /**
     * waitFor, imported from the same class as the rule, polls until the server-backed results
     * below have arrived.
     */
    @Rule
    public final TestServer server = new TestServer();
    private SlidingActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume so its views exist, and a
        // new activity per test keeps one test's menu and page state out of the next.
        activity = Robolectric.buildActivity(SlidingActivity.class).setup().get();
    }

    private String pageTitle() {
        // Idling the main looper runs pending main-thread work first, so a page swapped in by the
        // last click is in place before its title is read.
        ShadowLooper.idleMainLooper();
        // The title is looked up inside center_frame, so it comes from the current content page
        // and not from another view with the same id.
        return ((TextView) activity.findViewById(R.id.center_frame).findViewById(R.id.cattype)).getText().toString();
    }

    @Test
    public void theAppStartsOnTheNewsAndEveryMenuEntryOpensItsPage() {
        assertEquals("新闻资讯", pageTitle());
        // entries and titles are parallel arrays, so index i pairs a menu entry with the title its
        // page must show; for example, personal_center gives "登录" because no one is logged in.
        // News comes last, so the loop ends back on the start page.
        int[] entries = { R.id.guide, R.id.video, R.id.equipment, R.id.around, R.id.personal_center, R.id.setting, R.id.news };
        String[] titles = { "门派选择", "游戏视频", "查询工具", "游戏周边", "登录", "系统设置", "新闻资讯" };
        for (int i = 0; i < entries.length; i++) {
            // The menu is opened before each click, as a user would do, and the next check proves
            // that choosing an entry closes it again.
            activity.toggle();
            activity.findViewById(entries[i]).performClick();
            assertFalse(activity.getSlidingMenu().isMenuShowing());
            assertEquals(titles[i], pageTitle());
        }
        // After the loop the news page is current again, and the only check after clicking fresh
        // is that its showLeft view is visible.
        activity.findViewById(R.id.fresh).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.center_frame).findViewById(R.id.showLeft).isShown());
    }

    @Test
    public void theMenuTogglesAndTheContentCollapsesAnOpenMenu() {
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        // banner_menu inside the content page opens the menu.
        activity.findViewById(R.id.center_frame).findViewById(R.id.banner_menu).performClick();
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        activity.findViewById(R.id.setting).performClick();
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        assertEquals("系统设置", pageTitle());
        activity.toggle();
        // The menu is opened again here, so this click on content_list must collapse it.
        activity.findViewById(R.id.center_frame).findViewById(R.id.content_list).performClick();
        assertFalse(activity.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void settingsActionsReachTheirResults() throws Exception {
        activity.findViewById(R.id.setting).performClick();
        // The settings page's buttons can only be found once the swap has run on the main looper.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.feedback).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.update).performClick();
        // The update check is asynchronous, so waitFor polls until the latest toast carries the
        // no-update text.
        waitFor(() -> "没有更新".equals(ShadowToast.getTextOfLatestToast()));

        File cached = new File(AppConstants.CACHE_DIR, "x");
        // mkdirs is needed because the cache folder may not exist yet. The file must be gone right
        // after the click, so clearing runs before performClick returns.
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        activity.findViewById(R.id.clear_cache).performClick();
        assertFalse(cached.exists());

        activity.findViewById(R.id.about).performClick();
        // getNextStartedActivity removes the intent it returns, so the duty check below sees only
        // the intent its own click started.
        assertEquals(AboutUsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.duty).performClick();
        assertEquals(DutyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Robolectric records started activities without launching them, so the about screen is
        // built directly to read its version text.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.aboutus_version)).getText().toString());
    }
}
