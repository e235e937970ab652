/*
 * Lists the signed-in user's comments in pages. onCreate reads userid and token from UserDatabase
 * and starts CommentLoadTask, and the scroll listener starts another one each time the list comes
 * to rest on its last row. The fields page, loading and hasMore are shared between the listener
 * and the task and are touched only on the main thread, in onPreExecute, onPostExecute and the
 * listener. Each successful reply appends row maps to comments and refreshes the SimpleAdapter
 * bound to that same list.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.model.CommentModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.LoadingDialog;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.UserDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的评论: the user's comments, newest first, page by page.
 */
public class MyCommentActivity extends Activity {
    private List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
    private SimpleAdapter adapter;
    private String userId;
    private String token;
    /**
     * Count of pages loaded so far; it goes up only on a successful reply, so a failed page is
     * asked for again on the next scroll.
     */
    private int page = 0;
    /**
     * True from onPreExecute until the end of onPostExecute, so a second scroll to the bottom
     * cannot start an overlapping load.
     */
    private boolean loading = false;
    /**
     * Turns false after a page comes back empty, which stops any further scroll-triggered loads.
     */
    private boolean hasMore = true;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myfav_list_page);
        ((TextView) findViewById(R.id.cattype)).setText("我的评论");
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        UserDatabase userStore = new UserDatabase(this);
        userId = userStore.getUserInfo("userid");
        token = userStore.getUserInfo("token");

        ListView list = (ListView) findViewById(R.id.fav_list);
        // The TITLE, CONTENT and CREATED values of each row map fill the three text views of
        // comment_item in that order.
        adapter = new SimpleAdapter(this, comments, R.layout.comment_item,
                new String[] { "TITLE", "CONTENT", "CREATED" },
                new int[] { R.id.comment_title, R.id.comment_content, R.id.comment_create });
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // Fires only once scrolling stops with the last row showing, e.g. with 20 rows
                // loaded, when position 19 is the last visible one.
                if (state == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == comments.size() - 1
                        && hasMore && !loading) {
                    new CommentLoadTask().execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        new CommentLoadTask().execute();
    }

    private class CommentLoadTask extends BackgroundTask<Void, Void, CommentModel> {

        @Override
        protected void onPreExecute() {
            loading = true;
            loadingDialog = new LoadingDialog(MyCommentActivity.this);
            loadingDialog.show();
        }

        @Override
        protected CommentModel doInBackground(Void... params) {
            // The first request uses the unpaged call; after that page + 1 is sent, so after one
            // successful load (page is 1) the next request asks for page 2.
            if (page == 0) {
                return ApiClient.fetchMyComments(userId, token);
            }
            return ApiClient.fetchMyCommentsPage(userId, token, page + 1);
        }

        @Override
        protected void onPostExecute(CommentModel result) {
            if (result != null && "200".equals(result.getCode()) && result.getData() != null) {
                page++;
                hasMore = !result.getData().isEmpty();
                for (CommentModel.CommentMasterModel comment : result.getData()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("TITLE", comment.getTitle());
                    map.put("CONTENT", comment.getContent());
                    // The created value goes through AppUtils.formatTimestamp before it is put
                    // into the row.
                    map.put("CREATED", AppUtils.formatTimestamp(comment.getCreated()));
                    comments.add(map);
                }
                adapter.notifyDataSetChanged();
            } else {
                Toaster.show("数据加载失败，请重试");
            }
            // The dialog is dismissed and the flag cleared on every path, success or failure, so a
            // later scroll can load again.
            loadingDialog.dismiss();
            loading = false;
        }
    }
}
