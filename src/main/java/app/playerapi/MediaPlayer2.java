package app.playerapi;

/**
 * Recorder controls of the media service.
 */
public interface MediaPlayer2 {
    void stopMedia();

    void pauseMedia();

    void startRecording(RecordingCallInfo callInfo);

    boolean isRecording();
}
