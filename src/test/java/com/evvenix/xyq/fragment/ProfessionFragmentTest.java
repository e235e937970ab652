/*
 * Robolectric tests of the profession screens. They cover the grid opened from SlidingActivity's
 * guide entry and ProfessionUniteActivity opened with a "roleid" extra, which shows the intro,
 * nickname table and skill list in pro_center_frame. Helpers build every adapter row with getView
 * and turn it into text, with "-" for a view that is not visible, so whole tables compare as
 * string lists. After each click the main looper is idled so posted fragment work is done before
 * rows are read. One test clears ProfessionCache's static fields by reflection to make the bundled
 * data unreadable, then restores its context.
 */
package com.evvenix.xyq.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.base.ProfessionCache;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.ProfessionUniteActivity;
import com.evvenix.xyq.activity.SlidingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfessionFragmentTest {

    private static String text(View row, int id) {
        TextView tv = (TextView) row.findViewById(id);
        // Both INVISIBLE and GONE read as "-", so a hidden column compares the same wherever it
        // appears.
        return tv.getVisibility() != View.VISIBLE ? "-" : tv.getText().toString();
    }

    private static ProfessionUniteActivity open(Intent intent) {
        ProfessionUniteActivity a = Robolectric.buildActivity(ProfessionUniteActivity.class, intent).setup().get();
        // Idling after setup runs work posted during start, such as fragment transactions, before
        // the caller reads any view.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static ProfessionUniteActivity open(String roleid) {
        return open(new Intent().putExtra("roleid", roleid));
    }

    /** The nickname table as "level|male|female", "-" for a hidden column. */
    private static List<String> nicknameRows(Activity a) {
        // The list is searched inside pro_center_frame, so it is the one in the fragment shown
        // there.
        ListView list = (ListView) a.findViewById(R.id.pro_center_frame).findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.level_tv) + "|" + text(row, R.id.malename_tv) + "|" + text(row, R.id.felmaename_tv));
        }
        return rows;
    }

    @Test
    public void theGridOpensAProfessionWithItsIntroNicknamesAndSkills() {
        SlidingActivity main = Robolectric.buildActivity(SlidingActivity.class).setup().get();
        // The guide click shows the profession grid, and idling commits that transaction before
        // the grid is looked up.
        main.findViewById(R.id.guide).performClick();
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) main.findViewById(R.id.pro_grid);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(text(grid.getAdapter().getView(i, null, grid), R.id.cell_name));
        }
        assertEquals(Arrays.asList("青锋门", "灵泉观", "赤焰宗", "云绣坊"), names);

        // Robolectric only records the started intent, so the test takes it and starts
        // ProfessionUniteActivity itself with open.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfessionUniteActivity.class.getName(), started.getComponent().getClassName());
        ProfessionUniteActivity pro = open(started);
        assertEquals("青锋门", ((TextView) pro.findViewById(R.id.pro_name)).getText().toString());
        assertEquals("地点: 青石山", ((TextView) pro.findViewById(R.id.pro_place)).getText().toString());
        assertEquals("门派特色: 物理攻击高,擅长PK", ((TextView) pro.findViewById(R.id.pro_feature)).getText().toString());
        assertNotNull(((ImageView) pro.findViewById(R.id.place_img)).getDrawable());
        // The first row is the table's heading, then one row per level.
        assertEquals(Arrays.asList("门派称谓|男性|女性", "1级|青锋剑童|青锋剑婢", "2级|青锋剑客|青锋剑姬"), nicknameRows(pro));

        pro.findViewById(R.id.pro_skill).performClick();
        ShadowLooper.idleMainLooper();
        ListView skills = (ListView) pro.findViewById(R.id.pro_center_frame).findViewById(R.id.list);
        Map<String, List<String>> byType = new LinkedHashMap<String, List<String>>();
        List<String> group = null;
        // Rows with a key view are type headings that start a new group, and the other rows join
        // the latest group; group is null until the first heading, so the list must begin with
        // one.
        for (int i = 0; i < skills.getAdapter().getCount(); i++) {
            View row = skills.getAdapter().getView(i, null, skills);
            if (row.findViewById(R.id.key) != null) {
                byType.put(text(row, R.id.key), group = new ArrayList<String>());
            } else {
                group.add(text(row, R.id.name) + ":" + text(row, R.id.desc));
            }
        }
        assertEquals(2, byType.size());
        assertEquals(Arrays.asList("青锋斩:对单个目标造成物理伤害。", "连环剑:连续攻击目标2次。"), byType.get("主动技能"));
        assertEquals(Arrays.asList("剑心:提高自身命中。"), byType.get("被动技能"));
    }

    @Test
    public void nicknameTablesPairMaleAndFemaleByLevel() {
        // Role 2 has only male names, so the female column is hidden in every row, the heading
        // included; role 3 has no male name at level 2; role 4 has only female names.
        assertEquals(Arrays.asList("门派称谓|男性|-", "1级|灵泉道童|-", "2级|灵泉道长|-"), nicknameRows(open("2")));
        assertEquals(Arrays.asList("门派称谓|男性|女性", "1级|赤焰火卒|赤焰火女", "2级|-|赤焰火使", "3级|赤焰火将|赤焰火凰"),
                nicknameRows(open("3")));
        assertEquals(Arrays.asList("门派称谓|-|女性", "1级|-|云绣学徒", "2级|-|云绣师"), nicknameRows(open("4")));
    }

    @Test
    public void aNameAloneInItsRowStaysUnderItsColumn() {
        ListView list = (ListView) open("3").findViewById(R.id.pro_center_frame).findViewById(R.id.list);
        // Child 2 is the level 2 row of role 3, whose only name is the female one.
        View female = list.getChildAt(2).findViewById(R.id.felmaename_tv);
        assertEquals("赤焰火使", ((TextView) female).getText().toString());
        // That lone name must start at the same x as the female heading in row 0, so it stays
        // under its column.
        assertEquals(list.getChildAt(0).findViewById(R.id.felmaename_tv).getLeft(), female.getLeft());
    }

    @Test
    public void unreadableProfessionDataShowsAnEmptyPageAndLoadsOnTheNextOpen() throws Exception {
        // appContext is a private static field; its value is kept so it can be put back.
        Field context = ProfessionCache.class.getDeclaredField("appContext");
        context.setAccessible(true);
        Object saved = context.get(null);
        // Both static caches are cleared so the next open must read the bundled data again.
        for (String name : new String[] { "professionById", "skillsByClassId" }) {
            Field cache = ProfessionCache.class.getDeclaredField(name);
            cache.setAccessible(true);
            cache.set(null, null);
        }
        context.set(null, null); // the bundled JSON can't be read
        ProfessionUniteActivity pro;
        try {
            pro = open("1");
            pro.findViewById(R.id.pro_skill).performClick();
            ShadowLooper.idleMainLooper();
        } finally {
            // The context is restored even if opening throws, so this test's second open and later
            // tests can read the data.
            context.set(null, saved);
        }
        // After the failed read the skill list is empty rather than crashing the screen.
        assertEquals(0, ((ListView) pro.findViewById(R.id.pro_center_frame).findViewById(R.id.list)).getCount());
        // Opening again with the context back reads the data, so a failed read is not kept as a
        // result.
        assertEquals("青锋门", ((TextView) open("1").findViewById(R.id.pro_name)).getText().toString());
    }

    @Test
    public void skillsShownAgainOnTheSamePageAreListedOnce() {
        ProfessionUniteActivity pro = open("1");
        pro.findViewById(R.id.pro_skill).performClick();
        ShadowLooper.idleMainLooper();
        FragmentManager fm = pro.getSupportFragmentManager();
        Fragment skills = fm.findFragmentById(R.id.pro_center_frame);
        // Detaching and reattaching the fragment rebuilds its view while the fragment instance
        // stays.
        fm.beginTransaction().detach(skills).commit();
        ShadowLooper.idleMainLooper();
        fm.beginTransaction().attach(skills).commit();
        ShadowLooper.idleMainLooper();
        // Role 1 has 2 type headings and 3 skills, 5 rows; rows added a second time on the rebuild
        // would make it 10.
        assertEquals(5, ((ListView) pro.findViewById(R.id.pro_center_frame).findViewById(R.id.list)).getAdapter().getCount());
    }
}
