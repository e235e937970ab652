/*
 * A Gallery that turns every fling into a single step, whatever the fling's speed.
 */
package com.evvenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A banner gallery that moves one banner per fling, however fast.
 */
public class NoSideRespondGallery extends Gallery {

	public NoSideRespondGallery(Context context) {
		super(context);
	}

	public NoSideRespondGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only the direction counts. A fling to the right, where e2's x exceeds e1's, sends
		// DPAD_LEFT to step back one item, and returning true consumes the fling.
		onKeyDown(e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
