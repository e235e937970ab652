/*
 * Lists the comments of one item and lets a signed-in user post a new one. CommentLoadTask loads
 * pages: page 1 replaces the list and later pages append. The footer row below the list both
 * requests the next page and reports when none are left. CommentPostTask posts a comment; on
 * success it drops the cached first page and reloads page 1 so the new comment appears. A missing
 * login or a 703 reply opens LoginActivity.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.base.DefaultImageListener;
import com.evvenix.base.ImageLoader;
import com.evvenix.base.ResponseCache;
import com.evvenix.model.CommentModel;
import com.evvenix.model.DataModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.UserDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论: the comments of the item in the ITEMID extra, page by page, and posting one.
 */
public class CommentActivity extends Activity {
    private String itemId;
    /**
     * The last page that loaded successfully; the footer asks for page + 1. It changes only after
     * a successful load, so a failed load retries the same page number.
     */
    private int page = 1;
    /**
     * The backing list, shared by the load task and CommentAdapter. It is changed only in
     * onPostExecute, on the UI thread.
     */
    private final List<CommentModel.CommentMasterModel> comments = new ArrayList<CommentModel.CommentMasterModel>();
    private final ImageLoader imageLoader = new ImageLoader();
    private CommentAdapter adapter;
    private TextView moreView;
    private EditText commentInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment);
        itemId = getIntent().getStringExtra("ITEMID");
        ((TextView) findViewById(R.id.cattype)).setText("评论");
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.comment_listview);
        moreView = new TextView(this);
        moreView.setText("加载更多");
        moreView.setPadding(0, 24, 0, 24);
        moreView.setGravity(android.view.Gravity.CENTER);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CommentLoadTask().execute(page + 1);
            }
        });
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        listView.addFooterView(moreView);
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);

        commentInput = (EditText) findViewById(R.id.comment);
        findViewById(R.id.send_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = commentInput.getText().toString().trim();
                // The user id and token are read fresh on every tap, so a login done after this
                // screen opened is picked up. The store is closed as soon as both are read.
                UserDatabase userStore = new UserDatabase(CommentActivity.this);
                String userId = userStore.getUserInfo("userid");
                String token = userStore.getUserInfo("token");
                userStore.close();
                // Login is checked before content, so a signed-out user with empty input goes to
                // LoginActivity rather than seeing the empty-content toast.
                if (userId == null || token == null) {
                    AppUtils.openActivity(CommentActivity.this, LoginActivity.class);
                } else if (content.length() == 0) {
                    Toaster.show("评论内容不能为空");
                } else {
                    new CommentPostTask().execute(userId, token, content);
                }
            }
        });

        new CommentLoadTask().execute(1);
    }

    private class CommentLoadTask extends BackgroundTask<Integer, Void, Void> {
        private int loadPage;
        private CommentModel model;

        @Override
        protected Void doInBackground(Integer... params) {
            // The page number is kept on the task so onPostExecute knows whether to replace the
            // list or append to it.
            loadPage = params[0];
            model = ApiClient.fetchItemComments(itemId, String.valueOf(loadPage));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On failure nothing changes: the list, the page counter and the footer all stay as
            // they were.
            if (model == null || model.getData() == null) {
                Toaster.show("评论加载失败");
                return;
            }
            // Page 1 (the first load, or the reload after posting) replaces the list; loading page
            // 3 after page 2 appends to it.
            if (loadPage == 1) {
                comments.clear();
            }
            comments.addAll(model.getData());
            page = loadPage;
            // An empty page ends paging and disables the footer. The footer reads no-comments if
            // the whole list is empty, otherwise no-more-comments. A non-empty page re-enables it.
            if (model.getData().isEmpty()) {
                moreView.setText(comments.isEmpty() ? "暂无评论" : "没有更多评论");
                moreView.setEnabled(false);
            } else {
                moreView.setText("加载更多");
                moreView.setEnabled(true);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private class CommentPostTask extends BackgroundTask<String, Void, Void> {
        private DataModel result;

        @Override
        protected Void doInBackground(String... params) {
            // Arguments arrive as userId, token, content, in the order the send button passes
            // them.
            result = ApiClient.commentItem(params[0], params[1], itemId, params[2]);
            if (result != null && "200".equals(result.getCode())) {
                // the first page is cached: drop it so the new comment shows
                new ResponseCache().remove(ApiClient.buildItemCommentsUrl(itemId));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void r) {
            // A null result means the request got no reply. Code 200 clears the input and reloads
            // page 1, 703 opens login, and any other code shows a generic failure.
            if (result == null) {
                Toaster.show("评论失败，您的网络有问题");
            } else if ("200".equals(result.getCode())) {
                Toaster.show("评论成功");
                commentInput.setText("");
                new CommentLoadTask().execute(1);
            } else if ("703".equals(result.getCode())) {
                Toaster.show("请重新登录");
                AppUtils.openActivity(CommentActivity.this, LoginActivity.class);
            } else {
                Toaster.show("评论失败");
            }
        }
    }

    private class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.comment_cell, parent, false);
            }
            CommentModel.CommentMasterModel c = comments.get(position);
            ((TextView) convertView.findViewById(R.id.textView_name)).setText(c.getNickname());
            ((TextView) convertView.findViewById(R.id.textView_content)).setText(c.getContent());
            ((TextView) convertView.findViewById(R.id.textView_publishtime)).setText(AppUtils.formatTimestamp(c.getCreated()));
            ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
            // Cells are reused, so the avatar is cleared first. Otherwise a reused cell would show
            // the previous comment's picture while its own loads, or when it has none.
            avatar.setImageDrawable(null);
            if (c.getAvatar() != null && c.getAvatar().length() > 0) {
                imageLoader.loadImage(avatar, c.getAvatar(), new DefaultImageListener());
            }
            return convertView;
        }
    }
}
