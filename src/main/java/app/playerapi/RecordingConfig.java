package app.playerapi;

/**
 * Recording configuration. Method: 0 legacy, 1 low level, 2 media recorder. Format: 0 wav,
 * 1 amr, 2 aac, 3 m4a.
 */
public interface RecordingConfig {
    int getMethod();

    int getAudioSource();

    int getFormat();

    int getSampleRate();

    boolean isForceVoiceCall();

    String getParams();
}
