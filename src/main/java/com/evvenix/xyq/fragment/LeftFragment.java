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
		menuView = inflater.inflate(R.layout.game_menu_withid, null);
		return menuView;
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		activity = q();
		/**
		 * 个人中心
		 * */
		menuView.findViewById(R.id.personal_center).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (loggedIn) {
							((SlidingActivity) q()).showPersonalCenter();
						} else {
							((SlidingActivity) q()).showLogin();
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
						((SlidingActivity) q()).showNews();
						AppUtils.trackEvent("news", activity);
					}
				});
		menuView.findViewById(R.id.fresh).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((SlidingActivity) q()).showFresh();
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
						((SlidingActivity) q()).showVideo();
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
						((SlidingActivity) q()).showGuide();
						AppUtils.trackEvent("guide", activity);
					}
				});
		menuView.findViewById(R.id.equipment).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((SlidingActivity) q()).showEquipment();
						AppUtils.trackEvent("equipment", activity);
					}
				});
		menuView.findViewById(R.id.around).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						((SlidingActivity) q()).showAround();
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
						((SlidingActivity) q()).showSetting();
						AppUtils.trackEvent("setting", activity);
					}
				});

	}

	@Override
	public void G() {
		super.G();
		if (AppUtils.shouldShowExitPrompt(activity))
			loggedIn = true;
		else
			loggedIn = false;
	}

}
