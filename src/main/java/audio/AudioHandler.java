package audio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solsalia.callrecordercore.AppSettings;

import app.playerapi.PendingIntentProvider;

/**
 * Content intent of MediaService's playback notification: opens the app's main screen.
 */
public class AudioHandler implements PendingIntentProvider {
    @Override
    public PendingIntent createPendingIntent(Context context) {
        Intent intent = AppSettings.getMainActivityIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
