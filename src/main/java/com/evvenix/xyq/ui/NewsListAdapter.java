/*
 * Builds news rows from item maps: each row is inflated once per position and cached in the
 * parallel positions and viewCache lists. Later calls return the row from that cache, and images
 * are requested from a shared ImageLoader. notifyDataSetChanged may be called from any thread,
 * since it posts the cache clearing and the base notification to the UI thread through the
 * Activity context. preloadVisibleImages gives the loader the visible position range. The "new"
 * badge depends on readIds and the publish time.
 */
package com.evvenix.xyq.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.base.DefaultImageLoadListener;
import com.evvenix.base.ImageLoader;
import com.evvenix.base.ImageLoader.ImageLoadListener;
import com.evvenix.widget.XListView;
import com.evvenix.xyq.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewsListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Kept for notifyDataSetChanged, which casts it to Activity.
     */
    private Context context;
    ImageLoader imageLoader;
    private List<Map<String, Object>> items;
    /**
     * Stays null with the four-argument constructor, which hides every badge.
     */
    private Set<String> readIds;
    private XListView listView;
    /**
     * Only "topic" is checked, and it hides the publish time on every row; the shorter
     * constructors leave this null.
     */
    private String type;
    private ImageLoadListener imageLoadCallback = new DefaultImageLoadListener();
    /**
     * Parallel lists: index i of viewCache holds the row built for the position at index i of
     * positions.
     */
    List<Integer> positions = new ArrayList<Integer>();
    List<View> viewCache = new ArrayList<View>();

    /**
     * The three constructors differ only in whether readIds and type are set; whichever is not set
     * stays null.
     */
    public NewsListAdapter(Context context, XListView listView, List<Map<String, Object>> items,
                           ImageLoader imageLoader) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.listView = listView;
    }

    public NewsListAdapter(Context context, XListView listView, List<Map<String, Object>> items,
                           ImageLoader imageLoader, Set<String> readIds) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.listView = listView;
        this.readIds = readIds;
    }

    public NewsListAdapter(Context context, XListView listView, List<Map<String, Object>> items,
                           ImageLoader imageLoader, Set<String> readIds, String type) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.listView = listView;
        this.readIds = readIds;
        this.type = type;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int pos) {
        if (pos >= getCount()) {
            return null;
        }
        return this.items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Both caches are cleared on the UI thread, where getView reads them, so that every row is
     * rebuilt from the current items. The notification is posted to the UI thread, so context must
     * be an Activity or the cast throws ClassCastException.
     */
    @Override
    public void notifyDataSetChanged() {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                notifyDataSetChangedOnUi();
            }
        });

    }

    /**
     * Runs on the UI thread and clears the caches before the base notification, so the getView
     * calls it triggers find no cached rows.
     */
    private void notifyDataSetChangedOnUi() {
        positions.clear();
        viewCache.clear();
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View targetView;
        // Built views are cached by position; the oldest entry is dropped once the cache grows past 50.
        if (!positions.contains(position)) {
            // With 51 entries cached, one is evicted before the new one is added, so the cache
            // never exceeds 51 rows.
            if (positions.size() > 50) {
                positions.remove(0);
                viewCache.remove(0);
            }
            Map<String, Object> item = this.items.get(position);
            // Pictureless items use hero_guide_item whatever the type; the rest use item, with a
            // placeholder and an asynchronous image load.
            if (item.get("PICURL") == null || item.get("PICURL").equals("")) {
                targetView = this.inflater.inflate(R.layout.hero_guide_item, null);
            } else {
                convertView = this.inflater.inflate(R.layout.item, null);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_item);
                imageView.setBackgroundResource(R.drawable.cdefault);
                if (item.get("VIDEOURL") != null && !item.get("VIDEOURL").equals("")) {
                    ImageView videoTag = (ImageView) convertView.findViewById(R.id.video_tag);
                    videoTag.setVisibility(View.VISIBLE);
                }
                try {
                    String url = item.get("PICURL").toString();
                    imageLoader.loadImage(imageView, url, imageLoadCallback);
                } catch (Exception ex) {
                    Log.d("数据错误", "有空字符串");
                }
                targetView = convertView;
            }
            targetView.setTag(position);
            TextView titleView = (TextView) targetView.findViewById(R.id.textView_title);
            TextView introView = (TextView) targetView.findViewById(R.id.textView_intro);

            // TITLE, DESC and PUBLISHED must be present; these lines have no try block, so a
            // missing key raises NullPointerException out of getView.
            titleView.setText(item.get("TITLE").toString());
            introView.setText(item.get("DESC").toString());
            TextView textViewPublishTime = (TextView) targetView
                    .findViewById(R.id.textView_publishtime);
            View newBadge = targetView.findViewById(R.id.item_new);
            // When PUBLISHED is set, the time is formatted, and the badge shows only if readIds
            // exists, lacks this ID, and AppUtils.isWithinOneDay accepts the time. When PUBLISHED
            // is empty, the time view is hidden and the badge keeps its layout state.
            if (!item.get("PUBLISHED").toString().equals("")) {
                textViewPublishTime.setText(AppUtils.formatTimestamp(item.get("PUBLISHED")
                        .toString()));
                if (readIds != null && !readIds.contains(item.get("ID").toString())
                        && AppUtils.isWithinOneDay(item.get("PUBLISHED").toString())) {
                    newBadge.setVisibility(View.VISIBLE);
                } else {
                    newBadge.setVisibility(View.INVISIBLE);
                }
            } else {
                textViewPublishTime.setVisibility(View.GONE);
            }
            // Runs after the branch above, so a topic list hides the time even when PUBLISHED is
            // set.
            if (this.type != null && this.type.equals("topic")) {
                textViewPublishTime.setVisibility(View.GONE);
            }
            // Added only after all binding, so the cache always holds the fully built row.
            positions.add(position);
            viewCache.add(targetView);
        } else {
            // Each position is cached at most once, so indexOf finds its single row.
            targetView = viewCache.get(positions.indexOf(position));
        }
        return targetView;
    }

    /**
     * The end is clamped to the last item index, so with 8 items a getLastVisiblePosition of 9
     * gives 7; the loader is then woken for that range. Unlike GuideListAdapter, no scroll
     * listener here calls this.
     */
    public void preloadVisibleImages() {
        int start = this.listView.getFirstVisiblePosition();
        int end = this.listView.getLastVisiblePosition();
        if (end >= getCount()) {
            end = getCount() - 1;
        }
        imageLoader.setSizeRange(start, end);
        imageLoader.wakeLoaders();
    }


}
