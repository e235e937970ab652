/*
 * Shows the query-tools page as a set of entries, each opening a search screen through
 * AppUtils.openActivityWithExtras. The equipment and weapon entries open GameSearchActivity, and
 * the activity and task entries open GameSearchListActivity, each passing a "type" extra that
 * names the entry. The rival and transfer-card entries pass an empty bundle. onResume and onPause
 * report the page's visible period through UmengUtil.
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
import com.evvenix.xyq.activity.GameRivalSearchActivity;
import com.evvenix.xyq.activity.GameSearchActivity;
import com.evvenix.xyq.activity.GameSearchListActivity;
import com.evvenix.xyq.activity.GameTransfercardActivity;

/**
 * 游戏助手
 */
public class GameHelperFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated before the base call, which wires the menu listeners on this view and returns
		// it.
		rootView = inflater.inflate(R.layout.fragment_game_helper, null);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// super.onActivityCreated assigns activity, which every click handler below uses.
		super.onActivityCreated(savedInstanceState);

		TextView cattype = (TextView) rootView.findViewById(R.id.cattype);
		cattype.setText("查询工具");

		rootView.findViewById(R.id.game_equip).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						// GameSearchActivity receives "equip" here and "weapon" from the next
						// entry, under the same "type" key.
						bundle.putString("type", "equip");
						AppUtils.openActivityWithExtras(activity,
								GameSearchActivity.class, bundle);
					}
				});

		rootView.findViewById(R.id.game_weapon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						bundle.putString("type", "weapon");
						AppUtils.openActivityWithExtras(activity,
								GameSearchActivity.class, bundle);

					}
				});

		rootView.findViewById(R.id.game_activity).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						// GameSearchListActivity is shared by this entry and the task entry, which
						// are told apart by the "type" value.
						bundle.putString("type", "activity");
						AppUtils.openActivityWithExtras(activity,
								GameSearchListActivity.class, bundle);

					}
				});
		rootView.findViewById(R.id.game_task).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						bundle.putString("type", "task");
						AppUtils.openActivityWithExtras(activity,
								GameSearchListActivity.class, bundle);

					}
				});

		rootView.findViewById(R.id.game_rival).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// An empty bundle: this screen and the transfer-card screen get no extras.
						Bundle bundle = new Bundle();
						AppUtils.openActivityWithExtras(activity,
								GameRivalSearchActivity.class, bundle);
					}
				});
		rootView.findViewById(R.id.game_transfercard).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						AppUtils.openActivityWithExtras(activity,
								GameTransfercardActivity.class, bundle);
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onFragmentEnd in onPause, so each start has a matching end.
		UmengUtil.onFragmentStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the period started in onResume.
		UmengUtil.onFragmentEnd(this);
	}

}
