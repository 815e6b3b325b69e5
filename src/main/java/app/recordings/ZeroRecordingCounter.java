/*
 * Counts attempts against a limit and keeps the count in an int preference under prefKey, so it
 * survives restarts. The constructor loads the count, falling back to defaultValue. reset stores
 * 0, exhaust stores maxAttempts and increment adds one. isExhausted turns true once the count
 * reaches maxAttempts, for example 3 of 3.
 */
package app.recordings;

import android.content.Context;

import com.solsalia.callrecordercore.AppSettings;

public class ZeroRecordingCounter {
    private Context context;
    private String prefKey;
    private int attemptCount = 0;
    private int maxAttempts = 0;
    public ZeroRecordingCounter(Context context, String prefKey, int maxAttempts, int defaultValue) {
        this.context = context;
        this.prefKey = prefKey;
        attemptCount = AppSettings.getIntPref(this.context, prefKey, defaultValue);
        this.maxAttempts = maxAttempts;
    }
    public void reset () {
        AppSettings.putIntPref(context, prefKey, 0);
        attemptCount = 0;
    }
    public void exhaust() {
        AppSettings.putIntPref(context, prefKey, maxAttempts);
        attemptCount = maxAttempts;
    }
    public void increment() {
        AppSettings.putIntPref(context, prefKey, ++attemptCount);
    }
    public boolean isExhausted() {
        return attemptCount >= maxAttempts;
    }
}
