/*
 * Records a finished conversion as a new database row and tells the user about it. After attach
 * supplies a Context, startConvert reads call details from the request's string map and inserts a
 * row for the request's target file. It then stores the new row id back on the request, saves the
 * file's duration and, for one recording mode, a title comment. Finally it posts a notification
 * that opens ShareActivity with that id. attach must run first; with no context, the notification
 * step returns without posting.
 */
package com.solsalia.callrecordercore

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.convert.ConvertRequest
import app.playerapi.ConvertLauncher
import com.solsalia.callrecorderpro.R

/**
 * Stores a finished conversion as a new recording and posts a notification
 * that opens ShareActivity for it.
 */
class ConvertResultHandler : ConvertLauncher {

    /**
     * Set only by attach and read by both methods.
     */
    private var context: Context? = null

    override fun attach(context: Context) {
        this.context = context
    }

    override fun startConvert(request: ConvertRequest?) {
        val rdb = CallDatabase.open(context, true)
        // A null request or a null data map ends the call before anything is written.
        val data = request?.data ?: return
        val number = data["phoneNumber"]
        val callTime = data["timestamp"]
        // A missing key gives null here, while text that is not a number throws from toLong or
        // toInt.
        val callTimeLong = callTime?.toLong()
        val callType = data["callType"]?.toInt()
        val contact = data["contactName"] ?: ""
        // Absent keys fall back to format 0, parent -1 and mode 0.
        val format = data["editable"]?.toInt() ?: 0
        val parent = data["parent"]?.toInt() ?: -1
        val mode = data["recordingmode"]?.toInt() ?: 0
        val title = data["title"]

        // A row is written only when both the timestamp and the call type parsed; otherwise no
        // notification is posted either.
        if (callTimeLong != null && callType != null) {
            try {
                rdb.openWritable()

                val id = rdb.insertRow("", request.targetPath, number,
                    callTimeLong, callType, contact, format, mode, 2, parent)

                // ShareActivity.openRecording opens a row only when the request it receives has a
                // recordId above -1.
                request.recordId = id
                var duration = AppSettings.readFileDuration(context, request.targetPath)
                // A negative duration from the file reader is stored as 0.
                if (duration < 0) duration = 0
                rdb.updateDuration(id, duration)

                // The title is saved as a comment only for modes where RecordingEntry.isTypeThree
                // is true and the title is non-empty.
                if (RecordingEntry.isTypeThree(mode) && title != null && title.isNotEmpty()) {
                    rdb.updateComments(id, title, "")
                }

                showCompletionNotification(id)
            } finally {
                // Runs whether the insert and updates succeed or throw.
                rdb.close()
            }
        }
    }

    /**
     * The extras match what ShareActivity.onCreate reads: "id" becomes callId, a non-zero "count"
     * makes it skip the interstitial ad, and "is_share" false makes showResult show the Share and
     * Play buttons.
     */
    private fun showCompletionNotification(recordId: Int) {
        val ctx = context ?: return
        val shareIntent = Intent(ctx, ShareActivity::class.java)
        shareIntent.putExtra("id", recordId)
        shareIntent.putExtra("subject", "")
        shareIntent.putExtra("body", "")
        shareIntent.putExtra("count", 199)
        shareIntent.putExtra("is_share", false)
        shareIntent.putExtra("contactKey", "")

        val channelId = "ChannelNewClip"
        val cb = NotificationCompat.Builder(ctx, channelId)
        // Notification channels exist only from Android O, so the channel is created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RecordingNotification.createChannel(ctx, channelId)
        }
        cb.setSmallIcon(R.drawable.ic_notification_small_new)
        cb.setContentTitle(ctx.getString(R.string.converted_notification_title))
        cb.setColor(ContextCompat.getColor(ctx, R.color.appthemePrimaryColorDark))

        // With request code 0 and FLAG_UPDATE_CURRENT, a later conversion's notification reuses
        // the same PendingIntent with the newest extras, so the tap opens the latest id.
        val intent = PendingIntent.getActivity(context, 0,
            shareIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        cb.setContentIntent(intent)
        cb.setAutoCancel(true)

        val mNotifyMgr =
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        try {
            // ShareActivity.cancelNotification cancels this same id, and each new conversion
            // replaces the previous notification.
            mNotifyMgr.notify(1236, cb.build())
        } catch (se: SecurityException) {
            Log.e("ClipHandler", "Clip notification failed", se)
        }
    }
}
