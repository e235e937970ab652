/*
 * Searches the bundled equipment database, for equips or weapons as chosen once from the type
 * extra, by name keyword and level band. onCreate first copies the database out of the assets;
 * only after that succeeds are the level tabs built and the search button wired. Each search runs
 * one query with the selected band's bounds and replaces the list's adapter with the mapped rows.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.base.AppConstants;
import com.evvenix.base.AssetDatabaseHelper;
import com.evvenix.base.DatabaseQuery;
import com.evvenix.base.PromptStrings;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.MapListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 装备/武器查询 ("type" equip or weapon): name keyword and level range over the bundled database.
 */
public class GameSearchActivity extends Activity {
    /**
     * Name of the file under the assets db folder that copyDatabase places on the device.
     */
    private static final String DB_NAME = "xyqequip.db";
    /** label, min level, max level */
    private static final String[][] LEVELS = { { "全部", "0", "200" }, { "1-50", "1", "50" },
            { "51-100", "51", "100" }, { "101-150", "101", "150" } };
    private String table;
    private String dbPath;
    /**
     * Index into LEVELS, set only by selectLevel; the call at the end of tab setup makes it 0.
     */
    private int levelIndex;
    private LinearLayout levelLayout;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_search);
        // Only an extra exactly equal to weapon picks the weapon table; any other value, or none,
        // gives equip.
        boolean weapon = "weapon".equals(getIntent().getStringExtra("type"));
        table = weapon ? "weapon" : "equip";
        ((TextView) findViewById(R.id.cattype)).setText(weapon ? "武器查询" : "装备查询");

        AssetDatabaseHelper helper = new AssetDatabaseHelper(this, DB_NAME, "db/");
        try {
            helper.copyDatabase();
        } catch (IOException e) {
            e.printStackTrace();
            // no database to search: the screen closes, and the next open copies again
            Toaster.show(PromptStrings.MSG_LOAD_FAILED);
            finish();
            // Returning here stops onCreate before the search button is wired, so no search can
            // run without dbPath.
            return;
        }
        dbPath = helper.getDbPath();

        listView = (ListView) findViewById(R.id.list);
        levelLayout = (LinearLayout) findViewById(R.id.lvl_ll);
        // Tabs are added in LEVELS order, so a tab's child index equals its LEVELS index, which
        // selectLevel relies on when colouring.
        for (int i = 0; i < LEVELS.length; i++) {
            final int index = i;
            TextView tv = new TextView(this);
            tv.setText(LEVELS[i][0]);
            tv.setPadding(20, 12, 20, 12);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectLevel(index);
                }
            });
            levelLayout.addView(tv);
        }
        // Starts on the 全部 band (0 to 200) and colours the tabs before any search.
        selectLevel(0);

        findViewById(R.id.keyword_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void selectLevel(int index) {
        levelIndex = index;
        for (int i = 0; i < levelLayout.getChildCount(); i++) {
            ((TextView) levelLayout.getChildAt(i)).setTextColor(getResources().getColor(
                    i == index ? R.color.equip_type_text_selected : R.color.equip_type_text_unselect));
        }
    }

    private void search() {
        String keyword = ((EditText) findViewById(R.id.equipment_keyword)).getText().toString().trim();
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", keyword);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        // The band's bounds are passed as the strings from LEVELS, together with
        // AppConstants.PAGE_SIZE; the 51-100 tab, for example, passes 51 and 100. The keyword goes
        // in under the name key.
        Cursor cursor = DatabaseQuery.queryByLevel(dbPath, table, params,
                LEVELS[levelIndex][1], LEVELS[levelIndex][2], AppConstants.PAGE_SIZE);
        while (cursor.moveToNext()) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("name", cursor.getString(cursor.getColumnIndex("name")));
            // The level column gets the 级 suffix, so 60 shows as 60级.
            item.put("level", cursor.getString(cursor.getColumnIndex("level")) + "级");
            item.put("intro", cursor.getString(cursor.getColumnIndex("intro")));
            items.add(item);
        }
        // Closed before the adapter is set, because every row was already copied into a map.
        cursor.close();
        listView.setAdapter(new MapListAdapter(this, items, R.layout.equip_cell,
                new String[] { "name", "level", "intro" },
                new int[] { R.id.cell_name, R.id.level_tv, R.id.desc }));
        if (items.isEmpty()) {
            Toaster.show(PromptStrings.MSG_EMPTY_DATA);
        }
    }
}
