/*
 * Shows one side panel beside a centre panel by toggling visibility and shifting the centre with
 * setTranslationX. A horizontal swipe is intercepted only while no panel is showing, and on
 * release it opens the matching side if sliding is enabled for that side. The three child views
 * are found once in onFinishInflate and used by every other method.
 */
package com.evvenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evvenix.xyq.R;

/**
 * The main screen's frame: a left menu and a right menu beside the content. Showing a menu moves
 * the content aside; a horizontal swipe opens a menu where sliding is enabled for that side.
 */
public class SlidingMenu extends FrameLayout {
    /**
     * Swipe threshold in raw pixels from MotionEvent.getX, not scaled by screen density.
     */
    private static final int SWIPE_DISTANCE = 60;
    private View left, center, right;
    /**
     * By default only the left side opens by swipe. setSlidingEnabled or setMenuVisible changes
     * this.
     */
    private boolean leftEnabled = true, rightEnabled = false;
    private float downX;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views with these ids must exist in the inflated layout. A missing one leaves a null
        // field, and the show methods would then fail.
        left = findViewById(R.id.left_frame);
        center = findViewById(R.id.center_frame);
        right = findViewById(R.id.right_frame);
        showContent();
    }

    public boolean isMenuShowing() {
        return left.getVisibility() == VISIBLE || right.getVisibility() == VISIBLE;
    }

    public void showLeft() {
        right.setVisibility(GONE);
        left.setVisibility(VISIBLE);
        // The shift equals the panel's measured width, which is 0 before the first layout pass, so
        // calling this that early does not move the centre.
        center.setTranslationX(left.getWidth());
    }

    public void showRight() {
        left.setVisibility(GONE);
        right.setVisibility(VISIBLE);
        center.setTranslationX(-right.getWidth());
    }

    public void showContent() {
        left.setVisibility(GONE);
        right.setVisibility(GONE);
        center.setTranslationX(0);
    }

    public void setSlidingEnabled(boolean leftEnabled, boolean rightEnabled) {
        this.leftEnabled = leftEnabled;
        this.rightEnabled = rightEnabled;
    }

    /**
     * The menu controller's names: sliding on or off, and whether an open menu covers the content.
     */
    public void setMenuVisible(boolean leftEnabled, boolean rightEnabled) {
        setSlidingEnabled(leftEnabled, rightEnabled);
    }

    public boolean isBlocked() {
        return isMenuShowing();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !isMenuShowing()) {
            // Example: a press at x 100 and a move to 170 give dx 70. That is above 60, so with
            // left enabled the gesture is taken from the child views.
            float dx = event.getX() - downX;
            if ((dx > SWIPE_DISTANCE && leftEnabled) || (dx < -SWIPE_DISTANCE && rightEnabled)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (dx > SWIPE_DISTANCE && leftEnabled) {
                showLeft();
            } else if (dx < -SWIPE_DISTANCE && rightEnabled) {
                showRight();
            }
        }
        // Returns true so this view keeps receiving the rest of a gesture it has taken.
        return true;
    }
}
