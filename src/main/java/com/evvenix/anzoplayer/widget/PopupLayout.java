/*
 * Base for panels shown in a PopupWindow. The constructor calls configureLayout, where a subclass
 * sets layoutName and its data, and then builds the window. setContent inflates the named layout
 * into this FrameLayout, makes it the window's content and calls bindViews. show then places it
 * over the anchor and dismiss hides it; showing guards both, and the optional callbacks fire on
 * each change.
 */
package com.evvenix.anzoplayer.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class PopupLayout extends FrameLayout {
	public final static String TAG = PopupLayout.class.getName();
	protected String layoutName = "";
	protected Context context;
	protected PopupWindow popupWindow;
	protected View contentView;
	protected View anchorView;
	protected int animationStyle;
	protected boolean showing = false;
	protected OnShowCallback showCallback;
	protected OnDismissCallback dismissCallback;

	public PopupLayout(Context context) {
		super(context);
		this.context = context;
		// configureLayout runs inside the super constructor, before a subclass's own field
		// initializers and constructor body, so it cannot depend on them.
		configureLayout();
		initPopupWindow();
	}

	public abstract void configureLayout();

	public abstract void bindViews(View contentView);

	/**
	 * 初始化PopupLayout的基本PopWindow
	 */
	public void initPopupWindow() {
		this.popupWindow = new PopupWindow(context);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
		// Routes dismissals that the window starts on its own through dismiss, so showing stays in
		// sync.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				dismiss();
			}
		});
		this.animationStyle = android.R.style.Animation;
	}

	/**
	 * 给Popup内容填充布局，通过layoutName获取布局的id
	 * 
	 * @param anchorView
	 *            Popup依附的View
	 * @param width
	 *            Popup的宽度
	 * @param height
	 *            Popup的高度
	 */
	public void setContent(View anchorView, int width, int height) {
		// Must run before show, which does nothing while anchorView is null.
		this.anchorView = anchorView;
		removeAllViews();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getIdentifier returns 0 when no layout has this name, as with the default empty
		// layoutName, and inflating 0 throws.
		int layoutId = getResources().getIdentifier(layoutName, "layout",
				context.getPackageName());
		// With a parent given, inflate attaches the layout and returns the parent, so contentView
		// is this FrameLayout. removeAllViews above keeps repeated calls from stacking layouts.
		contentView = inflater.inflate(layoutId, this);
		popupWindow.setContentView(contentView);
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		bindViews(contentView);
	}

	public void setAnimationStyle(int animationStyle) {
		this.animationStyle = animationStyle;
	}

	/**
	 * Popup的back按钮监控
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 展示Popup
	 * 
	 * @param gravity
	 *            Popup的位置Gravity
	 * @param offsetX
	 *            Popup的X轴偏移位置
	 * @param offsetY
	 *            Popup的Y轴偏移位置
	 */
	public void show(int gravity, int offsetX, int offsetY) {
		// A null window token means the anchor is not yet attached to a window, and showAtLocation
		// needs one. Calls made while already showing are ignored.
		if (!showing && anchorView != null
				&& anchorView.getWindowToken() != null) {
			popupWindow.setAnimationStyle(animationStyle);
			applyLayoutFlags();
			popupWindow.showAtLocation(anchorView, gravity, offsetX, offsetY);
			showing = true;
			if (showCallback != null)
				showCallback.onShow();
		}
	}

	public void dismiss() {
		if (anchorView != null && showing) {
			popupWindow.dismiss();
			showing = false;
			if (dismissCallback != null)
				dismissCallback.onDismiss();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void applyLayoutFlags() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// The flag is set before the reflective call, so it stays even if
				// setWindowLayoutType is missing or throws. Any exception is swallowed and the
				// window keeps its default type.
				anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
				// 通过反射设置Popup的窗口类型
				PopupWindow.class.getMethod("setWindowLayoutType",
						new Class[] { int.class }).invoke(popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
			} catch (Exception e) {
			}
		}
	}

	public boolean isShowing() {
		return showing;
	}

	public void setOnShowCallback(OnShowCallback showCallback) {
		this.showCallback = showCallback;
	}

	public void setOnDismissCallback(OnDismissCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
	}

	public interface OnShowCallback {
		public void onShow();
	}

	public interface OnDismissCallback {
		public void onDismiss();
	}
}
