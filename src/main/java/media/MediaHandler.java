package media;

import android.content.Context;
import android.media.MediaRecorder;

import androidx.core.app.NotificationCompat;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecorderpro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.playerapi.CallInfo;
import app.playerapi.RecordInfo;
import app.playerapi.RecordingConfig;
import app.playerapi.RecordingHandler;
import app.playerapi.RecordingResult;
import res.NotificationIcons;

/**
 * Recording policy of the voice recorder (MediaService): settings from AppSettings, and each
 * finished recording stored in CallDatabase as a voice recording (mode 3).
 */
public class MediaHandler implements RecordingHandler {
    private Context context;

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public void detach() {
        context = null;
    }

    /**
     * The service's own notification, with its pause and stop buttons, is used.
     */
    @Override
    public NotificationCompat.Builder buildNotification(boolean isRecording) {
        return null;
    }

    /**
     * A call is recorded under a name made from the time it starts.
     */
    @Override
    public String resolveCallPath(CallInfo callInfo) {
        return new SimpleDateFormat("'call_'yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(new Date());
    }

    @Override
    public RecordInfo getRecordInfo() {
        final String title = context.getString(R.string.app_name);
        final String subtitle = context.getString(R.string.media_voice_recorder);
        return new RecordInfo() {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getSubtitle() {
                return subtitle;
            }

            @Override
            public int getIconResource() {
                return NotificationIcons.recordingIcon;
            }
        };
    }

    /**
     * Low-level recording (method 1) in the format and from the source chosen in the settings.
     */
    @Override
    public RecordingConfig getConfig() {
        final int format = toRecorderFormat(AppSettings.getFileType(context));
        final int source = toVoiceSource(AppSettings.getAudioSource(context));
        return new RecordingConfig() {
            @Override
            public int getMethod() {
                return 1;
            }

            @Override
            public int getAudioSource() {
                return source;
            }

            @Override
            public int getFormat() {
                return format;
            }

            @Override
            public int getSampleRate() {
                return 44100;
            }

            @Override
            public boolean isForceVoiceCall() {
                return false;
            }

            @Override
            public String getParams() {
                return "";
            }
        };
    }

    /**
     * Inserts the new file as a voice recording (mode 3, no number) with its duration.
     */
    @Override
    public void onRecordingStopped(RecordingResult result) {
        if (result == null || !new File(result.getPath()).exists()) {
            return;
        }
        String path = result.getPath();
        CallDatabase db = new CallDatabase(context);
        try {
            db.openWritable();
            int id = db.insertWithSource("", path, "", System.currentTimeMillis(), 0, 3, "", 0, 0);
            int duration = AppSettings.readFileDuration(context, path);
            if (duration > 0) {
                db.updateDuration(id, duration);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Settings file_type (0 3gp, 1 amr, 2 wav, 3 aac, 4 m4a) to the recorder's format (0 wav,
     * 1 amr, 2 aac, 3 m4a); 3gp is recorded as amr.
     */
    static int toRecorderFormat(int fileType) {
        switch (fileType) {
            case 2:
                return 0;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * The call sources carry audio only during a call, so a voice recording uses the microphone
     * instead.
     */
    static int toVoiceSource(int audioSource) {
        switch (audioSource) {
            case MediaRecorder.AudioSource.VOICE_UPLINK:
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
            case MediaRecorder.AudioSource.VOICE_CALL:
                return MediaRecorder.AudioSource.MIC;
            default:
                return audioSource;
        }
    }
}
