package recordings;

import android.content.Context;

import com.solsalia.callrecordercore.AppSettings;

/**
 * Whether call transcription is held back on this install.
 */
public class TranscriptionState {

    /**
     * Blocked while no speech-model download has been requested (model stage 0).
     */
    public static boolean isBlocked(Context context) {
        return AppSettings.getSrModelStages(context) == 0;
    }
}
