/*
 * Defines the shared base for header items: each subclass builds its own view, while this class
 * holds the host activity, an optional click listener, persistence and dismiss flags, and a
 * severity that maps to a background colour. Items sort in ascending order of their order value.
 */
package app.header;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solsalia.callrecorderpro.R;

public abstract class EmptyStateItem implements Comparable<EmptyStateItem> {

    /* Sort order, compared by compareTo */
    protected int order = 0;

    protected Activity activity = null;
    protected Context context = null;
    /**
     * Subclasses call this at the end of their close and answer handlers, after saving their
     * preferences.
     */
    protected View.OnClickListener clickListener;

    protected boolean dismissable = false;
    protected boolean persistent = false;

    /**
     * The severity of the message (bound to background color)
     *  0- info
     *  1- warning
     *  2- error
     */
    protected int severity = 0;

    public EmptyStateItem(int order) {
        this.order = order;
    }

    @Override
    public int compareTo(EmptyStateItem other) {
        // Lower order sorts first: order 1 compared with order 3 gives -2.
        return order - other.order;
    }

    public abstract View createView(ViewGroup parent);

    /**
     * @return true if the item is persistent
     */
    public boolean isPersistent(){
        return persistent;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    public int getOrder(){
        return order;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    /**
     * Returns a colour resource id, not a colour value, for use with setBackgroundResource; any
     * severity outside 0 to 2 falls back to the info colour.
     */
    protected int getBackgroundColor() {
        int backgroundColor;
        switch (severity) {
            case 2:
                backgroundColor = R.color.userMsgErr;
                break;
            case 1:
                backgroundColor = R.color.userMsgWarn;
                break;
            case 0:
            default:
                backgroundColor = R.color.userMsgInfo;
                break;
        }
        return backgroundColor;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }
}
