/*
 * Defines the base for intro pages: each page keeps its inflated view, a swipe mode, a completion
 * flag and the type of its bottom button. Both constructors funnel into init, which casts the
 * hosting activity to the listener interfaces and picks the button type from the page's position.
 * Subclasses set complete and swipeMode and may override isSwipeAllowed. The static theme is
 * shared by all pages.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorderpro.R;

public abstract class IntroPage {

    public enum Theme {
        LIGHT,
        CLASSIC,
        SYSTEM,
        BATTERY;
    }

    /**
     * Static, so one value is shared by every page and every intro run; it starts as LIGHT.
     */
    public static Theme theme = Theme.LIGHT;

    public interface FinishListener {
        void finishIntro();
    }

    public interface PermissionListener {
        void onPermissionsRequested();
    }

    public interface ProceedListener {
        void proceed();
    }

    public interface AccessibilityListener {
        void openAccessibilitySettings();
    }

    public interface LinkListener {
        void onLinkOpened();
    }

    public interface RefreshListener {
        void refresh();
    }

    protected LinkListener linkListener;
    protected AccessibilityListener accessibilityListener;
    protected PermissionListener permissionsListener;
    protected ProceedListener pageManager;
    protected RefreshListener refreshListener;

    protected AppCompatActivity activity = null;
    protected IntroPageManager.ButtonType buttonType = IntroPageManager.ButtonType.NEXT;
    protected boolean complete = false;

    protected Context context = null;
    private View view = null;
    protected CustomViewPager.SwipeMode swipeMode = CustomViewPager.SwipeMode.NONE;

    public IntroPage(AppCompatActivity activity, View v, CustomViewPager.SwipeMode swipeMode, IntroPageManager.ButtonType buttonType, int position, int pageCount, int introType) {
        init(activity, v, swipeMode, buttonType, position, pageCount, introType);
    }

    public IntroPage(AppCompatActivity activity, View v, CustomViewPager.SwipeMode swipeMode, int position, int pageCount, int introType) {
        init(activity, v, swipeMode, IntroPageManager.ButtonType.NEXT, position, pageCount, introType);
    }

    private void init(AppCompatActivity activity, View v, CustomViewPager.SwipeMode swipeMode, IntroPageManager.ButtonType buttonType, int position, int pageCount, int introType) {

        // The activity must implement all five listener interfaces; a missing one makes the
        // matching cast throw ClassCastException before any field below is set.
        permissionsListener = (PermissionListener)activity;
        linkListener = (LinkListener)activity;
        accessibilityListener = (AccessibilityListener)activity;
        pageManager = (ProceedListener)activity;
        refreshListener = (RefreshListener)activity;

        this.activity = activity;
        context = activity;
        view = v;
        this.swipeMode = swipeMode;

        // A lone page gets OK unless introType is 2; otherwise the last position gets DONE, and
        // only earlier pages keep the requested type. Example: pageCount 3, position 2 gives DONE;
        // pageCount 1 with introType 2 also reaches DONE because position 0 equals pageCount - 1.
        if (pageCount == 1 && introType != 2) {
            this.buttonType = IntroPageManager.ButtonType.OK;
        } else if (position == (pageCount - 1)) {
            this.buttonType = IntroPageManager.ButtonType.DONE;
        } else {
            this.buttonType = buttonType;
        }
    }

    /**
     * Maps the button type to a string resource id; NONE has no case and yields 0.
     */
    public int getButtonLabel() {
        switch(buttonType) {
            case AGREE:
                return R.string.agree;
            case NEXT:
                return R.string.next;
            case SKIP:
                return R.string.skip;
            case DONE:
                return R.string.finish;
            case OK:
                return R.string.ok;
            case LATER:
                return R.string.later;
        }
        return 0;
    }

    public IntroPageManager.ButtonType getButtonType() {
        return buttonType;
    }

    public CustomViewPager.SwipeMode getSwipeMode() {
        return swipeMode;
    }

    public View getView() {
        return view;
    }

    public boolean isSwipeAllowed() {
        return true;
    }

    public boolean isComplete() {
        return complete;
    }
}
