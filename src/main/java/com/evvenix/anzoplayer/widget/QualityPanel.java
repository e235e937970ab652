/*
 * Popup for choosing a definition (sd, hd or shd) in two rows. Options in the primary row can be
 * disabled through enabledFlags, while the secondary row is always clickable. showQualityPanel
 * highlights the hosting player's current and default definitions. Taps move the highlight and
 * record the choice, and submit dismisses the panel and passes both choices to the listener.
 */
package com.evvenix.anzoplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvenix.anzoplayer.R;
import com.evvenix.anzoplayer.VideoPlayer;
import com.evvenix.anzoplayer.VideoPlayerLocal;

public class QualityPanel extends PopupLayout {
	private TextView primarySd;
	private TextView primaryHd;
	private TextView primaryShd;
	private TextView secondarySd;
	private TextView secondaryHd;
	private TextView secondaryShd;
	private RelativeLayout submitButton;
	private QualitySelectedListener selectListener;
	/**
	 * Indexed 0 for sd, 1 for hd and 2 for shd in the primary row; at least three entries are
	 * read.
	 */
	private boolean[] enabledFlags;
	private String selectedPrimary;
	private String selectedSecondary;

	public QualityPanel(Context context, boolean[] enabledFlags) {
		super(context);
		// Assigned after super has run configureLayout and built the window. bindViews reads it
		// later, when setContent is called, so it is set by then.
		this.enabledFlags = enabledFlags;
	}

	@Override
	public void configureLayout() {
		this.layoutName = "mediacontroller_quality_setting";
	}

	@Override
	public void bindViews(View content) {
		primarySd = (TextView) content.findViewById(R.id.c_sd);
		setOptionEnabled(primarySd, enabledFlags[0]);
		primaryHd = (TextView) content.findViewById(R.id.c_hd);
		setOptionEnabled(primaryHd, enabledFlags[1]);
		primaryShd = (TextView) content.findViewById(R.id.c_shd);
		setOptionEnabled(primaryShd, enabledFlags[2]);

		secondarySd = (TextView) content.findViewById(R.id.d_sd);
		secondaryHd = (TextView) content.findViewById(R.id.d_hd);
		secondaryShd = (TextView) content.findViewById(R.id.d_shd);
		secondarySd.setOnClickListener(secondaryClickListener);
		secondaryHd.setOnClickListener(secondaryClickListener);
		secondaryShd.setOnClickListener(secondaryClickListener);

		submitButton = (RelativeLayout) content.findViewById(R.id.submit);
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Either value is null if its row was not tapped since the panel was shown.
				dismiss();
				if (selectListener != null)
					selectListener.onQualityChanged(selectedPrimary,
							selectedSecondary);
			}
		});
	}
	
	/**
	 * 设置画质选项是否可用
	 */
	private void setOptionEnabled(TextView optionTextView, boolean enabledFlag) {
		// A disabled option gets no click listener and ignores taps, so selectedPrimary can never
		// take its value. An enabled option gets the shared primary listener.
		if (!enabledFlag && optionTextView != null) {
			// 禁用该选项
			optionTextView.setTextColor(Color.GRAY);
			optionTextView.setEnabled(false);
		} else {
			// 启用该选项
			optionTextView.setTextColor(Color.WHITE);
			optionTextView.setEnabled(true);
			optionTextView.setOnClickListener(primaryClickListener);
		}
	}

	/**
	 * 显示画质布局
	 */
	public void showQualityPanel() {
		// A choice tapped earlier but not submitted is dropped with its highlight.
		selectedPrimary = null;
		selectedSecondary = null;
		// context is a VideoPlayer or a VideoPlayerLocal. Any value other than "hd" or "shd" selects sd. setContent
		// must have run, or the option views are null.
		String currentDef = context instanceof VideoPlayer ? ((VideoPlayer) context).getCurrentDefinition() : ((VideoPlayerLocal) context).getCurrentType();
		// Only the highlight is set here; selectedPrimary stays null until the user taps a primary
		// option.
		if (currentDef.equals("hd")) {
			selectPrimaryHd();
		} else if (currentDef.equals("shd")) {
			selectPrimaryShd();
		} else {
			selectPrimarySd();
		}
		String defaultDef = context instanceof VideoPlayer ? ((VideoPlayer) context).getDefaultDefinition() : ((VideoPlayerLocal) context).getDefaultType();
		if (defaultDef.equals("hd")) {
			selectSecondaryHd();
		} else if (defaultDef.equals("shd")) {
			selectSecondaryShd();
		} else {
			selectSecondarySd();
		}
		// Goes through PopupLayout.show, which does nothing while the panel is already showing or
		// its anchor is not in a window. The highlights and reset choices above still apply in
		// that case.
		super.show(Gravity.CENTER, 0, 0);
	}

	/**
	 * Maps the tapped view to a definition by id, and any id other than c_hd or c_shd means sd.
	 * For example, tapping c_hd highlights hd and sets selectedPrimary to "hd".
	 */
	private OnClickListener primaryClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			String def = "";
			if (id == R.id.c_hd) {
				def = "hd";
				selectPrimaryHd();
			} else if (id == R.id.c_shd) {
				def = "shd";
				selectPrimaryShd();
			} else {
				def = "sd";
				selectPrimarySd();
			}
			selectedPrimary = def;
		}
	};

	/**
	 * Same mapping as the primary listener, but for the d_ ids and writing selectedSecondary; all
	 * three secondary options share it.
	 */
	private OnClickListener secondaryClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			String def = "";
			if (id == R.id.d_hd) {
				def = "hd";
				selectSecondaryHd();
			} else if (id == R.id.d_shd) {
				def = "shd";
				selectSecondaryShd();
			} else {
				def = "sd";
				selectSecondarySd();
			}
			selectedSecondary = def;
		}
	};

	/**
	 * Each select method paints one option of its row with the pressed colour and the other two
	 * transparent, so each row keeps a single highlight.
	 */
	private void selectPrimarySd() {
		primarySd.setBackgroundColor(getResources().getColor(
				R.color.mediacontroller_bg_pressed));
		primaryHd.setBackgroundColor(getResources().getColor(R.color.transparent));
		primaryShd.setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	private void selectPrimaryHd() {
		primarySd.setBackgroundColor(getResources().getColor(R.color.transparent));
		primaryHd.setBackgroundColor(getResources().getColor(
				R.color.mediacontroller_bg_pressed));
		primaryShd.setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	private void selectPrimaryShd() {
		primarySd.setBackgroundColor(getResources().getColor(R.color.transparent));
		primaryHd.setBackgroundColor(getResources().getColor(R.color.transparent));
		primaryShd.setBackgroundColor(getResources().getColor(
				R.color.mediacontroller_bg_pressed));
	}

	/**
	 * Secondary counterpart of the primary select methods, painting the d_ options.
	 */
	private void selectSecondarySd() {
		secondarySd.setBackgroundColor(getResources().getColor(
				R.color.mediacontroller_bg_pressed));
		secondaryHd.setBackgroundColor(getResources().getColor(R.color.transparent));
		secondaryShd.setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	private void selectSecondaryHd() {
		secondarySd.setBackgroundColor(getResources().getColor(R.color.transparent));
		secondaryHd.setBackgroundColor(getResources().getColor(
				R.color.mediacontroller_bg_pressed));
		secondaryShd.setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	private void selectSecondaryShd() {
		secondarySd.setBackgroundColor(getResources().getColor(R.color.transparent));
		secondaryHd.setBackgroundColor(getResources().getColor(R.color.transparent));
		secondaryShd.setBackgroundColor(getResources().getColor(
				R.color.mediacontroller_bg_pressed));
	}

	/**
	 * 画质被选择的回调接口
	 */
	public interface QualitySelectedListener {
		/**
		 * Values are "sd", "hd" or "shd", as recorded by the click listeners.
		 */
		public void onQualityChanged(String primaryDef, String secondaryDef);
	}

	/**
	 * Only one listener is kept, and a later call replaces it. With null, submit only dismisses
	 * the panel.
	 */
	public void setOnSelectListener(QualitySelectedListener selectListener) {
		this.selectListener = selectListener;
	}
}
