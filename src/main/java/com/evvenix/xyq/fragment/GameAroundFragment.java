/*
 * Shows the game-around page, whose wallpaper entry opens GameWallPaperActivity and records a
 * "submenu" event with Umeng's MobclickAgent; onResume and onPause report the page's visible
 * period through UmengUtil.
 */
package com.evvenix.xyq.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.base.UmengUtil;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.GameWallPaperActivity;
import com.umeng.analytics.MobclickAgent;

public class GameAroundFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated before the base call, which wires the menu listeners on this view and returns
		// it.
		rootView = inflater.inflate(R.layout.game_around_page, null);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// super.onActivityCreated assigns activity, which the click handler needs.
		super.onActivityCreated(savedInstanceState);
		TextView cattype = (TextView) rootView.findViewById(R.id.cattype);
		cattype.setText("游戏周边");

		rootView.findViewById(R.id.game_around_wallpaper).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						AppUtils.openActivity(activity,
								GameWallPaperActivity.class);
						// The event id is "submenu", and its label names the chosen entry.
						MobclickAgent.onEvent(activity,
								"submenu", "壁纸");
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onFragmentEnd in onPause, so each start is followed by an end.
		UmengUtil.onFragmentStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		UmengUtil.onFragmentEnd(this);
	}
}
