/*
 * Lists the signed-in user's favourite items in pages, the same way as the comment list, and
 * mirrors what it has loaded into FavoritesDatabase. Each successful FavLoadTask appends rows to
 * items and writes the whole accumulated list back under the user id. If the very first request
 * fails, the rows stored earlier are read back instead and paging stops. Tapping a row opens
 * InfoDetailActivity with that row's ID. The database is opened in onCreate and closed in
 * onDestroy, so it stays open for the activity's whole life.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evvenix.model.InfoItemModel;
import com.evvenix.model.MyFavItemModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.LoadingDialog;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.FavoritesDatabase;
import com.evvenix.xyq.ui.UserDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的收藏: the user's favourite items page by page, kept in FavoritesDatabase for offline use.
 */
public class MyFavItemActivity extends Activity {
    /**
     * Row maps carry ID, TITLE, DESC, PICURL, PUBLISHED and VIDEOURL. Only TITLE and DESC are
     * shown, ID feeds the detail screen, and the full set is what gets written to
     * FavoritesDatabase.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private SimpleAdapter adapter;
    private FavoritesDatabase favDb;
    private String userId;
    private String token;
    private int page = 0;
    private boolean loading = false;
    private boolean hasMore = true;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myfav_list_page);
        ((TextView) findViewById(R.id.cattype)).setText("我的收藏");
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        UserDatabase userStore = new UserDatabase(this);
        userId = userStore.getUserInfo("userid");
        token = userStore.getUserInfo("token");
        // The opened handle is kept until onDestroy, since every successful page writes through
        // it.
        favDb = new FavoritesDatabase(this).open();

        ListView list = (ListView) findViewById(R.id.fav_list);
        adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
                new String[] { "TITLE", "DESC" }, new int[] { android.R.id.text1, android.R.id.text2 });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyFavItemActivity.this, InfoDetailActivity.class);
                // ID holds whatever object the server model or the cursor supplied, so it is
                // converted to a string for the extra.
                intent.putExtra("info_id", items.get(position).get("ID").toString());
                intent.putExtra("cattype", "myfav");
                startActivity(intent);
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == items.size() - 1
                        && hasMore && !loading) {
                    new FavLoadTask().execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        new FavLoadTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        favDb.close();
    }

    /** Reads the favourites kept for this user, shown when the server can't be reached. */
    private void showKeptItems() {
        // Cursor columns 0 to 5 are read in the order ID, TITLE, DESC, PICURL, PUBLISHED,
        // VIDEOURL, matching the keys the network path fills; a null cursor adds nothing.
        Cursor c = FavoritesDatabase.queryFavoriteItems(userId);
        while (c != null && c.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("ID", c.getString(0));
            map.put("TITLE", c.getString(1));
            map.put("DESC", c.getString(2));
            map.put("PICURL", c.getString(3));
            map.put("PUBLISHED", c.getString(4));
            map.put("VIDEOURL", c.getString(5));
            items.add(map);
        }
        if (c != null) {
            c.close();
        }
    }

    private class FavLoadTask extends BackgroundTask<Void, Void, MyFavItemModel> {

        @Override
        protected void onPreExecute() {
            loading = true;
            loadingDialog = new LoadingDialog(MyFavItemActivity.this);
            loadingDialog.show();
        }

        @Override
        protected MyFavItemModel doInBackground(Void... params) {
            // As in the comment list, the first call is unpaged and later ones send page + 1: page
            // goes 0, 1, 2, so the third load asks for page 3.
            if (page == 0) {
                return ApiClient.fetchMyFavItems(userId, token);
            }
            return ApiClient.fetchMyFavItemsPage(userId, token, page + 1);
        }

        @Override
        protected void onPostExecute(MyFavItemModel result) {
            if (result != null && "200".equals(result.getCode()) && result.getData() != null) {
                page++;
                hasMore = !result.getData().isEmpty();
                for (InfoItemModel.InfoItemMasterModel item : result.getData()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("ID", item.getId());
                    map.put("TITLE", item.getTitle());
                    map.put("DESC", item.getDesc());
                    map.put("PICURL", item.getPic_url());
                    map.put("PUBLISHED", item.getPublished());
                    map.put("VIDEOURL", item.getVideo_url());
                    items.add(map);
                }
                // The full list built so far, not just this page, is handed over with the user id
                // each time, so the stored copy follows everything shown.
                favDb.replaceFavoriteItems(items, userId);
            } else {
                Toaster.show("数据加载失败，请重试");
                // Only a failure on the first load falls back to the stored rows, and hasMore is
                // cleared so scrolling over them starts no requests. A failure on a later page
                // keeps the rows already shown and lets the next scroll retry.
                if (page == 0) {
                    hasMore = false;
                    showKeptItems();
                }
            }
            // The refresh runs on both paths because the fallback also changes items.
            adapter.notifyDataSetChanged();
            loadingDialog.dismiss();
            loading = false;
        }
    }
}
