package stt;

/**
 * A speech-to-text engine fed 16-bit mono audio by SpeechEngine.
 */
public interface Recognizer {
    boolean isRunning();

    void startStream(int sampleRate);

    void writeAudio(short[] data, int offset, int length);

    void endStream();

    void processAudio();
}
