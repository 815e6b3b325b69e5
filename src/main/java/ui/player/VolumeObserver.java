/*
 * Reacts to each content-change notification by reading the music stream's current and maximum
 * volume from AudioManager and reporting to the context, which must be a PlayerHost because
 * onChange casts it.
 */
package ui.player;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * The observer used to get notified when volume level changes.
 */
public class VolumeObserver extends ContentObserver {

    /**
     * Serializes the two volume reads and the callback, so concurrent notifications run one at a
     * time.
     */
    private Object lock = null;
    private Context context;
    private AudioManager audioManager = null;

    public VolumeObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        lock = new Object();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        synchronized (lock)
        {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Only a volume below the maximum triggers the callback, always with true; at maximum
            // volume nothing is reported.
            if (max > current) {
                ((PlayerHost) context).onVolumeChanged(true);
            }
        }
    }
}
