package com.solsalia.callrecordercore

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import app.contacts.ContactUtils
import app.recordings.BuildFlavor
import device.DeviceInfo
import speech.SpeechListener
import speech.SpeechRecognizer
import speech.TranscriptState

class AccessService : AccessibilityService(), SpeechListener {

    private var settings: DeviceInfo? = null
    private var recorder: SpeechRecognizer? = null
    private var receiverRegistered = false

    private val controlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            Log.d("AccessService", "Broadcast received: ${intent.action}")
            when (intent.action) {
                "com.appstart.sr.model.download" -> recorder?.initialize(true)
                "com.appstart.sr.start" -> recorder?.startRecognition()
                "com.appstart.sr.stop" -> recorder?.stopSpeech()
                "com.appstart.sr.model.state" -> recorder?.let {
                    broadcastModelState(it.getModelState())
                }
                else -> Log.d("AccessService", "Unknown broadcast event")
            }
        }
    }

    private fun getSettings(): DeviceInfo {
        var s = settings
        if (s == null) {
            s = DeviceInfo(this)
            settings = s
        }

        return s
    }

    override fun onInterrupt() {
    }

    override fun onServiceConnected() {

        val info = AccessibilityServiceInfo()

        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED or AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        info.packageNames = arrayOf(
            "com.samsung.android.incallui",
            "com.android.incallui",
            "com.sonymobile.android.dialer",
            "com.google.android.dialer",
            "com.android.dialer"
        )
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN
        info.notificationTimeout = 100
        info.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS


        setServiceInfo(info)

        if (isTranscriptSupported()) {
            startRecorder()

            //Register broadcast receiver
            val filter = IntentFilter().apply {
                addAction("com.appstart.sr.start")
                addAction("com.appstart.sr.stop")
                addAction("com.appstart.sr.model.download")
                addAction("com.appstart.sr.model.state")
            }

            Log.d("AccessService", "Register receiver")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(controlReceiver, filter)
            }
            receiverRegistered = true
        }
    }

    private fun isTranscriptSupported() = isSupported(this)

    override fun onStateChanged(modelState: TranscriptState) {
        broadcastModelState(modelState)
    }

    override fun onResult(line: String) {
        broadcastTranscript(line)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7), ignoreCase = true)
            ) handleSamsungEvent(event) else if (getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("TBBTYRYA_PBAARPGVBA_QRIVPR_YNHAPU", 6), ignoreCase = true)
                || getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("ZBGBEBYN_ONTO_DEVICE_LAUNCH", 8), ignoreCase = true)
                || getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("UZQ Tybony_ONTO_DEVICE_LAUNCH", 10), ignoreCase = true)
            ) handleLegacyDialerEvent(event) else if (getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("BARCYHFYN_ONTO_DEVICE_LAUNCH", 7), ignoreCase = true)
            ) handleDialerEvent(event) else if (getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6), ignoreCase = true)
            ) handleDialerFrameEvent(event) else if (getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6), ignoreCase = true)
            ) handleInCallUiEvent(event) else if (getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("FBALEBYN_ONTO_DEVICE_LAUNCH", 4), ignoreCase = true)
            ) handlePlainFrameEvent(event) else if (getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("BCCBVLN_CONNECTION_DEVICE_LAUNCH", 4), ignoreCase = true)
            ) handleOppoEvent(event) else if (getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("IVIBVLN_CONNECTION_DEVICE_LAUNCH", 4), ignoreCase = true)
            ) handleInCallUiEvent(event) else if (getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("ernyzr__CONNECTION_DEVICE_LAUNCH", 6), ignoreCase = true)
            ) handleOppoFirstLineEvent(event) else if (getSettings().getBrand()
                    .equals(AppSettings.parseRot13Prefix("YTRFHATN_ONTO_DEVICE_LAUNCH", 3), ignoreCase = true)
            ) handleInCallDialerEvent(event)
        }
    }

    private fun handleOppoFirstLineEvent(event: AccessibilityEvent?) {
        readCallerName(
            event,
            "com.android.incallui.OppoInCallActivity",
            "com.android.incallui:id/firstline_text"
        )
    }

    private fun handlePlainFrameEvent(event: AccessibilityEvent?) {
        readCallerName(event, "com.android.incallui.InCallActivity", "com.android.dialer:id/name")
    }

    private fun handleInCallDialerEvent(event: AccessibilityEvent?) {
        readCallerName(event, "android.widget.FrameLayout", "com.android.incallui:id/name")
    }

    private fun handleInCallUiEvent(event: AccessibilityEvent?) {
        readCallerName(
            event,
            "com.android.incallui.InCallActivity",
            "com.android.incallui:id/name"
        )
        readCallerName(event, "android.widget.FrameLayout", "com.android.incallui:id/name")
    }

    private fun handleDialerEvent(event: AccessibilityEvent?) {
        readCallerName(
            event,
            "com.android.incallui.InCallActivity",
            "com.android.dialer:id/op_name"
        )
        readCallerName(event, null, "com.google.android.dialer:id/contactgrid_contact_name")
    }

    private fun readCallerFromEventText(event: AccessibilityEvent?) {
        var callerDisplayName: String? = null
        if (event != null && event.text != null && event.text.size > 0) {
            var i = 0
            for (str in event.text) {
                if (i > 0) {
                    if (str.isEmpty()) {
                        continue
                    }
                    callerDisplayName = str.toString()
                    break
                }
                i++
            }
            if (callerDisplayName != null) {
                callerDisplayName = callerDisplayName.replace("\\p{C}".toRegex(), "")
                if (ContactUtils.isPhoneNumber(callerDisplayName.replace("\\s".toRegex(), ""))) {
                    callerDisplayName = callerDisplayName.replace("\\s".toRegex(), "")
                }

                callerDisplayName?.let { sendCallerName(it) }
            }
        }
    }

    private fun handleDialerFrameEvent(event: AccessibilityEvent?) {
        readCallerName(event, null, "com.android.incallui:id/name")
        readCallerName(event, "android.widget.FrameLayout", "com.google.android.dialer:id/contactgrid_contact_name")
    }

    private fun handleOppoEvent(event: AccessibilityEvent?) {
        val className = event?.className
        if (event != null && className != null &&
            className.equals("com.android.incallui.OppoInCallActivity")
        ) {
            val root = event.source
            if (root != null) {
                val nodes = root.findAccessibilityNodeInfosByViewId(
                    "com.android.incallui:id/oppo_call_number_and_location"
                )
                if (nodes != null && !nodes.isEmpty() && nodes[0].text != null) {
                    val textWithCounty = nodes[0].text.toString()

                    var callerDisplayName: String? = null
                    if (textWithCounty != null) {
                        callerDisplayName = textWithCounty.replace("\\p{C}".toRegex(), "")
                        val firstToken = callerDisplayName.split(" ")[0]
                        if (ContactUtils.isPhoneNumber(firstToken)) {
                            callerDisplayName = firstToken
                        }
                        if (ContactUtils.isPhoneNumber(callerDisplayName)) {
                            callerDisplayName = ContactUtils.extractNumber(callerDisplayName)
                        }
                        callerDisplayName?.let { sendCallerName(it) }
                    }
                }
            }
        }
    }

    private fun handleLegacyDialerEvent(event: AccessibilityEvent?) {
        readCallerName(
            event,
            "com.android.incallui.InCallActivity",
            "com.google.android.dialer:id/contactgrid_contact_name"
        )

        readCallerName(
            event,
            "com.android.incallui.LegacyInCallActivity",
            "com.google.android.dialer:id/contactgrid_contact_name"
        )
    }


    private fun handleSamsungEvent(event: AccessibilityEvent?) {
        if (event != null) {
            val root = event.source
            if (root != null) {
                val nodes = root.findAccessibilityNodeInfosByViewId(
                    "com.samsung.android.incallui:id/name"
                )
                if (nodes != null && !nodes.isEmpty()) {

                    if (nodes[0].text != null) {
                        val textWithCounty = nodes[0].text.toString()
                        var number: String? = null
                        number = textWithCounty.replace("\\p{C}".toRegex(), "")
                        if (number != null) {
                            sendCallerName(number)
                            return
                        }
                    }
                }
            }

            // Fall back to the text carried by the event
            readCallerFromEventText(event)
        }
    }

    private fun readCallerName(
        event: AccessibilityEvent?,
        inCallUiActivityClassName: String?,
        nameViewId: String
    ) {
        val className = event?.className
        if (event != null) {
            val eq = inCallUiActivityClassName == null || className != null &&
                    className.equals(inCallUiActivityClassName)

            if (eq) {
                val root = event.source
                if (root != null) {
                    val nodes = root
                        .findAccessibilityNodeInfosByViewId(
                            nameViewId
                        )
                    if (nodes != null && !nodes.isEmpty()) {
                        if (nodes[0].text != null) {
                            val textWithCounty = nodes[0].text.toString()
                            var callerDisplayName: String? = null
                            callerDisplayName = textWithCounty.replace("\\p{C}".toRegex(), "")
                            if (callerDisplayName != null) {
                                if (ContactUtils.isPhoneNumber(callerDisplayName.replace("\\s".toRegex(), ""))) {
                                    callerDisplayName = callerDisplayName.replace("\\s".toRegex(), "")
                                }
                                if (ContactUtils.isPhoneNumber(callerDisplayName)) {
                                    callerDisplayName = ContactUtils.extractNumber(callerDisplayName)
                                }
                                if (callerDisplayName != null) {
                                    sendCallerName(callerDisplayName)
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun sendCallerName(callerDisplayName: String) {
        val i = Intent(this, UtilsIntentService::class.java)
        i.putExtra("action", 11)
        i.putExtra("name", callerDisplayName)
        AppSettings.startServiceCompat(this, i)
    }

    fun broadcastModelState(modelState: TranscriptState) {
        val intent = Intent().apply {
            action = "solsalia.callrecorder.custom.intent.TRANSCRIPT"
            putExtra("model_state", modelState.ordinal)
            putExtra(
                "text", when (modelState) {
                    TranscriptState.INITIAL -> "Transcript module is not ready"
                    TranscriptState.DOWNLOADING -> "Downloading model"
                    TranscriptState.NOT_DOWNLOADED -> "Transcript module is not downloaded"
                    TranscriptState.DOWNLOADED -> "Transcript module installation not finished"
                    TranscriptState.READY -> "Waiting for transcript"
                    else -> ""
                }
            )
        }
        intent.setPackage(RecordSettings.getCachedPackageName(this))
        sendBroadcast(intent)
    }

    fun broadcastTranscript(text: String) {
        val intent = Intent().apply {
            action = "solsalia.callrecorder.custom.intent.TRANSCRIPT"
            putExtra("model_state", TranscriptState.READY.ordinal)
            putExtra("text", text)
        }
        intent.setPackage(RecordSettings.getCachedPackageName(this))
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        Log.d("AccessService", "unregister receiver")
        recorder?.listener = null
        if (receiverRegistered) {
            unregisterReceiver(controlReceiver)
            receiverRegistered = false
        }
        super.onDestroy()
    }

    private fun startRecorder() {
        if (isTranscriptSupported() && recorder == null) {
            recorder = SpeechRecognizer(this).apply {
                initialize(DEBUG)
                listener = this@AccessService
            }
        }
    }

    companion object {
        private val DEBUG = false
        private val MIN_SDK_LEVEL = 24

        fun getMinSdk(): Int {
            return MIN_SDK_LEVEL
        }

        private fun isSupported(context: Context): Boolean {
            return  (RecordSettings.getSettings() as BuildFlavor).getFlavorCode() == 0 &&
                    Build.VERSION.SDK_INT > getMinSdk()
        }

        @JvmStatic
        fun sendModelDownload(ctx: Context) {
            broadcastAction(ctx, "com.appstart.sr.model.download")
        }

        @JvmStatic
        fun sendModelStateQuery(ctx: Context) {
            broadcastAction(ctx, "com.appstart.sr.model.state")
        }

        @JvmStatic
        fun sendStart(ctx: Context) {
            broadcastAction(ctx, "com.appstart.sr.start")
        }

        @JvmStatic
        fun sendStop(ctx: Context) {
            broadcastAction(ctx, "com.appstart.sr.stop")
        }

        private fun broadcastAction(context: Context, action: String) {
            if (isSupported(context)) {
                val intent = Intent(action)
                intent.setPackage(RecordSettings.getCachedPackageName(context))
                context.sendBroadcast(intent)
            } else {
                Log.e("AccessService", "Speach recognition is not supported")
            }
        }
    }
}
