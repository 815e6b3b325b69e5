package com.solsalia.callrecordercore.introscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose touch swipes follow the current page's swipe mode: NONE blocks swiping, RIGHT
 * lets the user swipe only on to the next page (the one on the right), ALL allows both ways.
 * Pages changed in code (setCurrentItem) are never blocked.
 */
public class CustomViewPager extends ViewPager {

    public enum SwipeMode {
        NONE,
        RIGHT,
        ALL
    }

    private SwipeMode swipeMode = SwipeMode.ALL;
    private float downX;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeMode(SwipeMode swipeMode) {
        this.swipeMode = swipeMode;
    }

    public SwipeMode getSwipeMode() {
        return swipeMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    /**
     * In RIGHT mode a move of the finger to the right (back to the previous page) is refused.
     */
    private boolean isSwipeAllowed(MotionEvent event) {
        if (swipeMode == SwipeMode.ALL) {
            return true;
        }
        if (swipeMode == SwipeMode.NONE) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return event.getX() - downX < 0;
        }
        return true;
    }
}
