package speechapi;

import android.content.Context;
import android.os.Handler;

import app.speech.SpeechEngine;
import app.speech.ThreadedSpeechEngine;

/**
 * Runs recognition with the local engine. The engine records on the thread that starts it until
 * the run ends, so each start gets a new engine (and one listener) on its own thread.
 */
public class SpeechService {
    private final Context context;
    private final Handler mainHandler;
    private SpeechEngine engine;

    public SpeechService(Context context) {
        this.context = context;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public void start(SpeechSettings settings, SpeechListener listener) {
        SpeechEngine runEngine = new ThreadedSpeechEngine(context);
        engine = runEngine;
        new Thread(() -> {
            try {
                runEngine.startRecognition(settings, listener);
            } catch (Throwable e) {
                // e.g. the voice detector's native library is missing: the run ends as an error
                mainHandler.post(() -> listener.onError(0, e.toString()));
            }
        }, "Speech").start();
    }

    public void stop() {
        if (engine != null) {
            engine.stop();
        }
    }
}
