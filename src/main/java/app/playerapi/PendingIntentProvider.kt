/*
 * Supplies a pending intent from a possibly null context, or null.
 */
package app.playerapi

import android.app.PendingIntent
import android.content.Context

interface PendingIntentProvider {
    fun createPendingIntent(context: Context?): PendingIntent?
}
