package stt;

/**
 * How a Recognizer reports back to its SpeechEngine.
 */
public interface RecognizerCallback {
    void onDecodeStart();

    void notifyResult(SpeechResult result);

    void notifyError(String error);
}
