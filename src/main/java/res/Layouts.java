package res;

import com.solsalia.callrecorderpro.R;

/**
 * Layout ids used by the media service.
 */
public final class Layouts {
    public static final int notificationLayout = R.layout.media_record_notification;
    public static final int overlayLayout = R.layout.media_record_overlay;
}
