package app.playerservice

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.playerapi.PendingIntentProvider
import com.solsalia.callrecordercore.AppSettings
import com.solsalia.callrecordercore.RecordSettings

/**
 * Content intent of PlayerService's notification: brings back the player screen, chosen as
 * AppSettings.startPlayerActivity chooses it.
 */
class PlayerIntentProvider : PendingIntentProvider {
    override fun createPendingIntent(context: Context?): PendingIntent? {
        val ctx = context ?: return null
        val playerClass = if (RecordSettings.needsMigrationPrompt(ctx)) {
            "com.solsalia.callrecordercore.player.AdvancedPlayerActivity"
        } else if (AppSettings.getStringSetting(ctx, "audio-player-impl", "") == "player-custom") {
            "com.solsalia.callrecordercore.player.SimplePlayerActivityLowLevel"
        } else {
            "com.solsalia.callrecordercore.player.SimplePlayerActivity"
        }
        val intent = Intent().setClassName(ctx, playerClass)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(ctx, 112244, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
