package com.evvenix.xyq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.base.PromptStrings;
import com.evvenix.server.ApiServer;
import com.evvenix.xyq.R;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameWallPaperActivityTest {
    private ApiServer server;

    /**
     * The host JDK turns an image/* response of URL.getContent() into an AWT image source; Android
     * gives the InputStream, which ImageLoader casts to. Act like Android (once per JVM).
     */
    static void streamUrlContent() {
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection c) throws IOException {
                    return c.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    @Before
    public void setUp() {
        streamUrlContent();
        server = ApiServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static String name(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void wallpapersShowPageByPageAndOneOpensAtScreenSize() throws Exception {
        SlidingActivity main = Robolectric.buildActivity(SlidingActivity.class).setup().get();
        main.findViewById(R.id.around).performClick();
        SlidingActivityTest.waitFor(() -> main.findViewById(R.id.game_around_wallpaper) != null);
        assertEquals("游戏周边", ((TextView) main.findViewById(R.id.cattype)).getText().toString());
        main.findViewById(R.id.game_around_wallpaper).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GameWallPaperActivity.class.getName(), started.getComponent().getClassName());

        GameWallPaperActivity walls = Robolectric.buildActivity(GameWallPaperActivity.class, started).setup().get();
        final GridView grid = (GridView) walls.findViewById(R.id.wall_grid);
        SlidingActivityTest.waitFor(() -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.wall_image)).getBackground() != null);
        assertEquals("主城风光", name(grid, 0));
        assertEquals("山间晨雾", name(grid, 4));

        grid.setSelection(9);
        SlidingActivityTest.waitFor(() -> grid.getAdapter().getCount() == 11);
        assertEquals("秋林落叶", name(grid, 10));
        grid.setSelection(10);
        SlidingActivityTest.waitFor(() -> PromptStrings.MSG_REACHED_END.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, grid.getAdapter().getCount());

        grid.performItemClick(grid.getChildAt(0), grid.getFirstVisiblePosition(), 0);
        final Dialog picture = ShadowDialog.getLatestDialog();
        SlidingActivityTest.waitFor(() -> ((ImageView) picture.findViewById(R.id.wall_image)).getBackground() != null);
        assertEquals(walls.getResources().getDisplayMetrics().widthPixels,
                ((ImageView) picture.findViewById(R.id.wall_image)).getBackground().getIntrinsicWidth());
        picture.findViewById(R.id.wall_image).performClick();
        assertFalse(picture.isShowing());
    }
}
