package app.playerapi;

/**
 * Listener of a media/player service.
 */
public interface PlaybackCallback {
    /**
     * @param state - the service's state code.
     */
    void onStateChanged(int state);

    /**
     * @return true while the listener wants progress reports.
     */
    boolean isActive();

    void onProgress(PlaybackInfo info);
}
