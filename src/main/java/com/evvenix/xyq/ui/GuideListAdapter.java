/*
 * Builds list rows for guide entries held as maps, choosing a layout for each item and starting
 * image loads through a shared ImageLoader. getView caches each built row by position in two
 * parallel lists, positions and viewCache. On later calls it returns the cached row instead of
 * using convertView, and notifyDataSetChanged empties both lists so rows are rebuilt. The scroll
 * listener pauses the loader while the list moves. Once the list settles, preloadVisibleImages
 * hands the visible position range to the loader and wakes it.
 */
package com.evvenix.xyq.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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

public class GuideListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Compared with "fresh": that value selects fresh_item for rows without a picture and hides
	 * the publish time on every row.
	 */
	private String type;
	ImageLoader imageLoader;
	private List<Map<String, Object>> items;
	/**
	 * IDs already read; when this is null, the badge is hidden on every row.
	 */
	private Set<String> readIds;
	private XListView listView;
	private ImageLoadListener imageLoadCallback = new DefaultImageLoadListener();
	/**
	 * Parallel to viewCache: index i of viewCache holds the row built for the position at index i
	 * here, so both lists must be added to and removed from together.
	 */
	List<Integer> positions = new ArrayList<Integer>();
	List<View> viewCache = new ArrayList<View>();
	
	public GuideListAdapter(Context context, String type, XListView listView,
			List<Map<String, Object>> items, Set<String> readIds, ImageLoader imageLoader) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.type = type;
		this.readIds = readIds;
		this.imageLoader = imageLoader;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int pos) {
		// Only the upper bound is checked; a position at or past the end gives null.
		if(pos >= getCount()){
			return null;
		}else{
			return this.items.get(pos);
		}
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the ID, so IDs shift when items are inserted or removed.
		return pos;
	}

	/**
	 * The cached rows are dropped so that every row is built again from the current items.
	 */
	@Override
	public void notifyDataSetChanged() {
		positions.clear();
		viewCache.clear();
		super.notifyDataSetChanged();
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		View targetView;
		// Built views are cached by position; the oldest entry is dropped once the cache grows past 50.
		if(!positions.contains(position)){
			// With 51 entries cached, one is removed before the new one is added, so the cache
			// never holds more than 51 rows; index 0 is always the earliest-added entry.
			if(positions.size() > 50){
				positions.remove(0);
				viewCache.remove(0);
			}
			Map<String, Object> item = this.items.get(position);
			// An item without a picture URL gets a text-only layout; one with a URL gets the image
			// layout, a placeholder background and an asynchronous load.
			if(item.get("PICURL") == null || item.get("PICURL").equals("")){
				if(type.equals("fresh")){
					convertView = this.inflater.inflate(R.layout.fresh_item, null);
				}else{
					convertView = this.inflater.inflate(R.layout.hero_guide_item, null);
				}
			}
			else{
				convertView = this.inflater.inflate(R.layout.item, null);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_item);
				imageView.setBackgroundResource(R.drawable.cdefault);
				// The video marker is shown only for a non-empty VIDEOURL; otherwise it keeps
				// whatever visibility the layout gives it.
				if(item.get("VIDEOURL") != null && !item.get("VIDEOURL").equals("")){
					ImageView videoTag = (ImageView) convertView.findViewById(R.id.video_tag);
					videoTag.setVisibility(View.VISIBLE);
				}
				try{
					String url = item.get("PICURL").toString();
					imageLoader.loadImage(imageView, url, imageLoadCallback);
				}catch (Exception ex){
					Log.d("数据错误", "有空字符串");
				}
			}
			targetView = convertView;
			// The tag records the position this row was built for.
			targetView.setTag(position);
			
			ImageView newBadge = (ImageView) targetView.findViewById(R.id.item_new);
			TextView titleView = (TextView) targetView.findViewById(R.id.textView_title);
			TextView introView = (TextView) targetView.findViewById(R.id.textView_intro);
			TextView textViewPublishTime = (TextView) targetView.findViewById(R.id.textView_publishtime);
			
			// A missing key or missing child view throws here and is only logged, leaving the rest
			// of the row as inflated; the row is still cached below.
			try{
				titleView.setText(item.get("TITLE").toString());
				introView.setText(item.get("DESC").toString());
				if(type.equals("fresh") || item.get("PUBLISHED").toString().equals("")){
					textViewPublishTime.setVisibility(View.GONE);
				}
				else{
					textViewPublishTime.setText(AppUtils.formatTimestamp(item.get("PUBLISHED").toString()));
				}
				
				// The badge is hidden when there is no read set or the ID has been read; otherwise
				// it shows only when AppUtils.isWithinOneDay accepts PUBLISHED.
				if(readIds == null) {
					newBadge.setVisibility(View.INVISIBLE);
				}
				else if(readIds.contains(item.get("ID").toString())){
					newBadge.setVisibility(View.INVISIBLE);
				}
				else{
					if(AppUtils.isWithinOneDay(item.get("PUBLISHED").toString())){
						newBadge.setVisibility(View.VISIBLE);
					}else{
						newBadge.setVisibility(View.INVISIBLE);
					}
				}
			}catch(Exception ex){
				Log.d("数据错误", "有空字符串");
			}
			
			positions.add(position);
			viewCache.add(targetView);
		}else{
			// A position is added only when absent, so indexOf finds its single cached row.
			targetView = viewCache.get(positions.indexOf(position));
		}
		return targetView;
    }

	/**
	 * The last visible index is clamped to the final item, so with 10 items a
	 * getLastVisiblePosition of 11 becomes 9; the loader is then woken for start..end.
	 */
	public void preloadVisibleImages() {
		int start = this.listView.getFirstVisiblePosition();
		int end = this.listView.getLastVisiblePosition();
		if(end >= getCount()){
			end = getCount() -1;
		}
		imageLoader.setSizeRange(start, end);
		imageLoader.wakeLoaders();
	}

	/**
	 * The adapter does not register this itself; it takes effect once it is set as the list's
	 * scroll listener.
	 */
	OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				// Both kinds of movement pause loading; only IDLE resumes it, through
				// preloadVisibleImages.
				case OnScrollListener.SCROLL_STATE_FLING:
					imageLoader.pause();
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					preloadVisibleImages();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					imageLoader.pause();
					break;
				default:
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							 int totalItemCount) {

		}
	};

}
