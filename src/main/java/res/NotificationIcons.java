package res;

import com.solsalia.callrecorderpro.R;

/**
 * Icons of the media and player service notifications.
 */
public final class NotificationIcons {
    public static final int smallIcon = R.drawable.media_play;
    public static final int stopIcon = R.drawable.media_stop;
    public static final int pauseIcon = R.drawable.media_pause;
    public static final int pausedIcon = R.drawable.media_resume;
    public static final int recordingIcon = R.drawable.media_recording;
    public static final int readyIcon = R.drawable.media_ready;
}
