/*
 * Shows the progress and result of a conversion run by ConverterService, sometimes after an
 * interstitial ad. onResume binds the service and clears the completion notification. The
 * connection attaches the activity as listener, takes the running request or a finished result,
 * and fills the header from its data map. onPause detaches, cancels the conversion when finishing,
 * and unbinds. A completion is held in pendingRequest until adLoaded is true, which comes from
 * onCreate, onAdLoaded or a 30-second timer. showResult then either shares at once or reveals
 * Share and Play buttons.
 */
package com.solsalia.callrecordercore

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import ads.AdController
import ads.AdControllerFactory
import ads.AdLoadListener
import ads.AdShowListener
import ads.InterstitialController
import app.convert.ConvertListener
import app.convert.ConvertRequest
import com.solsalia.audioservice.coverter.ConverterService
import com.solsalia.audioservice.coverter.ConverterService.ConverterBinder
import com.solsalia.callrecorderpro.R
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class ShareActivity : AppCompatActivity(), ConvertListener, AdLoadListener,
    AdShowListener {
    private var statusView: TextView? = null
    private var timeView: TextView? = null
    private var durationView: TextView? = null
    private var toolbar: Toolbar? = null
    private var progressBar: ProgressBar? = null
    private var shareButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var callerImageView: ImageView? = null
    /**
     * Comes from the "id" extra, -1 when absent, and is compared with the service request's
     * itemId.
     */
    var callId = -1
    var converterBinder: ConverterBinder? = null
    var currentRequest: ConvertRequest? = null
    /**
     * Comes from the "count" extra; 0 is the only value that creates an interstitial.
     */
    private var count = 0
    private var adBannerController: AdController? = null
    private var interstitialAd: InterstitialController? = null
    private var isShare = false
    /**
     * The service request's data map, used for the header and by the Share button; the
     * direct-share path in showResult requires it to be non-null.
     */
    var callData: HashMap<String, String>? = null

    // Ad-related tracking
    private var adTimeoutTimer: Timer? = null
    /**
     * False only while a created interstitial has not yet loaded or timed out.
     */
    private var adLoaded = false
    /**
     * The completion waiting for the ad gate, so that onAdLoaded or onAdTimeout can replay it.
     */
    private var pendingRequest: ConvertRequest? = null

    /**
     * Shows the failure text and hides progress; the result buttons stay hidden.
     */
    override fun onFailed() {
        if (statusView != null) {
            statusView!!.text = getString(R.string.convert_failed)
        }
        if (progressBar != null) {
            progressBar!!.visibility = android.view.View.INVISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        toolbar = findViewById(R.id.toolbar)
        statusView = findViewById(R.id.textView)
        timeView = findViewById(R.id.timeTextView)
        durationView = findViewById(R.id.durationTextView)
        progressBar = findViewById(R.id.progressBar)
        shareButton = findViewById(R.id.shareButton)
        playButton = findViewById(R.id.playButton)
        callerImageView = findViewById(R.id.callerImageView)

        toolbar?.let { setSupportActionBar(it) }
        if (progressBar != null) {
            progressBar!!.max = 100
        }

        if (intent != null) {
            callId = intent.getIntExtra("id", -1)
            count = intent.getIntExtra("count", 0)
            isShare = intent.getBooleanExtra("is_share", false)
            loadCallerImage(intent.getStringExtra("contactKey"))
        }

        // When a migration prompt is needed, no ads are created and the gate opens at once.
        if (!RecordSettings.needsMigrationPrompt(this)) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val adView = findViewById<ViewGroup>(R.id.adMobView)
            adBannerController = AdControllerFactory.createBanner(this, prefs, adView)
            adBannerController?.setScreenType(AppSettings.ScreenType.CONVERTER)

            // For example, the notification from ConvertResultHandler sends count 199, so that
            // launch sets adLoaded true with no interstitial, while a missing extra gives 0 and
            // creates one.
            if (count == 0) {
                interstitialAd = AdControllerFactory.createInterstitial(this, true)
                interstitialAd?.setLoadListener(this)
                interstitialAd?.setShowListener(this)
            } else {
                adLoaded = true
            }
        } else {
            adLoaded = true
        }
    }

    override fun onDestroy() {
        if (adBannerController != null) {
            adBannerController!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * Every item is reported as handled, but only Up finishes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    private fun cancelNotification() {
        val mNotifyMgr =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same id that ConvertResultHandler posts.
        mNotifyMgr.cancel(1236)
    }

    override fun onPause() {
        // The listener is detached on every pause, but the conversion is cancelled only when
        // finishing, so rotating or leaving the screen keeps it running.
        if (converterBinder != null) {
            converterBinder!!.detach(this)
        }
        if (isFinishing && converterBinder != null) {
            converterBinder!!.cancel()
        }
        // Pairs with the bindService call in onResume, so each resume binds once and each pause
        // unbinds once.
        unbindService(connection)
        adBannerController?.pause()
        interstitialAd?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adBannerController?.resume()
        interstitialAd?.resume()
        val intent = Intent(this, ConverterService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(intent, connection, BIND_AUTO_CREATE)

        // Cancel notification if activity is visible
        cancelNotification()
    }

    /**
     * With the gate closed, the request is parked and a 30-second timer is started; onAdLoaded or
     * onAdTimeout later calls this again with the parked request, which then passes the gate.
     */
    override fun onComplete(request: ConvertRequest?) {
        pendingRequest = request

        if (!adLoaded) {
            android.util.Log.d("ShareActivity", "Complete but ad not loaded yet")

            adTimeoutTimer = Timer()
            adTimeoutTimer?.schedule(object : TimerTask() {
                // Runs on the Timer's own background thread after 30000 ms; if the ad still has
                // not loaded, it asks the interstitial to show and then opens the gate through
                // onAdTimeout.
                override fun run() {
                    if (!adLoaded) {
                        interstitialAd?.show()

                        android.util.Log.d("ShareActivity", "Ad timeout")
                        onAdTimeout()
                    }
                }
            }, 30000L)
            return
        }

        // Ad is loaded or not needed, proceed normally
        adTimeoutTimer?.cancel()
        adTimeoutTimer = null
        // Clearing the parked request stops a later onAdLoaded from replaying a completion already
        // shown.
        pendingRequest = null
        cancelNotification()

        val activity = this
        // This path can be reached from the timer thread through onAdTimeout, so view changes are
        // posted to the UI thread.
        runOnUiThread { request?.let { showResult(activity, it) } }
    }

    override fun onProgress(l: Long) {
        if (progressBar != null) {
            // The bar's max is 100 from onCreate, so the value is a percentage, narrowed from Long
            // to Int.
            progressBar!!.progress = l.toInt()
        }
    }

    private fun showResult(activity: ShareActivity, request: ConvertRequest) {
        if (statusView != null) {
            statusView!!.visibility = android.view.View.INVISIBLE
        }
        if (progressBar != null) {
            progressBar!!.visibility = android.view.View.INVISIBLE
        }
        val resultPath = request.targetPath
        val callsList = ArrayList<String>()
        callsList.add(resultPath)
        val callData = callData
        // In share mode the single converted file is shared with an empty subject and body and the
        // activity closes without showing buttons.
        if (isShare && callData != null) {
            AppSettings.shareRecordings(activity, "", "", callsList)
            activity.finish()
        } else {
            if (timeView != null) {
                timeView!!.visibility = android.view.View.INVISIBLE
            }
            if (durationView != null) {
                durationView!!.visibility = android.view.View.INVISIBLE
            }
            if (shareButton != null) {
                shareButton!!.visibility = android.view.View.VISIBLE
            }
            if (playButton != null) {
                playButton!!.visibility = android.view.View.VISIBLE
            }
            if (shareButton != null) {
                // The listeners capture this callData snapshot, not the field's later value.
                shareButton!!.setOnClickListener { view -> shareCall(callData, activity, callsList, view) }
            }
            if (playButton != null) {
                playButton!!.setOnClickListener { view -> openRecording(request, activity, view) }
            }
        }
    }

    /**
     * Shares with the map's "title" and "description", then finishes even when the map is null.
     */
    private fun shareCall(
        callData: HashMap<String, String>?,
        activity: ShareActivity,
        callsList: java.util.ArrayList<String>,
        view: android.view.View?
    ) {
        if (callData != null) {
            AppSettings.shareRecordings(
                activity,
                callData["title"],
                callData["description"],
                callsList
            )
        }
        activity.finish()
    }

    private fun openRecording(
        request: ConvertRequest,
        activity: ShareActivity,
        view: android.view.View?
    ) {
        // Without a stored record id, nothing is played and the activity just closes.
        if (request.recordId > -1) {
            val rdb = CallDatabase.open(activity, true)
            try {
                rdb.openWritable()
                val item = rdb.getById(request.recordId)
                // The display name is resolved before the item is handed to the player.
                item.resolveDisplayName(activity)
                AppSettings.playRecordingItem(activity, item)
            } finally {
                rdb.close()
            }
        }
        activity.finish()
    }

    override fun onAdLoaded() {
        adLoaded = true
        // Replays a completion that arrived while the ad was still loading.
        pendingRequest?.let { request -> onComplete(request) }
    }

    /**
     * Also called from the timer thread; it cancels the timer, opens the gate and replays any
     * parked completion.
     */
    fun onAdTimeout() {
        android.util.Log.d("ShareActivity", "onAdTimeout")

        adTimeoutTimer?.cancel()
        adLoaded = true

        pendingRequest?.let { request ->
            onComplete(request)
        }
    }

    fun loadCallerImage(key: String?) {
        // A null or empty key, or a missing photo, leaves the current image unchanged.
        if (key != null && key.isNotEmpty()) {
            val icon = RecordingEntry.loadContactPhoto(key, baseContext, 2)
            if (icon != null && callerImageView != null) {
                callerImageView!!.setImageBitmap(icon)
            }
        }
    }

    /**
     * A single instance, so unbindService in onPause receives the same object bound in onResume.
     */
    private val connection: ConverterConnection = ConverterConnection()

    private inner class ConverterConnection : ServiceConnection {
        // The running request is preferred; only when there is none is a finished result taken and
        // delivered through onComplete. A binder of another type leaves everything null.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            converterBinder = if (service is ConverterBinder) service else null
            converterBinder?.attach(this@ShareActivity)
            currentRequest = converterBinder?.request
            if (currentRequest == null) {
                currentRequest = converterBinder?.result
                if (currentRequest != null) {
                    android.util.Log.d("ShareActivity", "Complete")
                    // The result's Share button sends callData, so it is taken before the result shows.
                    callData = currentRequest!!.data
                    onComplete(currentRequest!!)
                }
            }
            if (currentRequest != null) {
                // If this screen was opened for another item, the status warns that a conversion
                // is already running, while the header still shows the service's request.
                if (callId != -1 && callId != currentRequest!!.itemId) {
                    if (statusView != null) {
                        statusView!!.setText(R.string.convert_already_in_progress)
                    }
                }
                // The header uses the keys "contactKey", "time", "duration" and "name", the last
                // as the activity title.
                callData = currentRequest!!.data
                if (callData != null) {
                    loadCallerImage(callData!!["contactKey"])
                    if (timeView != null) {
                        timeView!!.text = callData!!["time"]
                    }
                    if (durationView != null) {
                        durationView!!.text = callData!!["duration"]
                    }
                    title = callData!!["name"]
                }
            }
        }

        override fun onBindingDied(name: ComponentName) {
            // Cleared so that onPause skips detach and cancel on a dead binder.
            converterBinder = null
        }

        override fun onServiceDisconnected(name: ComponentName) {
            converterBinder = null
        }
    }

    companion object {
        @JvmStatic
        fun getEditedDir(ctx: Context): String =
            ctx.filesDir.path + "/edited/"
    }
}
