/*
 * Drives the wallpaper screen end to end against the test server. The main screen's category
 * button leads to the wallpaper entry, and clicking that entry starts the wallpaper activity,
 * which is then built from the captured intent. The test checks the first page of ten items.
 * Selecting the last row pulls in one more item, and a further selection shows the end-of-list
 * toast. A tapped wallpaper opens in a dialog scaled to the screen width and closes when tapped.
 */
package com.evvenix.xyq.activity;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.base.PromptStrings;
import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameWallPaperActivityTest {
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Inflates a fresh row through the adapter instead of reading an on-screen child, so it works
     * for positions that have not been laid out, such as 10.
     */
    private static String name(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void wallpapersShowPageByPageAndOneOpensAtScreenSize() throws Exception {
        SlidingActivity main = Robolectric.buildActivity(SlidingActivity.class).setup().get();
        main.findViewById(R.id.around).performClick();
        waitFor(() -> main.findViewById(R.id.game_around_wallpaper) != null);
        assertEquals("游戏周边", ((TextView) main.findViewById(R.id.cattype)).getText().toString());
        main.findViewById(R.id.game_around_wallpaper).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GameWallPaperActivity.class.getName(), started.getComponent().getClassName());

        GameWallPaperActivity walls = Robolectric.buildActivity(GameWallPaperActivity.class, started).setup().get();
        final GridView grid = (GridView) walls.findViewById(R.id.wall_grid);
        // Waits for both the item count and a loaded background on the first child, because the
        // images arrive after the list data.
        waitFor(() -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.wall_image)).getBackground() != null);
        assertEquals("主城风光", name(grid, 0));
        assertEquals("山间晨雾", name(grid, 4));

        // Selecting the last of the ten rows triggers the next page, and the server has one more
        // item, so the count becomes 11.
        grid.setSelection(9);
        waitFor(() -> grid.getAdapter().getCount() == 11);
        assertEquals("秋林落叶", name(grid, 10));
        // With all 11 items loaded, reaching the end again yields the end message and no new rows.
        grid.setSelection(10);
        waitFor(() -> PromptStrings.MSG_REACHED_END.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, grid.getAdapter().getCount());

        // Passes the first visible position so the click maps to the same item whose child view is
        // passed.
        grid.performItemClick(grid.getChildAt(0), grid.getFirstVisiblePosition(), 0);
        final Dialog picture = ShadowDialog.getLatestDialog();
        waitFor(() -> ((ImageView) picture.findViewById(R.id.wall_image)).getBackground() != null);
        // The full-size picture is scaled to the display width, so its intrinsic width equals
        // widthPixels.
        assertEquals(walls.getResources().getDisplayMetrics().widthPixels,
                ((ImageView) picture.findViewById(R.id.wall_image)).getBackground().getIntrinsicWidth());
        picture.findViewById(R.id.wall_image).performClick();
        assertFalse(picture.isShowing());
    }
}
