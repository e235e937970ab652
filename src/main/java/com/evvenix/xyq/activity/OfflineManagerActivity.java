/*
 * Shows every offline download, unfinished ones first and then finished ones, and reacts to taps
 * according to each task's state. refresh rebuilds items from VideoDownloadCache's two lists and
 * binds this activity as observer of every entry, so the DownloadObserver callbacks either redraw
 * rows or rebuild the list. registerListener adds the manager-level callback for a lost network.
 * Edit mode collects item ids in selected, and the delete button removes each selected task before
 * leaving edit mode. onDestroy unbinds every observer and the manager listener, so the cache stops
 * calling back into a finished activity.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvenix.anzoplayer.VideoPlayerLocal;
import com.evvenix.download.OfflineDownloadManager.DOWNLOAD_STATE;
import com.evvenix.download.OfflineDownloadManager.DownloadObserver;
import com.evvenix.download.OfflineDownloadManager.DownloadTaskInfo;
import com.evvenix.download.OfflineDownloadManager.ManagerListener;
import com.evvenix.download.VideoDownloadCache;
import com.evvenix.model.GameVideoModel.GameVideoMasterModel;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 离线视频: unfinished downloads with their progress (a tap pauses or resumes), then finished ones
 * (a tap plays); edit mode selects entries to delete.
 */
public class OfflineManagerActivity extends Activity implements DownloadObserver, ManagerListener {
    private final VideoDownloadCache cache = new VideoDownloadCache();
    private final ArrayList<GameVideoMasterModel> items = new ArrayList<GameVideoMasterModel>();
    /**
     * Item ids ticked in edit mode; it is emptied every time edit mode is entered or left.
     */
    private final HashSet<String> selected = new HashSet<String>();
    private boolean editing;
    private View funcBar;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_list);
        funcBar = findViewById(R.id.offline_list_func);
        ListView listView = (ListView) findViewById(R.id.offline_listview);
        adapter = new OfflineAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(items.get(position));
            }
        });
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.offline_list_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditing(!editing);
            }
        });
        findViewById(R.id.offline_list_func_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditing(false);
            }
        });
        findViewById(R.id.offline_list_func_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (String id : selected) {
                    cache.deleteTask(id);
                }
                setEditing(false);
            }
        });
        cache.registerListener(this);
        refresh();
    }

    @Override
    protected void onDestroy() {
        cache.registerListener(null);
        for (GameVideoMasterModel model : items) {
            cache.bindListener(model.getItem_id(), null);
        }
        super.onDestroy();
    }

    private void setEditing(boolean edit) {
        editing = edit;
        selected.clear();
        // Calling refresh here redraws every row, which shows or hides the checkboxes and clears
        // their ticks.
        funcBar.setVisibility(edit ? View.VISIBLE : View.GONE);
        refresh();
    }

    private void refresh() {
        items.clear();
        // Unfinished tasks are added before completed ones, so list positions index into items in
        // that order.
        items.addAll(VideoDownloadCache.getUnfinishedList());
        items.addAll(VideoDownloadCache.getCompletedList());
        // Binding is repeated on every refresh so that entries which appeared since the last one
        // also report back here.
        for (GameVideoMasterModel model : items) {
            cache.bindListener(model.getItem_id(), this);
        }
        adapter.notifyDataSetChanged();
    }

    private void onEntryClick(GameVideoMasterModel model) {
        String id = model.getItem_id();
        DownloadTaskInfo info = VideoDownloadCache.getTask(id);
        if (editing) {
            // remove returns false when the id was not ticked, and it is then added, so each tap
            // toggles the tick.
            if (!selected.remove(id)) {
                selected.add(id);
            }
        } else if (info == null) {
            return;
        } else if (info.state == DOWNLOAD_STATE.DL_COMPLETE) {
            Intent intent = new Intent(this, VideoPlayerLocal.class);
            intent.putExtra("url", VideoDownloadCache.getPlayablePath(id));
            intent.putExtra("title", model.getTitle());
            intent.putExtra("itemid", id);
            intent.putExtra("video_type", "offline");
            startActivity(intent);
        } else if (info.state == DOWNLOAD_STATE.DL_PASUE) {
            // A paused entry is resumed through the cache's confirm-and-download path, with this
            // activity passed as context and as observer.
            cache.confirmAndDownload(this, model, this, true, false, null);
        } else {
            // Any other state, running or waiting, is paused by the tap.
            cache.pauseTask(id);
        }
        // The list is rebuilt after every handled tap so the states and ticks shown match the
        // cache.
        refresh();
    }

    @Override
    public void onProgress(float progress, DownloadTaskInfo task) {
        // Progress, size and start events only redraw rows, since the entry keeps its place in
        // items.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTotalSize(DownloadTaskInfo task) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPaused(DownloadTaskInfo task) {
        refresh();
    }

    @Override
    public void onCompleted(DownloadTaskInfo task) {
        // A finished task moves from the unfinished list to the completed one, so items is rebuilt
        // rather than just redrawn.
        refresh();
    }

    @Override
    public void onTaskStart(DownloadTaskInfo task) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNetworkLost() {
        Toaster.show("已离开WIFI网络，离线下载已暂停");
    }

    private class OfflineAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.offline_item, parent, false);
            }
            GameVideoMasterModel model = items.get(position);
            DownloadTaskInfo info = VideoDownloadCache.getTask(model.getItem_id());
            // progress is a fraction, so 0.456 becomes 45 after truncation; a missing record
            // counts as 0.
            int percent = info == null ? 0 : (int) (info.progress * 100);
            String text;
            int icon;
            // A row with no task record is drawn as paused at 0%.
            if (info == null || info.state == DOWNLOAD_STATE.DL_PASUE) {
                text = "已暂停 " + percent + "%";
                icon = R.drawable.offline_pause;
            } else if (info.state == DOWNLOAD_STATE.DL_COMPLETE) {
                // Sizes under 1 MiB show as whole kilobytes by integer division, e.g. 512000 bytes
                // gives 500K; larger ones show megabytes with one decimal, e.g. 3145728 gives
                // 3.0M.
                text = info.totalSize < 1024 * 1024 ? info.totalSize / 1024 + "K" : String.format("%.1fM", info.totalSize / 1048576f);
                icon = R.drawable.offline_play;
            } else {
                // Idle tasks show a waiting label; any other unfinished state shows its
                // percentage.
                text = info.state == DOWNLOAD_STATE.DL_IDLE ? "等待中" : percent + "%";
                icon = R.drawable.offline_download;
            }
            ((TextView) convertView.findViewById(R.id.textView_title)).setText(model.getTitle());
            ((TextView) convertView.findViewById(R.id.offline_item_progress_text)).setText(text);
            ((ImageView) convertView.findViewById(R.id.offline_item_state_icon)).setImageResource(icon);
            ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.offline_item_progress);
            bar.setProgress(percent);
            // The bar is hidden only for finished downloads.
            bar.setVisibility(info != null && info.state == DOWNLOAD_STATE.DL_COMPLETE ? View.GONE : View.VISIBLE);
            ImageView del = (ImageView) convertView.findViewById(R.id.list_item_del_icon);
            del.setVisibility(editing ? View.VISIBLE : View.GONE);
            // Each row reads selected afresh, which is why a tick needs a redraw to show.
            del.setImageResource(selected.contains(model.getItem_id()) ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
            return convertView;
        }
    }
}
