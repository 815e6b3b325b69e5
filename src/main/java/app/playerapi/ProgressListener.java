package app.playerapi;

public interface ProgressListener {
    /**
     * @param position - elapsed recording time in seconds.
     */
    void onProgress(long position);
}
