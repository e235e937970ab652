/*
 * Side menu of the sliding screen. It inflates the menu layout, and once the host activity exists
 * it wires each entry to the matching show method on SlidingActivity and records a tracking event
 * named after that entry. The personal center entry branches on a login flag. onResume refreshes
 * that flag from AppUtils, so a click routes by the state read at the last resume.
 */
package com.evvenix.xyq.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.evvenix.base.AppUtils;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.SlidingActivity;

public class LeftFragment extends Fragment {

	/**
	 * Static, so every LeftFragment instance shares one flag and the setter changes it for all of
	 * them. It stays false until the first onResume or setLoggedIn call.
	 */
	private static boolean loggedIn = false;
	View menuView;
	private Activity activity;

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		LeftFragment.loggedIn = loggedIn;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so no layout params come from the container. The view is kept
		// for the findViewById calls in onActivityCreated.
		menuView = inflater.inflate(R.layout.game_menu_withid, null);
		return menuView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept for the tracking calls. The navigation calls fetch getActivity() again at click
		// time and cast it, so the host must be a SlidingActivity.
		activity = getActivity();
		/**
		 * 个人中心
		 * */
		menuView.findViewById(R.id.personal_center).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Logged-in users go to the personal center and others to the login
						// screen. Both paths are tracked under the same event name.
						if (loggedIn) {
							((SlidingActivity) getActivity()).showPersonalCenter();
						} else {
							((SlidingActivity) getActivity()).showLogin();
						}
						AppUtils.trackEvent("personal_center",
								activity);
					}
				});
		/**
		 * 新闻
		 * */
		menuView.findViewById(R.id.news).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((SlidingActivity) getActivity()).showNews();
						AppUtils.trackEvent("news", activity);
					}
				});
		menuView.findViewById(R.id.fresh).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((SlidingActivity) getActivity()).showFresh();
						AppUtils.trackEvent("fresh", activity);
					}
				});
		/**
		 * 视频
		 * */
		menuView.findViewById(R.id.video).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((SlidingActivity) getActivity()).showVideo();
						AppUtils.trackEvent("video", activity);
					}
				});
		/**
		 * 攻略
		 * */
		menuView.findViewById(R.id.guide).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((SlidingActivity) getActivity()).showGuide();
						AppUtils.trackEvent("guide", activity);
					}
				});
		menuView.findViewById(R.id.equipment).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((SlidingActivity) getActivity()).showEquipment();
						AppUtils.trackEvent("equipment", activity);
					}
				});
		menuView.findViewById(R.id.around).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((SlidingActivity) getActivity()).showAround();
						AppUtils.trackEvent("around", activity);
					}
				});
		/**
		 * 软件设置
		 * */
		menuView.findViewById(R.id.setting).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((SlidingActivity) getActivity()).showSetting();
						AppUtils.trackEvent("setting", activity);
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume, so a login or logout done on another screen takes effect
		// before the next menu click.
		if (AppUtils.isLoggedIn(activity))
			loggedIn = true;
		else
			loggedIn = false;
	}

}
