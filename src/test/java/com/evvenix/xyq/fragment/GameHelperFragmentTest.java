/*
 * Tests the query-tools page. Each tile starts a search or list screen, and the tests type
 * keywords, choose level or type filters, and read list rows and detail dialogs. setUp opens the
 * page from the menu and checks its title. open then clicks a tile, checks which class was started
 * and builds that activity from the intent, because Robolectric only records starts. Two tests
 * break the data sources: the equipment database folder managed by AssetDatabaseHelper, and the
 * cached task and activity lists in GameTaskActivityCache. Both then check that the next open or
 * click loads the data again.
 */
package com.evvenix.xyq.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.base.AssetDatabaseHelper;
import com.evvenix.base.GameTaskActivityCache;
import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.GameRivalSearchActivity;
import com.evvenix.xyq.activity.GameSearchActivity;
import com.evvenix.xyq.activity.GameSearchListActivity;
import com.evvenix.xyq.activity.GameTransfercardActivity;
import com.evvenix.xyq.activity.SlidingActivity;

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
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GameHelperFragmentTest {
    @Rule
    public final TestServer server = new TestServer();
    private SlidingActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(SlidingActivity.class).setup().get();
        main.findViewById(R.id.equipment).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("查询工具", text(main.findViewById(R.id.center_frame), R.id.cattype));
    }

    /** Clicks a tile of the query-tools page and starts the screen it asks for. */
    private <T extends Activity> T open(int tile, Class<T> cls) {
        main.findViewById(tile).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of one list row, joined by "|". */
    private static String row(Activity a, int list, int pos, int... ids) {
        ListView lv = (ListView) a.findViewById(list);
        View v = lv.getAdapter().getView(pos, null, lv);
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(sb.length() > 0 ? "|" : "").append(text(v, id));
        return sb.toString();
    }

    /**
     * Reads the adapter count, so 0 means an empty result rather than rows that are not yet laid
     * out.
     */
    private static int count(Activity a, int list) {
        return ((ListView) a.findViewById(list)).getAdapter().getCount();
    }

    @Test
    public void weaponAndEquipSearchByKeywordAndLevelRange() {
        GameSearchActivity s = open(R.id.game_weapon, GameSearchActivity.class);
        assertEquals("武器查询", text(s, R.id.cattype));
        ((EditText) s.findViewById(R.id.equipment_keyword)).setText("剑");
        s.findViewById(R.id.keyword_search).performClick();
        // The keyword 剑 with no level filter matches three weapons.
        assertEquals(3, count(s, R.id.list));
        assertEquals("寒铁剑|90级|伤害 +180", row(s, R.id.list, 0, R.id.cell_name, R.id.level_tv, R.id.desc));
        ((LinearLayout) s.findViewById(R.id.lvl_ll)).getChildAt(1).performClick(); // 1-50
        // With the 1-50 level button chosen, the same keyword leaves two weapons, starting with
        // 铁剑.
        s.findViewById(R.id.keyword_search).performClick();
        assertEquals(2, count(s, R.id.list));
        assertEquals("铁剑", row(s, R.id.list, 0, R.id.cell_name));
        ((EditText) s.findViewById(R.id.equipment_keyword)).setText("盾");
        s.findViewById(R.id.keyword_search).performClick();
        // 盾 matches nothing, giving an empty list and the empty-data toast.
        assertEquals(0, count(s, R.id.list));
        assertEquals("数据为空", ShadowToast.getTextOfLatestToast());

        // The equipment tile opens the same GameSearchActivity class, with its own title and data.
        GameSearchActivity e = open(R.id.game_equip, GameSearchActivity.class);
        assertEquals("装备查询", text(e, R.id.cattype));
        ((LinearLayout) e.findViewById(R.id.lvl_ll)).getChildAt(3).performClick(); // 101-150
        e.findViewById(R.id.keyword_search).performClick();
        assertEquals(1, count(e, R.id.list));
        assertEquals("云纹战甲|120级", row(e, R.id.list, 0, R.id.cell_name, R.id.level_tv));
    }

    @Test
    public void aFailedDatabaseCopyClosesTheSearchAndTheNextOpenCopiesAgain() throws Exception {
        // The folder comes from a helper built with the same database name and asset folder. Its
        // files and the folder itself are removed, then a plain file is created at that path so
        // the copy cannot create the folder.
        File dir = new File(new AssetDatabaseHelper(main, "xyqequip.db", "db/").dbDir);
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        assertTrue(dir.createNewFile()); // a file where the folder should be: the copy fails
        // When the copy fails, the search screen finishes at once and shows the load-failed toast.
        assertTrue(open(R.id.game_equip, GameSearchActivity.class).isFinishing());
        assertEquals("数据加载失败，请重试", ShadowToast.getTextOfLatestToast());

        // Removing the blocking file lets the next open copy the database again, and a search with
        // no keyword then returns rows.
        dir.delete();
        GameSearchActivity e = open(R.id.game_equip, GameSearchActivity.class);
        e.findViewById(R.id.keyword_search).performClick();
        assertTrue(count(e, R.id.list) > 0);
    }

    @Test
    public void taskAndActivityListsByTypeWithDetails() {
        GameSearchListActivity t = open(R.id.game_task, GameSearchListActivity.class);
        assertEquals("任务列表", text(t, R.id.cattype));
        // The task list starts with two tasks; row 0 shows the title and its intro text.
        assertEquals(2, count(t, R.id.game_search_list));
        assertEquals("初入江湖|青石村", row(t, R.id.game_search_list, 0, R.id.textView_title, R.id.textView_intro));
        ((LinearLayout) t.findViewById(R.id.type1_ll)).getChildAt(1).performClick(); // 日常
        // The second type button narrows the list to one task, and clicking it opens a dialog
        // whose get_npc line names the NPC.
        assertEquals(1, count(t, R.id.game_search_list));
        shadowOf((ListView) t.findViewById(R.id.game_search_list)).performItemClick(0);
        View d = ShadowDialog.getLatestDialog().findViewById(R.id.get_npc);
        assertEquals("NPC：城门守卫", ((TextView) d).getText().toString());

        GameSearchListActivity a = open(R.id.game_activity, GameSearchListActivity.class);
        assertEquals("活动列表", text(a, R.id.cattype));
        ((LinearLayout) a.findViewById(R.id.type1_ll)).getChildAt(1).performClick(); // 周末
        // The activity list's second type button shows 擂台赛 first, and its dialog gives the time
        // line.
        assertEquals("擂台赛", row(a, R.id.game_search_list, 0, R.id.textView_title));
        shadowOf((ListView) a.findViewById(R.id.game_search_list)).performItemClick(0);
        d = ShadowDialog.getLatestDialog().findViewById(R.id.time);
        assertEquals("时间：周六 19:00-21:00", ((TextView) d).getText().toString());
    }

    @Test
    public void rivalSearchAndTransferCards() {
        GameRivalSearchActivity r = open(R.id.game_rival, GameRivalSearchActivity.class);
        ((EditText) r.findViewById(R.id.keyword)).setText("风扬阵");
        r.findViewById(R.id.keyword_search).performClick();
        // Searching 风扬阵 fills both lists. In the first, row 0 pairs the label with the searched
        // formation and row 2 gives 雷鸣阵 at -5%. Row 1 of the second list gives the 2号位 effect.
        assertEquals(3, count(r, R.id.first_rival_list));
        assertEquals("阵法名|风扬阵", row(r, R.id.first_rival_list, 0, R.id.revila_tv, R.id.effect_tv));
        assertEquals("雷鸣阵|-5%", row(r, R.id.first_rival_list, 2, R.id.revila_tv, R.id.effect_tv));
        assertEquals("2号位|伤害 +10%", row(r, R.id.second_rival_list, 1, R.id.type_tv, R.id.impact_tv));
        ((EditText) r.findViewById(R.id.keyword)).setText("雷鸣阵");
        r.findViewById(R.id.keyword_search).performClick();
        // Searching 雷鸣阵 leaves only row 0 in the first list and an empty second list, with the
        // empty-data toast.
        assertEquals(1, count(r, R.id.first_rival_list));
        assertEquals(0, count(r, R.id.second_rival_list));
        assertEquals("数据为空", ShadowToast.getTextOfLatestToast());

        GameTransfercardActivity c = open(R.id.game_transfercard, GameTransfercardActivity.class);
        // The transfer card list shows all three cards on open, with no search.
        assertEquals(3, count(c, R.id.transcard_list));
        assertEquals("2级|风狼卡|速度 +8%", row(c, R.id.transcard_list, 1, R.id.card_level_tv, R.id.name_tv, R.id.effect_tv));
    }

    @Test
    public void unreadableListsShowNoRowsAndLoadOnTheNextCall() throws Exception {
        // appContext is read by reflection and saved so it can be put back after the screens are
        // opened.
        Field context = GameTaskActivityCache.class.getDeclaredField("appContext");
        context.setAccessible(true);
        Object saved = context.get(null);
        // Both caches are set to null so the next list request has to read the bundled JSON again.
        for (String name : new String[] { "taskCache", "activityCache" }) {
            Field cache = GameTaskActivityCache.class.getDeclaredField(name);
            cache.setAccessible(true);
            cache.set(null, null);
        }
        context.set(null, null); // the bundled JSON can't be read
        GameSearchListActivity t, a;
        try {
            t = open(R.id.game_task, GameSearchListActivity.class);
            a = open(R.id.game_activity, GameSearchListActivity.class);
        } finally {
            // The context is restored in finally, so later clicks and other tests can read the
            // data even if opening a screen throws.
            context.set(null, saved);
        }
        // With the read failing, both screens open with empty lists instead of crashing.
        assertEquals(0, count(t, R.id.game_search_list));
        assertEquals(0, count(a, R.id.game_search_list));
        ((LinearLayout) t.findViewById(R.id.type1_ll)).getChildAt(0).performClick();
        // Once the context is back, clicking a type button loads the tasks again and shows both
        // rows.
        assertEquals(2, count(t, R.id.game_search_list));
        ((LinearLayout) a.findViewById(R.id.type1_ll)).getChildAt(1).performClick();
        // The activity list also loads on its next type click, showing 擂台赛 under the second type.
        assertEquals("擂台赛", row(a, R.id.game_search_list, 0, R.id.textView_title));
    }
}
