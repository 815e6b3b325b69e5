package app.audio;

import android.content.Context;

/**
 * Creates the player named by the "audio-player-impl" setting.
 */
public class AudioPlayerFactory {
    private final Context context;

    public AudioPlayerFactory(Context context) {
        this.context = context;
    }

    /**
     * "player-custom" (the app's player) and "player-simple" both play through AudioPlayer.
     *
     * @return null for an unknown name.
     */
    public AudioPlayer createPlayerByName(String name) {
        if ("player-custom".equals(name) || "player-simple".equals(name)) {
            return new AudioPlayer(context);
        }
        return null;
    }
}
