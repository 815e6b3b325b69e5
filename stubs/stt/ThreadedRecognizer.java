/*
 * Stand-in for the offline speech-to-text engine (a DeepSpeech-type decoder that reads the unzipped
 * model folder): no package this project can use provides one. It takes the audio stream like the
 * engine, on its own "STT Thread", and a decode request reports that no engine is available.
 */
package stt;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import speechapi.SpeechSettings;

public class ThreadedRecognizer implements Runnable, Recognizer {
    private static final short[] END_OF_STREAM = new short[0];

    private final LinkedBlockingQueue<short[]> audio = new LinkedBlockingQueue<>();
    private final SpeechSettings settings;
    private final RecognizerCallback callback;
    private volatile boolean running = true;

    public ThreadedRecognizer(Context context, SpeechSettings settings, RecognizerCallback callback) {
        this.settings = settings;
        this.callback = callback;
    }

    @Override
    public void run() {
        // takes the streamed audio until the stream ends
        try {
            while (audio.take() != END_OF_STREAM) {
                // nothing is recognised from it
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void startStream(int sampleRate) {
        audio.clear();
    }

    @Override
    public void writeAudio(short[] data, int offset, int length) {
        if (length > 0) {
            audio.add(Arrays.copyOfRange(data, offset, offset + length));
        }
    }

    @Override
    public void endStream() {
        audio.add(END_OF_STREAM);
    }

    @Override
    public void processAudio() {
        running = false;
        callback.onDecodeStart();
        callback.notifyError("No offline speech engine for the model in " + settings.getModelPath());
    }
}
