/*
 * Turns a ListView's vertical drags into pull-to-refresh and pull-to-load gestures. While the list
 * is at the top, onTouchEvent resizes the header's content view. While the last item is visible,
 * it adds up upward travel instead. On release it calls startRefresh and the listener's onRefresh,
 * or startLoadMore, which calls onLoadMore. The caller must later call stopRefresh or
 * stopLoadMore, because the refreshing and loading flags block new triggers until then.
 */
package com.evvenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.xyq.R;

/**
 * A list with a pull-down header that asks its listener to refresh and a footer ("more", or a pull
 * up at the end of the list) that asks it to load more.
 */
public class XListView extends ListView {
	/**
	 * Damping: the header grows by finger travel divided by 1.8, so a 90 px drag opens it 50 px.
	 */
	private static final float PULL_RATIO = 1.8f;
	private View header, headerContent, headerArrow, headerProgress, footer, footerProgress;
	private TextView headerHint, headerTime, footerHint;
	private int headerHeight, loadDistance;
	private float lastY = -1, pullUp;
	private boolean refreshing, loading, pullLoadEnabled;
	private OnXListViewListener listener;

	public interface OnXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		float density = context.getResources().getDisplayMetrics().density;
		// Thresholds are in dp. At density 2, a refresh triggers beyond 120 px of header and
		// loading beyond 100 px of upward pull.
		headerHeight = (int) (60 * density);
		loadDistance = (int) (50 * density);
		header = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_text);
		// The header is added as a non-selectable first item, so getFirstVisiblePosition()
		// returning 0 means it is at the top.
		addHeaderView(header, null, false);
		footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	public void setXListViewListener(OnXListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Checking the flag keeps the footer from being added twice or removed when it is absent.
	 */
	public void setPullLoadEnabled(boolean enabled) {
		if (enabled && !pullLoadEnabled) {
			addFooterView(footer, null, false);
		} else if (!enabled && pullLoadEnabled) {
			removeFooterView(footer);
		}
		pullLoadEnabled = enabled;
	}

	public void setRefreshTime(String time) {
		headerTime.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	/** Shows the header in its refreshing state; the caller does the work. */
	public void startRefresh() {
		refreshing = true;
		setHeaderHeight(headerHeight);
		headerArrow.setVisibility(View.GONE);
		headerProgress.setVisibility(View.VISIBLE);
		headerHint.setText(R.string.xlistview_header_hint_loading);
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
		headerArrow.setVisibility(View.VISIBLE);
		headerProgress.setVisibility(View.GONE);
		headerHint.setText(R.string.xlistview_header_hint_normal);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// Ignores repeated taps or pulls while a load is outstanding, and does nothing without a
		// listener.
		if (loading || listener == null) {
			return;
		}
		loading = true;
		footerProgress.setVisibility(View.VISIBLE);
		footerHint.setText(R.string.xlistview_header_hint_loading);
		listener.onLoadMore();
	}

	private int getHeaderHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Clamped at 0 so an upward drag cannot give a negative height. The inner content view is
		// resized, not the header itself.
		headerContent.getLayoutParams().height = Math.max(0, height);
		headerContent.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pullUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// dy is positive when the finger moves down. Raw screen coordinates keep it steady
			// while the list moves underneath.
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Example at density 1: a closed header and a 36 px downward move give a height of 20.
			// Past 60, the hint reads ready.
			if (!refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || dy > 0)) {
				setHeaderHeight((int) (getHeaderHeight() + dy / PULL_RATIO));
				headerHint.setText(getHeaderHeight() > headerHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
			} else if (pullLoadEnabled && getLastVisiblePosition() == getCount() - 1) {
				// Upward moves have a negative dy, so pullUp grows. Three 20 px moves give 60,
				// which passes a 50 px loadDistance.
				pullUp -= dy;
				footerHint.setText(pullUp > loadDistance ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		// Covers ACTION_UP, ACTION_CANCEL and every other action. A header opened past
		// headerHeight starts a refresh if a listener exists. Otherwise the header snaps shut.
		default:
			lastY = -1;
			if (!refreshing && getHeaderHeight() > 0) {
				if (getHeaderHeight() > headerHeight && listener != null) {
					startRefresh();
					listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			if (pullLoadEnabled && pullUp > loadDistance) {
				startLoadMore();
			}
			pullUp = 0;
			break;
		}
		// Always passes the event on, so normal list scrolling runs alongside the pull handling.
		return super.onTouchEvent(ev);
	}
}
