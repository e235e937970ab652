/*
 * Popup listing fixed video-error choices, each pairing a numeric code with a label shown in a
 * checkbox row. configureLayout builds the choices and the adapter, and bindViews wires a touch
 * listener onto the list. A tap that starts and ends on the same row dismisses the panel, shows a
 * Toast and passes that row's code to the listener. Row positions match errorItems indexes because
 * the adapter's labels are collected from errorItems in order.
 */
package com.evvenix.anzoplayer.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.evvenix.anzoplayer.R;

import java.util.ArrayList;
import java.util.List;

public class ErrorReportPanel extends PopupLayout {
	private ListView errorList;
	private CheckableItemAdapter adapter;
	private List<ErrorItem> errorItems;
	private ErrorReportListener errorListener;

	public ErrorReportPanel(Context context) {
		super(context);
	}

	@Override
	public void configureLayout() {
		// Runs from the PopupLayout constructor after context is set there, so context is usable
		// here. List order fixes each position; for example, position 2 reports code 103.
		this.layoutName = "mediacontroller_error_report";
		errorItems = new ArrayList<ErrorItem>();
		errorItems.add(new ErrorItem(101, "视频无法播放"));
		errorItems.add(new ErrorItem(102, "视频播放卡顿"));
		errorItems.add(new ErrorItem(103, "视频音画不同步"));
		errorItems.add(new ErrorItem(104, "视频播放不完整"));
		errorItems.add(new ErrorItem(105, "其他情况"));
		adapter = new CheckableItemAdapter(context, collectErrorTexts());
	}

	@Override
	public void bindViews(View content) {
		errorList = (ListView) content.findViewById(R.id.error_list);
		errorList.setAdapter(adapter);
		errorList.setOnTouchListener(new OnTouchListener() {

			CheckableItemAdapter.ItemHolder pressed = null;
			// Pressed state lives in the listener and carries over between gestures, and each
			// ACTION_DOWN resets it.
			int pressedPosition = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ListView listView = (ListView) v;
				int newPosition;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// pointToPosition returns -1 (ListView.INVALID_POSITION) when no row is under
					// the touch, which leaves pressed null.
					pressedPosition = listView.pointToPosition(
							(int) event.getX(), (int) event.getY());
					pressed = null;
					if (pressedPosition >= 0) {
						pressed = (CheckableItemAdapter.ItemHolder) listView
								.getAdapter().getItem(pressedPosition);
					}
					if (pressed != null) {
						pressed.rootLayout.setBackgroundColor(getResources()
								.getColor(R.color.mediacontroller_bg_pressed));
						pressed.iconView.setImageDrawable(getResources()
								.getDrawable(R.drawable.checkbox_checked));
						listView.invalidate();
					}
					break;
				case MotionEvent.ACTION_UP:
					if (pressed != null) {
						pressed.rootLayout.setBackgroundColor(getResources()
								.getColor(R.color.transparent));
						pressed.iconView.setImageDrawable(getResources()
								.getDrawable(R.drawable.checkbox_unchecked));
						listView.invalidate();
					}
					newPosition = listView.pointToPosition(
							(int) event.getX(), (int) event.getY());
					// Counts as a tap only when the up lands on the row that took the down.
					// Sliding off that row, or starting outside any row, just clears the
					// highlight.
					if (pressedPosition >= 0 && pressedPosition == newPosition) {
						dismiss();
						Toast.makeText(context,
								"已收到您的视频报错反馈，我们会进行核实处理，谢谢",
								Toast.LENGTH_LONG).show();
						ErrorItem item = errorItems.get(pressedPosition);
						if (errorListener != null)
							errorListener.onErrorReported(item.code);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (pressed != null) {
						pressed.rootLayout.setBackgroundColor(getResources()
								.getColor(R.color.transparent));
						pressed.iconView.setImageDrawable(getResources()
								.getDrawable(R.drawable.checkbox_unchecked));
						listView.invalidate();
					}
					break;
				}
				// Returning false lets the ListView still handle the events, so scrolling keeps
				// working.
				return false;
			}
		});
	}

	public void showReportPanel() {
		super.show(Gravity.CENTER, 0, 0);
	}

	public void setOnErrorReportListener(ErrorReportListener errorListener) {
		this.errorListener = errorListener;
	}

	private List<String> collectErrorTexts() {
		List<String> errorTexts = new ArrayList<String>();
		for (ErrorItem item : errorItems) {
			errorTexts.add(item.text);
		}
		return errorTexts;
	}

	class ErrorItem {
		int code;
		String text;

		public ErrorItem(int code, String text) {
			this.code = code;
			this.text = text;
		}
	}

	public interface ErrorReportListener {
		public void onErrorReported(int code);
	}
}
