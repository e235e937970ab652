/*
 * Plain page with two header buttons. After the activity is created, the left one toggles the
 * sliding menu and the right one opens the right-hand menu, both through the host cast to
 * SlidingActivity.
 */
package com.evvenix.xyq.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.SlidingActivity;

public class NormalFragment extends Fragment {

	private Button leftButton, rightButton;

	public NormalFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.normal_page, null);
		// The buttons are looked up here but only get listeners in onActivityCreated. Their clicks
		// cast the host, so it must be a SlidingActivity.
		leftButton = (Button) view.findViewById(R.id.showLeft);
		rightButton = (Button) view.findViewById(R.id.showRight);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingActivity)getActivity()).toggleMenu();
			}
		});
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingActivity)getActivity()).showRightMenu();
			}
		});
	}
}
