package app.playerservice

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.playerapi.PendingIntentProvider
import com.solsalia.callrecordercore.AppSettings

/**
 * Content intent of PlayerService's notification: brings back the player screen that
 * AppSettings.startPlayerActivity opens.
 */
class PlayerIntentProvider : PendingIntentProvider {
    override fun createPendingIntent(context: Context?): PendingIntent? {
        val ctx = context ?: return null
        val intent = Intent(ctx, AppSettings.getPlayerActivityClass(ctx))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(ctx, 112244, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
