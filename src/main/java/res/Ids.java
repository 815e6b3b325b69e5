package res;

import com.solsalia.callrecorderpro.R;

/**
 * View ids of the media service's notification and overlay layouts.
 */
public final class Ids {
    public static final int pauseButton = R.id.media_pause;
    public static final int stopButton = R.id.media_stop;
    public static final int titleView = R.id.media_title;
    public static final int subtitleView = R.id.media_subtitle;
    public static final int iconView = R.id.media_icon;
    public static final int overlayIcon = R.id.media_overlay_icon;
    public static final int overlayButton = R.id.media_overlay_close;
}
