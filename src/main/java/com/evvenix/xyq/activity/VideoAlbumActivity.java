/*
 * Lists an album's videos one page at a time and plays one when tapped. onCreate reads catid and
 * catwordid, adds a "加载更多" footer and starts LoadVideosTask for page 1; each later footer tap asks
 * for page + 1. LoadVideosTask appends results to videos, which VideoListAdapter displays, and
 * only a non-empty page moves page forward. Tapping a row runs PlayVideoTask, which fetches the
 * video's quality URLs and passes them, with the row's own data, to AppUtils.openVideoPlayer.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.base.DefaultImageLoadListener;
import com.evvenix.base.ImageLoader;
import com.evvenix.model.GameVideoModel;
import com.evvenix.model.GameVideoModel.GameVideoMasterModel;
import com.evvenix.model.VideoInfoModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An album's videos (extras catid and catwordid), a page at a time: the footer loads the next
 * page. A video opens the player with its sd/hd/shd URLs.
 */
public class VideoAlbumActivity extends Activity {
    private String catId;
    private String catWordId;
    /**
     * Changed only after a page arrives non-empty. For example, after page 2 loads, page is 2 and
     * the footer asks for 3. A failed request leaves it unchanged, so the next tap asks for the
     * same page again.
     */
    private int page = 0; /* last page loaded */
    /**
     * Read by the adapter and by the item click listener; pages are only ever appended to it.
     */
    private List<GameVideoMasterModel> videos = new ArrayList<GameVideoMasterModel>();
    private VideoListAdapter adapter = new VideoListAdapter();
    private ImageLoader imageLoader = new ImageLoader();
    private ListView listView;
    private TextView moreView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_detail_page);
        catId = getIntent().getStringExtra("catid");
        catWordId = getIntent().getStringExtra("catwordid");
        ((TextView) findViewById(R.id.cattype)).setText("游戏视频");
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.album_list);
        moreView = new TextView(this);
        moreView.setText("加载更多");
        moreView.setPadding(0, 24, 0, 24);
        moreView.setGravity(android.view.Gravity.CENTER);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads page when the tap happens, not when the listener is created.
                new LoadVideosTask().execute(page + 1);
            }
        });
        // ListView shows the footer as an extra row after the adapter's rows. Adding it before
        // setAdapter works on every API level.
        listView.addFooterView(moreView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row sits at position videos.size(). This check stops its click from
                // being treated as a video; the footer has its own listener.
                if (position < videos.size()) {
                    new PlayVideoTask(videos.get(position)).execute();
                }
            }
        });
        new LoadVideosTask().execute(1);
    }

    /** Loads one page of the album's videos and appends it; an empty page removes the footer. */
    private class LoadVideosTask extends BackgroundTask<Integer, Void, GameVideoModel> {
        /**
         * Set in doInBackground so that onPostExecute knows which page the result belongs to.
         */
        private int loadPage;

        @Override
        protected GameVideoModel doInBackground(Integer... params) {
            loadPage = params[0];
            // Page 1 uses the call without a page number. A later page, for example 3, goes to
            // fetchGameVideosByMenuPage with 3.
            return loadPage == 1 ? ApiClient.fetchGameVideosByMenu(catId, catWordId)
                    : ApiClient.fetchGameVideosByMenuPage(catId, catWordId, loadPage);
        }

        @Override
        protected void onPostExecute(GameVideoModel model) {
            // A null model or null data counts as a network failure: a toast is shown, and page,
            // videos and the footer all stay as they were.
            if (model == null || model.getData() == null) {
                Toaster.show("网络不给力，请稍后重试");
                return;
            }
            // An empty list ends paging. The footer is removed, so no further page can be
            // requested from this screen.
            if (model.getData().isEmpty()) {
                Toaster.show("没有更多视频了");
                listView.removeFooterView(moreView);
                return;
            }
            page = loadPage;
            videos.addAll(model.getData());
            adapter.notifyDataSetChanged();
        }
    }

    /** Asks the server for the video's three qualities, then opens the player. */
    private class PlayVideoTask extends BackgroundTask<Void, Void, VideoInfoModel> {
        private GameVideoMasterModel video;

        PlayVideoTask(GameVideoMasterModel video) {
            this.video = video;
        }

        @Override
        protected VideoInfoModel doInBackground(Void... params) {
            // Runs off the main thread; the item_id of the tapped row picks the video.
            return ApiClient.fetchVideoInfo(video.getItem_id());
        }

        @Override
        protected void onPostExecute(VideoInfoModel info) {
            // When the lookup fails, only a toast is shown and the player is not opened.
            if (info == null || info.getData() == null) {
                Toaster.show("视频地址解析出错请稍后重试");
                return;
            }
            Bundle extras = new Bundle();
            // url is the row's own video_url; the three quality URLs below come from the info
            // response.
            extras.putString("url", video.getVideo_url());
            extras.putString("title", video.getTitle());
            extras.putString("sd_url", info.getData().getSd_url());
            extras.putString("hd_url", info.getData().getHd_url());
            extras.putString("shd_url", info.getData().getShd_url());
            extras.putString("itemid", video.getItem_id());
            AppUtils.openVideoPlayer(VideoAlbumActivity.this, extras);
        }
    }

    /** One row per video (layout album_page): picture, title, description, publish day. */
    private class VideoListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused; every row, new or reused, gets the cdefault background
            // first, so while a picture loads it shows the default rather than the previous
            // video's picture.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.album_page, parent, false);
            }
            GameVideoMasterModel video = videos.get(position);
            ImageView img = (ImageView) view.findViewById(R.id.item_img);
            img.setBackgroundResource(R.drawable.cdefault);
            // When pic_url is null or empty, no load starts and the default background stays.
            if (video.getPic_url() != null && !video.getPic_url().equals("")) {
                imageLoader.loadImage(img, video.getPic_url(), new DefaultImageLoadListener());
            }
            ((TextView) view.findViewById(R.id.title)).setText(video.getTitle());
            ((TextView) view.findViewById(R.id.desc)).setText(video.getDesc());
            ((TextView) view.findViewById(R.id.time)).setText(
                    AppUtils.formatTimestamp(video.getPublished()));
            return view;
        }
    }
}
