package app.recordings;

import android.app.Activity;

import com.solsalia.callrecordercore.AccessService;
import com.solsalia.callrecordercore.AppSettings;

import recordings.TranscriptionState;

/**
 * Runs off the UI thread at the main screen's start: where speech to text is in use (the
 * transcript is on or the model download was asked for), it asks the speech service for the
 * model state, which comes back as the TRANSCRIPT broadcast that MainActivity listens for.
 */
public class TranscriptLoader implements Runnable {

    private final Activity activity;

    public TranscriptLoader(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (AppSettings.isAccessibilityTranscriptEnabled(activity) || !TranscriptionState.isBlocked(activity)) {
            AccessService.sendModelStateQuery(activity);
        }
    }
}
