/*
 * Serves a list of strings to a ListView as rows, each with a checkbox icon and a label. Each row
 * is built once and cached by position in holders. getItem hands out that cached holder rather
 * than the string, so a touch handler can restyle the exact row shown on screen.
 */
package com.evvenix.anzoplayer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvenix.anzoplayer.R;

import java.util.ArrayList;
import java.util.List;

public class CheckableItemAdapter extends BaseAdapter {
	private Context context;
	private List<String> items;
	/**
	 * Row views indexed by list position. Only getView adds entries, so a position has no holder
	 * until its row is first drawn.
	 */
	private List<ItemHolder> holders;

	public CheckableItemAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
		this.holders = new ArrayList<ItemHolder>();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position whose row has not been built yet, since get then throws and
		// the catch maps that to null.
		try {
			return holders != null ? holders.get(position) : null;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		try {
			holder = holders.get(position);
		} catch (Exception e) {
		}
		// A cached row is returned again as it is, so its icon and background keep whatever a
		// caller last set on them.
		if (holder == null) {
			View layout = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.adpter_image_text, null);
			LinearLayout imageTextLayout = (LinearLayout) layout
					.findViewById(R.id.image_text_layout);
			ImageView imageView = (ImageView) layout.findViewById(R.id.image);
			imageView.setImageDrawable(context.getResources().getDrawable(
					R.drawable.checkbox_unchecked));
			TextView textView = (TextView) layout.findViewById(R.id.text);
			textView.setText(items.get(position));
			holder = new ItemHolder();
			holder.rootLayout = imageTextLayout;
			holder.iconView = imageView;
			holder.labelView = textView;
			holders.add(position, holder);
		}
		return holder.rootLayout;
	}

	class ItemHolder {
		LinearLayout rootLayout;
		ImageView iconView;
		TextView labelView;
	}
}
