/*
 * Shared base for pages hosted in a SlidingActivity: it connects the page's banner menu button and
 * background taps to the host's sliding menu.
 */
package com.evvenix.xyq.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.SlidingActivity;

public class BaseFragment extends Fragment {
	protected SlidingActivity activity;
	protected View rootView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (SlidingActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Subclasses must assign rootView before calling this; if it is null, nothing is wired and
		// null is returned. The listeners read activity only when tapped, after onActivityCreated
		// has set it.
		if (rootView != null) {
			View menu = rootView.findViewById(R.id.banner_menu);
			if (null != menu) {
				menu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						activity.toggle();
					}
				});
			}
			// 侧边菜单展开时，点击内容区域将其收起
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (activity.getSlidingMenu().isMenuShowing()) {
						activity.toggle();
					}
				}
			});
		}
		return rootView;
	}
}
