/*
 * Feeds a Gallery one banner view per map. Each getView inflates ad_page, sizes it to the screen
 * width and the image's layout height, shows the cdefault background, and asks the shared
 * ImageLoader to load the map's PICURL picture with one listener shared by all banners.
 */
package com.evvenix.xyq.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evvenix.base.DefaultImageLoadListener;
import com.evvenix.base.ImageLoader;
import com.evvenix.xyq.R;

import java.util.List;
import java.util.Map;

/**
 * The banner pictures (PICURL of each banner map), each as wide as the screen.
 */
public class BannerAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> banners;
	private ImageLoader imageLoader;
	private int width;
	private ImageLoader.ImageLoadListener imageLoadCallback = new DefaultImageLoadListener();

	public BannerAdapter(Context context, List<Map<String, Object>> banners, Gallery gallery,
			ImageLoader imageLoader) {
		this.inflater = LayoutInflater.from(context);
		this.banners = banners;
		this.imageLoader = imageLoader;
		// Read once in the constructor, so every banner view gets the same width for the life of
		// the adapter.
		this.width = context.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public int getCount() {
		return banners.size();
	}

	@Override
	public Object getItem(int position) {
		return banners.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, so nothing from an earlier banner carries over
		// into this one.
		View view = inflater.inflate(R.layout.ad_page, null);
		ImageView image = (ImageView) view.findViewById(R.id.ad_img);
		view.setLayoutParams(new Gallery.LayoutParams(width, image.getLayoutParams().height));
		image.setBackgroundResource(R.drawable.cdefault);
		Object url = banners.get(position).get("PICURL");
		// The URL is compared as an Object. A null or "" value keeps the default background, and
		// any other value is turned into a string for the loader.
		if (url != null && !url.equals("")) {
			imageLoader.loadImage(image, url.toString(), imageLoadCallback);
		}
		return view;
	}
}
