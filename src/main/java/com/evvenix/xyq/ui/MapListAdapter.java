/*
 * Binds each map to a newly inflated row by pairing each key from[i] with the view ID to[i].
 * ImageView targets get the map value as a background resource ID, and TextView targets get it as
 * text. Subclasses override onBindView for any extra work on each row.
 */
package com.evvenix.xyq.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MapListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> data;
	private int layoutId;
	private String[] from;
	private int[] to;

	public MapListAdapter(Context context, List<Map<String, Object>> data,
						  int layoutId, String[] from, int[] to) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;

		this.layoutId = layoutId;
		this.from = from;
		this.to = to;

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A new view is inflated on every call and convertView is ignored. A value that is not an
	 * Integer for an ImageView, or not a String for a TextView, throws ClassCastException. Targets
	 * of any other type are skipped.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = inflater.inflate(layoutId, null);
		for (int i = 0; i < from.length; i++) {
			if (v.findViewById(to[i]) instanceof ImageView) {
				((ImageView) v.findViewById(to[i]))
						.setBackgroundResource((Integer) data.get(position)
								.get(from[i]));
			} else if (v.findViewById(to[i]) instanceof TextView) {
				((TextView) v.findViewById(to[i])).setText((String) data.get(
						position).get(from[i]));
			}
		}
		onBindView(v, position);
		return v;
	}

	/**
	 * Called after the mapped fields are set, so an override can read or change them.
	 */
	public void onBindView(View v, int position) {

	}
}
