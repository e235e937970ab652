/*
 * Holds what the grid adapters share: the list of maps, an inflater, the caller's ImageLoader and
 * one DefaultImageLoadListener. The count, item and id all come straight from the list, one cell
 * per map.
 */
package com.evvenix.xyq.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.evvenix.base.DefaultImageLoadListener;
import com.evvenix.base.ImageLoader;
import com.evvenix.base.ImageLoader.ImageLoadListener;

import java.util.List;
import java.util.Map;

/**
 * Grid adapter over a list of maps, one cell per map; subclasses build the cells in getView.
 * Pictures load through imageLoader and land as the cell's background (loadCallback).
 */
public abstract class BaseGridAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	protected List<Map<String, Object>> list;
	protected ImageLoader imageLoader;
	protected ImageLoadListener loadCallback = new DefaultImageLoadListener();

	public BaseGridAdapter(Context context, List<Map<String, Object>> list,
			GridView grid, ImageLoader imageLoader) {
		this.inflater = LayoutInflater.from(context);
		// The caller's list is kept by reference, so changes the caller makes to it show in the
		// grid after notifyDataSetChanged.
		this.list = list;
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable once the list changes.
		return position;
	}
}
