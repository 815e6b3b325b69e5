package app.playerapi;

/**
 * Duration and position of the current playback, in milliseconds.
 */
public class PlaybackInfo {
    private final long duration;
    private final long position;

    public PlaybackInfo(long duration, long position) {
        this.duration = duration;
        this.position = position;
    }

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        return position;
    }
}
