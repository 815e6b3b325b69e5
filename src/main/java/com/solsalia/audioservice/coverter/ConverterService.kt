package com.solsalia.audioservice.coverter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import app.convert.ConvertListener
import app.convert.ConvertRequest
import app.playerapi.ConvertLauncher
import com.solsalia.callrecorderpro.R
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Cuts the range of a recording given by a ConvertRequest (action "converterservice.convert",
 * extra "request") into its target file, in the foreground. Bound listeners get the progress and
 * the result on the main thread; the handler class stores the finished clip before they hear of it.
 */
class ConverterService : Service() {
    private val binder = ConverterBinder()
    private val listeners = CopyOnWriteArrayList<ConvertListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var running: ConvertRequest? = null
    @Volatile
    private var finished: ConvertRequest? = null
    @Volatile
    private var cancelled = false

    inner class ConverterBinder : Binder() {
        /**
         * The request being converted, null when none runs.
         */
        val request: ConvertRequest?
            get() = running

        /**
         * The last finished request.
         */
        val result: ConvertRequest?
            get() = finished

        fun isRunning(): Boolean = running != null

        fun attach(listener: ConvertListener) {
            listeners.addIfAbsent(listener)
        }

        fun detach(listener: ConvertListener) {
            listeners.remove(listener)
        }

        /**
         * Stops a running conversion (its partial file is deleted) and ends the service.
         */
        fun cancel() {
            cancelled = true
            if (running == null) {
                stopSelf()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so the notification goes up on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW)
            channel.description = channelDescription
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        startForeground(NOTIFICATION_ID, buildNotification(0).build())
        if (intent != null && intent.action == "converterservice.convert") {
            val request = intent.getSerializableExtra("request") as? ConvertRequest
            // A conversion already running is kept; ShareActivity shows it.
            if (request != null && running == null) {
                startConvert(request)
            }
        }
        return START_NOT_STICKY
    }

    private fun startConvert(request: ConvertRequest) {
        running = request
        cancelled = false
        mainHandler.post { listeners.forEach { it.onConvertStart() } }
        Thread {
            var lastPercent = -1
            val cutter = AudioCutter(request.srcPath, request.targetPath, request.startRange, request.endRange) { percent ->
                if (percent != lastPercent) {
                    lastPercent = percent
                    mainHandler.post { listeners.forEach { it.onProgress(percent.toLong()) } }
                    updateNotification(percent)
                }
                !cancelled
            }
            val done = try {
                cutter.cut()
            } catch (e: Exception) {
                Log.e("ConverterService", "Failed to convert ${request.srcPath}", e)
                false
            }
            if (done && !cancelled) {
                storeResult(request)
            } else {
                File(request.targetPath).delete()
            }
            mainHandler.post { onFinished(request, done) }
        }.start()
    }

    /**
     * The handler sets the request's recordId, which the listeners need for playing the clip.
     */
    private fun storeResult(request: ConvertRequest) {
        try {
            val handler = handlerClass?.newInstance() as? ConvertLauncher
            handler?.attach(this)
            handler?.startConvert(request)
        } catch (e: Exception) {
            Log.e("ConverterService", "Failed to store the conversion", e)
        }
    }

    private fun onFinished(request: ConvertRequest, done: Boolean) {
        running = null
        stopForeground(true)
        if (cancelled) {
            stopSelf()
        } else if (done) {
            // The service stays until the listener cancels, so a rebinding screen gets the result.
            finished = request
            listeners.forEach { it.onComplete(request) }
        } else {
            listeners.forEach { it.onFailed() }
            stopSelf()
        }
    }

    private fun buildNotification(percent: Int): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_small_new)
            .setContentTitle(message)
            .setProgress(100, percent, false)
            .setOngoing(true)
        val target = returnClass
        if (target != null) {
            val intent = Intent().setClassName(this, target)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        return builder
    }

    private fun updateNotification(percent: Int) {
        if (running != null) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIFICATION_ID, buildNotification(percent).build())
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 1237
        private const val CHANNEL_ID = "ChannelConvert"
        private var handlerClass: Class<Any>? = null
        private var returnClass: String? = null
        private var message = "Converting"
        private var channelName = "Convert"
        private var channelDescription = "Converting recordings"

        /**
         * The class (a ConvertLauncher with a public no-argument constructor) that stores each
         * finished conversion.
         */
        fun setHandlerClass(handler: Class<Any>) {
            handlerClass = handler
        }

        /**
         * The activity the notification opens.
         */
        fun setReturnClass(className: String?) {
            returnClass = className
        }

        fun setMessage(text: String) {
            message = text
        }

        fun setChannelName(name: String) {
            channelName = name
        }

        fun setChannelDescription(description: String) {
            channelDescription = description
        }
    }
}
