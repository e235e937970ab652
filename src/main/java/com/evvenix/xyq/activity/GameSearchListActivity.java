/*
 * Lists game tasks or activities, chosen by the type extra, under two fixed type1 tabs whose
 * entries come from GameTaskActivityCache. Picking a tab recolours the tabs, reloads that tab's
 * entries into tasks or activities, and rebuilds the adapter. Tapping a row reads the entry at the
 * same position in that list and shows its details in a dialog. Only the one of tasks and
 * activities that matches isTask is ever filled.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.base.GameTaskActivityCache;
import com.evvenix.model.GameActivityModel.GameActivityMasterModel;
import com.evvenix.model.GameTaskModel.GameTaskMasterModel;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.MapListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 活动/任务列表 ("type" activity or task): one tab per type1 group; an entry opens its details.
 */
public class GameSearchListActivity extends Activity {
    /**
     * The tab labels, which are also passed to the cache as the type1 key.
     */
    private static final String[] TASK_TYPES = { "主线", "日常" };
    private static final String[] ACTIVITY_TYPES = { "日常", "周末" };
    private boolean isTask;
    private String[] types;
    private LinearLayout typeLayout;
    private ListView listView;
    private List<GameTaskMasterModel> tasks;
    private List<GameActivityMasterModel> activities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_search_list);
        // Any type other than exactly task, including none, shows activities.
        isTask = "task".equals(getIntent().getStringExtra("type"));
        types = isTask ? TASK_TYPES : ACTIVITY_TYPES;
        ((TextView) findViewById(R.id.cattype)).setText(isTask ? "任务列表" : "活动列表");

        listView = (ListView) findViewById(R.id.game_search_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetail(position);
            }
        });
        typeLayout = (LinearLayout) findViewById(R.id.type1_ll);
        // Tabs are added in array order, so child i is types[i] for selectType's colouring.
        for (int i = 0; i < types.length; i++) {
            final int index = i;
            TextView tv = new TextView(this);
            tv.setText(types[i]);
            tv.setPadding(20, 12, 20, 12);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectType(index);
                }
            });
            typeLayout.addView(tv);
        }
        // Loads the first tab before the screen shows, so tasks or activities is already set
        // before any row can be tapped.
        selectType(0);

        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void selectType(int index) {
        for (int i = 0; i < typeLayout.getChildCount(); i++) {
            ((TextView) typeLayout.getChildAt(i)).setTextColor(getResources().getColor(
                    i == index ? R.color.equip_type_text_selected : R.color.equip_type_text_unselect));
        }
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        if (isTask) {
            // The fetched list is kept in the field because showDetail reads rows by these same
            // positions. The loop test also covers a null list, which leaves the view empty.
            tasks = GameTaskActivityCache.getTasks(types[index]);
            for (int i = 0; tasks != null && i < tasks.size(); i++) {
                items.add(row(tasks.get(i).getName(), tasks.get(i).getPlace()));
            }
        } else {
            activities = GameTaskActivityCache.getActivities(types[index]);
            for (int i = 0; activities != null && i < activities.size(); i++) {
                items.add(row(activities.get(i).getName(), activities.get(i).getTime()));
            }
        }
        // A new adapter each time, so rows from the previous tab never remain.
        listView.setAdapter(new MapListAdapter(this, items, R.layout.search_result_list_item,
                new String[] { "title", "intro" },
                new int[] { R.id.textView_title, R.id.textView_intro }));
    }

    private Map<String, Object> row(String title, String intro) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("title", title);
        item.put("intro", intro);
        return item;
    }

    /**
     * The position is used directly as the list index, because this list has no header views.
     */
    private void showDetail(int position) {
        View view;
        if (isTask) {
            GameTaskMasterModel task = tasks.get(position);
            // Inflated without a parent because the dialog hosts it. Each field gets its label
            // prefix; for example, the place shows as 地点： followed by the task's place.
            view = getLayoutInflater().inflate(R.layout.activity_game_task_detail, null);
            ((TextView) view.findViewById(R.id.name)).setText(task.getName());
            ((TextView) view.findViewById(R.id.get_npc)).setText("NPC：" + task.getNpc());
            ((TextView) view.findViewById(R.id.get_place)).setText("地点：" + task.getPlace());
            ((TextView) view.findViewById(R.id.get_require)).setText("要求：" + task.getRequire());
            ((TextView) view.findViewById(R.id.award)).setText("奖励：" + task.getAward());
        } else {
            GameActivityMasterModel activity = activities.get(position);
            view = getLayoutInflater().inflate(R.layout.activity_game_activity_detail, null);
            ((TextView) view.findViewById(R.id.name)).setText(activity.getName());
            ((TextView) view.findViewById(R.id.time)).setText("时间：" + activity.getTime());
            ((TextView) view.findViewById(R.id.level)).setText("等级：" + activity.getLevel());
            ((TextView) view.findViewById(R.id.award)).setText("奖励：" + activity.getAward());
            ((TextView) view.findViewById(R.id.intro)).setText(activity.getIntro());
        }
        // With a null listener, the button simply dismisses the dialog.
        new AlertDialog.Builder(this).setView(view).setPositiveButton("确定", null).show();
    }
}
