package app.playerapi;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Recording policy of the media service: configuration, file names, notification and what
 * happens to a finished recording.
 */
public interface RecordingHandler {
    void attach(Context context);

    void detach();

    /**
     * @return the notification to show, or null for the service's built-in one.
     */
    NotificationCompat.Builder buildNotification(boolean isRecording);

    /**
     * @return the file name for recording the call, or null when it is not to be recorded.
     */
    String resolveCallPath(CallInfo callInfo);

    RecordInfo getRecordInfo();

    RecordingConfig getConfig();

    void onRecordingStopped(RecordingResult result);
}
