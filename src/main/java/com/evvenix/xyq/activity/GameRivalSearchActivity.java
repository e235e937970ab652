/*
 * Looks up the formation name typed in the keyword box and fills two lists from
 * GameDataRepository: its rivals with their effects, and its per-position effects. Both lists are
 * rebuilt on every search. Each row is a two-key map that MapListAdapter binds to two text views.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.base.GameDataRepository;
import com.evvenix.base.PromptStrings;
import com.evvenix.model.EffectModel.EffectMasterModel;
import com.evvenix.model.RivalModel.RivalMasterModel;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.MapListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 阵法克制: a formation name gives its rivals (header row first) and its position effects.
 */
public class GameRivalSearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_rival_search);
        ((TextView) findViewById(R.id.cattype)).setText("阵法克制");
        findViewById(R.id.keyword_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyword is trimmed, and an empty string is still searched.
                search(((EditText) findViewById(R.id.keyword)).getText().toString().trim());
            }
        });
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void search(String name) {
        ArrayList<RivalMasterModel> rivals = GameDataRepository.getRivalsByName(name);
        List<Map<String, Object>> rivalItems = new ArrayList<Map<String, Object>>();
        for (RivalMasterModel rival : rivals) {
            rivalItems.add(row(rival.getRivalname(), rival.getEffect()));
        }
        ((ListView) findViewById(R.id.first_rival_list)).setAdapter(new MapListAdapter(this, rivalItems,
                R.layout.activity_game_rival_item, new String[] { "first", "second" },
                new int[] { R.id.revila_tv, R.id.effect_tv }));

        ArrayList<EffectMasterModel> effects = GameDataRepository.getEffectsByName(name);
        List<Map<String, Object>> effectItems = new ArrayList<Map<String, Object>>();
        for (EffectMasterModel effect : effects) {
            effectItems.add(row(effect.getPosition(), effect.getImpact()));
        }
        ((ListView) findViewById(R.id.second_rival_list)).setAdapter(new MapListAdapter(this, effectItems,
                R.layout.activity_game_rival_next_item, new String[] { "first", "second" },
                new int[] { R.id.type_tv, R.id.impact_tv }));

        // the first rival row is the header, so a name with no data has one rival row
        if (rivals.size() < 2 && effects.isEmpty()) {
            // Fires for zero or one rival rows when there are no effect rows. Two rival rows, or
            // any effect row, leaves the lists without a prompt.
            Toaster.show(PromptStrings.MSG_EMPTY_DATA);
        }
    }

    /**
     * The keys first and second match the from-array given to both adapters.
     */
    private Map<String, Object> row(String first, String second) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("first", first);
        item.put("second", second);
        return item;
    }
}
