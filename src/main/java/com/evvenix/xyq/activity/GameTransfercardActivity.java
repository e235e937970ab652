/*
 * Shows every transfer card from GameDataRepository in one list, in the repository's order. Each
 * card becomes a map with level, name and effect keys, which MapListAdapter binds to three text
 * views. The list is built once in onCreate and never refreshed.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.base.GameDataRepository;
import com.evvenix.model.TransferCardModel.TransferCardMasterModel;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.MapListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 变身卡: the bundled transfer cards with level and effect.
 */
public class GameTransfercardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_transfercard_search);
        ((TextView) findViewById(R.id.cattype)).setText("变身卡");
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (TransferCardMasterModel card : GameDataRepository.getTransferCards()) {
            Map<String, Object> item = new HashMap<String, Object>();
            // The level gets the 级 suffix, so 30 shows as 30级.
            item.put("level", card.getLevel() + "级");
            item.put("name", card.getName());
            item.put("effect", card.getEffect());
            items.add(item);
        }
        ((ListView) findViewById(R.id.transcard_list)).setAdapter(new MapListAdapter(this, items,
                R.layout.activity_game_transfercard_item, new String[] { "level", "name", "effect" },
                new int[] { R.id.card_level_tv, R.id.name_tv, R.id.effect_tv }));
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
