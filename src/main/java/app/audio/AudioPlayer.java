package app.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * MediaPlayer that plays one recording, with a volume boost above the stream volume.
 */
public class AudioPlayer extends MediaPlayer {
    private final Context context;
    private LoudnessEnhancer enhancer;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * Sets a file path or a content:// uri as the source.
     */
    public void setSource(String path) throws IOException {
        if (path != null && path.startsWith("content://")) {
            setDataSource(context, Uri.parse(path));
        } else {
            setDataSource(path);
        }
    }

    /**
     * @param level - boost in dB above the stream volume; 0 plays at the stream volume.
     */
    public void setVolume(int level) {
        try {
            if (enhancer == null) {
                enhancer = new LoudnessEnhancer(getAudioSessionId());
            }
            enhancer.setTargetGain(level * 100);
            enhancer.setEnabled(level > 0);
        } catch (RuntimeException e) {
            Log.e("AudioPlayer", "Volume boost not available", e);
        }
    }

    @Override
    public void release() {
        if (enhancer != null) {
            enhancer.release();
            enhancer = null;
        }
        super.release();
    }
}
