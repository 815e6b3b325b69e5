package speechapi;

import stt.SpeechResult;

/**
 * Events of one recognition run, delivered on the main thread.
 */
public interface SpeechListener {
    void onMicActivity(double fftsum);

    void onDecoding();

    void onStartListen();

    void onError(int errorType, String error);

    void onSttResult(SpeechResult result);

    void onNoVoice();
}
