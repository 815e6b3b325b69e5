/*
 * Provides offline speech-to-text for "en-US". It finds or downloads a zipped language model,
 * unpacks it, and then runs a speech service whose transcripts go to a SpeechListener. initialize
 * must run first: it creates the unzipper, download controller, speech service and settings
 * builder, which the other methods reach only through null-safe calls, so those steps are skipped
 * until then. Model progress travels through modelState and listener.onStateChanged, while the
 * private state field gates startRecognition. A finished download goes through onDownloadComplete
 * to the unzipper, whose finish callback makes both states READY, and recognition restarts after
 * each result until "stop" is heard.
 */
package speech

import android.app.DownloadManager
import android.content.Context
import android.util.Log
import com.renritor.speechlibrary.utils.ModelUtils
import com.solsalia.callrecordercore.AppSettings
import speechapi.SpeechService
import java.io.File
import download.DownloadController
import download.DownloadRecord
import download.DownloadRequest

/**
 * Handles speech recognition using Mozilla's SpeechLibrary.
 *
 * Manages model download, unzipping, and real-time transcription callbacks.
 */
class SpeechRecognizer(private val context: Context) {

    // Log tag for SpeechRecognizer.
    companion object {
        /** Log tag for this class. */
        val tag = "SpeechRecognition"
        private const val LANGUAGE = "en-US"
        private const val MODEL_URL =
            "https://models.example/archives/speech-model.zip"
    }

    // The model archive's address: the "speech_model_url" setting (pointed at this machine for runs and
    // tests), else MODEL_URL; ModelUtils learns it so that a finished download is known as the model.
    private val modelUrl: String = AppSettings.getStringSetting(context, "speech_model_url", MODEL_URL)
        .also { ModelUtils.setModelUri(LANGUAGE, it) }

    // Listener for callbacks
    var listener: SpeechListener? = null

    private var downloadManager: DownloadController? = null
    private var downloadListened = false // one completion listener for every download started
    private var unzipper: com.renritor.speechlibrary.utils.zip.Unzipper? = null

    private var speechService: SpeechService? = null // Mozilla speech service
    private var config: speechapi.SpeechSettings.Builder? = null // Mozilla speech config
    private var startTime: Long = 0 // The time recording started

    /**
     * Gates startRecognition, which only proceeds in READY; the recognition callbacks and
     * stopSpeech move it back to READY after a session ends.
     */
    private var state: RecognitionState = RecognitionState.UNINITIALIZED
    /**
     * Last model state pushed to the listener; startRecognition re-reports it when it cannot
     * start, while getModelState ignores it and checks disk and downloads instead.
     */
    private var modelState: TranscriptState = TranscriptState.INITIAL

    /**
     * Callback for unzip events.
     */
    private val unzipCallback = object : unzip.UnzipListener {
        override fun onUnzipStart(zipFile: String) {
            Log.d(tag, "Unzip Started")
        }
        // Both fields are set before the listener is notified, so a listener that calls
        // startRecognition from onStateChanged finds state READY.
        override fun onUnzipFinish(zipFile: String, outputPath: String) {
            Log.d(tag, "Unzip finished")
            modelState = TranscriptState.READY
            state = RecognitionState.READY
            listener?.onStateChanged(modelState)
        }
        // Error and cancel only log, so modelState keeps its previous value, such as DOWNLOADED,
        // and nothing retries the unzip.
        override fun onUnzipError(zipFile: String, message: String?) {
            Log.d(tag, "Unzip error: " + message)
        }
        override fun onUnzipCancelled(zipFile: String) {
            Log.d(tag, "Unzip canceled")
        }
        override fun onUnzipProgress(zipFile: String, progress: Double) {
        }
    }

    /**
     * Checks if a download of the model exists that has not failed.
     */
    private fun isModelDownloadPending(modelUrl: String, download: DownloadRecord): Boolean {
        // Matches any record for the configured address whose status is not failed, so running,
        // paused and already successful downloads all count as pending.
        return download.status != DownloadManager.STATUS_FAILED && download.uri.equals(modelUrl)
    }

    /**
     * Downloads the speech model
     */
    private fun downloadModel(language: String) {
        // Tries three cases in order: reuse a successful download of modelUrl, do nothing if a
        // non-failed one is already under way, or otherwise start a new download to the path
        // ModelUtils gives for this language and index 0.
        downloadManager?.let { dm ->
            val download = dm.queryAllDownloads().stream()
                    .filter { download -> isModelDownloadComplete(modelUrl, download) }
                    .findFirst()
                    .orElse(DownloadRecord())
            // The fallback from orElse means no completed download was found. It is treated as
            // found only when its uri is non-null.
            if (download.uri != null) {
                // A reused download goes through the same handler that the completion listener
                // calls, so unzipping starts at once.
                onDownloadComplete(download)
            } else if (!dm.queryAllDownloads().stream().anyMatch {
                        download -> isModelDownloadInProgress(modelUrl, download) }) {
                val request = DownloadRequest.create(
                        modelUrl,
                        "application/zip",
                        0,
                        null,
                        ModelUtils.modelDownloadOutputPath(context, language, 0))
                // The flag keeps repeated calls from adding more listeners to the same controller,
                // each of which would run onDownloadComplete for the same download.
                if (!downloadListened) dm.addListener(object : DownloadController.DownloadListener {
                    override fun onComplete(download: DownloadRecord) {
                        onDownloadComplete(download)
                    }
                })
                downloadListened = true
                // The call only queues the download; unzipping starts later, when the listener
                // receives the completed record.
                dm.startDownload(request, 0)
                Log.e(tag, "Model not available, downloading...")
            } else {
                Log.e(tag, "Model download already in progress")
            }
        }
    }

    /**
     * Checks if the download is complete.
     */
    private fun isModelDownloadComplete(modelUrl: String, download: DownloadRecord): Boolean {
        // Same address match as the pending check, but only a successful status counts.
        return download.status == DownloadManager.STATUS_SUCCESSFUL && download.uri.equals(modelUrl)
    }

    /**
     * Checks if a download of the model exists that has not failed.
     */
    private fun isModelDownloadInProgress(modelUrl: String, download: DownloadRecord): Boolean {
        return download.status != DownloadManager.STATUS_FAILED && download.uri.equals(modelUrl)
    }

    /**
     * Sets up the speech recognition service.
     */
    private fun startSpeech(listener: speechapi.SpeechListener) {
        // A fresh settings object is built from the builder on each start, so the modelPath that
        // startRecognition sets is included; without config or a service, nothing starts.
        config?.let { cfg ->
            speechService?.start(cfg.build(), listener)
        }
    }

    /**
     * Current model state.
     */
    fun getModelState(): TranscriptState {
        // Checks in order: an unpacked ready model gives READY; otherwise an existing zip gives
        // DOWNLOADING, even if its download already finished; otherwise any non-failed download
        // record gives DOWNLOADING; else NOT_DOWNLOADED.
        val outputFile = ModelUtils.modelPath(context, LANGUAGE)
        if (ModelUtils.isReady(outputFile)) {
            return TranscriptState.READY
        }
        val zipFile = ModelUtils.modelDownloadOutputPath(context, LANGUAGE, 0)
        if (File(zipFile).exists()) {
            Log.d(tag, "-> Zip file exists")
            return TranscriptState.DOWNLOADING
        }
        val downloading = downloadManager?.let { dm ->
            dm.queryAllDownloads().stream()
                .anyMatch { download -> isModelDownloadPending(modelUrl, download) }
        } ?: false
        if (downloading) {
            return TranscriptState.DOWNLOADING
        }
        return TranscriptState.NOT_DOWNLOADED
    }

    /**
     * Initialize the service and start downloading the speech model if it is not installed.
     */
    fun initialize(allowDownload: Boolean) {
        Log.d(tag, "initialize")

        // The unzipper and controller survive repeated initialize calls, so their listeners are
        // registered only once.
        if (unzipper == null) {
            unzipper = com.renritor.speechlibrary.utils.zip.Unzipper(context).also { it.addListener(unzipCallback) }
        }
        if (downloadManager == null) {
            downloadManager = DownloadController(context)
        }

        // The speech service, unlike the other helpers, is replaced on every call.
        speechService = SpeechService(context)
        if (config == null) {
            config = speechapi.SpeechSettings.Builder()
                .language(LANGUAGE)
                .storeSamples(false)
                .storeTranscriptions(false)
                .productTag("product-tag")
                .useLocalEngine(true)
        }

        val outputFile = ModelUtils.modelPath(context, LANGUAGE)

        // Three cases: a ready model needs nothing, an existing zip is unpacked, and with neither
        // a download starts only when allowDownload is true. With allowDownload false and no zip,
        // nothing is fetched.
        if (!ModelUtils.isReady(outputFile)) {
            Log.d(tag, "-> Model not ready")
            val zipFile = ModelUtils.modelDownloadOutputPath(context, LANGUAGE, 0)

            if (File(zipFile).exists()) {
                Log.d(tag, "-> Zip file exists")
                val outputFile = ModelUtils.modelPath(context, LANGUAGE)
                if (outputFile != null) {
                    Log.d(tag, "-> Model unzip")
                    unzipper?.let {
                        if (!it.isRunning) {
                            it.unzipAsync(zipFile, outputFile)
                        } else {
                            Log.d(tag, "Unzip already running")
                        }
                    }
                } else {
                    Log.e(tag, "Output model path error")
                }
            } else {
                if (allowDownload) {
                    modelState = TranscriptState.NOT_DOWNLOADED
                    listener?.onStateChanged(modelState)
                    Log.d(tag, "-> Model download")
                    downloadModel(LANGUAGE)
                }
            }
        } else {
            Log.d(tag, "-> Model ready")
        }

        // Set in every branch, even while a download or unzip is still running; startRecognition
        // checks the model itself before starting.
        state = RecognitionState.READY
    }

    /**
     * Called when download completes.
     */
    fun onDownloadComplete(download: DownloadRecord) {
        Log.d(tag, "-> Model download complete")

        // The language is looked up before the status check so the error logs below can name it.
        val language = ModelUtils.languageForUri(download.uri)
        // Both a successful status and a true result from ModelUtils.isModelUri on the same value are
        // required before unzipping.
        if (download.status == DownloadManager.STATUS_SUCCESSFUL &&
            ModelUtils.isModelUri(download.uri)) {
            try {
                val zipFile = File(download.localFilePath)
                if (zipFile.exists()) {
                    Log.d(tag, "-> Model download exists")
                    modelState = TranscriptState.DOWNLOADED
                    listener?.onStateChanged(modelState)
                    // If languageForUri gave null, the !! throws NullPointerException, which the
                    // catch below reduces to a log line.
                    val outputFile = ModelUtils.modelPath(context, language!!)
                    if (outputFile != null) {
                        Log.d(tag, "-> Start unzip")
                        unzipper?.let {
                            if (!it.isRunning) {
                                it.unzipAsync(download.localFilePath, outputFile)
                            } else {
                                Log.d(tag, "Unzip already running")
                            }
                        }
                    } else {
                        Log.e(tag, "Output model path error")
                    }
                } else {
                    // The status reports success but the file is gone. The record is removed
                    // through removeDownload.
                    Log.d(tag, "-> Model file not found: remove download")
                    // Only a failed file check removes the record; the code here does not start
                    // another download afterwards.
                    downloadManager?.let { dm ->
                        dm.removeDownload(download.id, true)
                    }
                }
            } catch (e: NullPointerException) {
                Log.e(tag, "Model not available: " + language)
            }
        } else {
            Log.e(tag, "Model download error: " + language)
        }
    }

    /**
     * Starts recording and speech recognition.
     */
    fun startRecognition() {
        Log.v(tag, "startRecognition called")

        // Nothing happens before initialize has built config. Afterwards, the call proceeds only
        // in READY; for example, a call while LISTENING just re-reports modelState.
        config?.let { cfg ->
            val outputFile = ModelUtils.modelPath(context, LANGUAGE)
            if (outputFile != null && state == RecognitionState.READY) {
                if (ModelUtils.isReady(outputFile)) {
                    cfg.modelPath(outputFile)
                    // onMicActivity measures elapsed time from this moment.
                    startTime = System.currentTimeMillis()
                    Log.d(tag, "-> startSpeech")
                    startSpeech(recognitionCallback)
                    state = RecognitionState.STARTED
                } else {
                    Log.d(tag, "-> Model download")
                    // When the model is not ready, an existing zip is unpacked and reported as
                    // DOWNLOADING; with no zip the state is NOT_DOWNLOADED and no download is
                    // started here.
                    val zipFile = ModelUtils.modelDownloadOutputPath(context, LANGUAGE, 0)
                    if (File(zipFile).exists()) {
                        modelState = TranscriptState.DOWNLOADING
                        val outputFile = ModelUtils.modelPath(context, LANGUAGE)
                        if (outputFile != null) {
                            Log.d(tag, "-> Model unzip")
                            unzipper?.let {
                                if (!it.isRunning) {
                                    it.unzipAsync(zipFile, outputFile)
                                } else {
                                    Log.d(tag, "Unzip already running")
                                }
                            }
                        } else {
                            Log.e(tag, "Output model path error")
                        }
                    } else {
                        modelState = TranscriptState.NOT_DOWNLOADED
                        Log.d(tag, "-> Model not downloaded")
                    }
                    // Reported once for whichever branch ran; state stays READY, so a later call
                    // can check again.
                    listener?.onStateChanged(modelState)
                }
            } else {
                // Reached when no model path exists or state is not READY; only the current
                // modelState is re-sent.
                listener?.onStateChanged(modelState)
            }
        }
    }

    /**
     * Stops speech recognition.
     */
    fun stopSpeech() {
        Log.d(tag, "<- stopSpeech")
        try {
            // Any NullPointerException from stopping is logged, and state still returns to READY
            // so recognition can be started again.
            speechService?.stop()
        } catch (e: NullPointerException) {
            Log.e(tag, "Failed to stop", e)
        }
        state = RecognitionState.READY
    }

    /**
     * Callback for speech recognition.
     */
    private val recognitionCallback: speechapi.SpeechListener = object : speechapi.SpeechListener {
        override fun onMicActivity(volume: Double) {
            // The elapsed time since startRecognition is computed here, but the value is not
            // passed on.
            val endTime = System.currentTimeMillis()
            val currentTime = (endTime - startTime).toInt()
        }

        // The error, no-voice and decoding callbacks all return to READY, so startRecognition can run
        // again.
        override fun onError(code: Int, message: String?) {
            Log.d(tag, "onError: " + message)
            state = RecognitionState.READY
        }

        // A non-null transcript always goes to the listener first, including the word that stops
        // the loop.
        override fun onSttResult(result: stt.SpeechResult?) {
            if (result != null) {
                Log.i(tag, "transcoded: " + result.transcription)
                listener?.onResult(result.transcription)
            }
            // The match ignores case, so "Stop" or "STOP" ends the loop. A null result fails the
            // match and restarts listening.
            if (result?.transcription.equals("stop", true)) {
                speechService?.stop()
                state = RecognitionState.READY
            } else {
                // Restarting with this same callback keeps the recognition loop going without
                // another startRecognition call, and state is left as it is.
                startSpeech(this)
            }
        }

        override fun onNoVoice() {
            Log.d(tag, "onNoVoice")
            state = RecognitionState.READY
        }

        override fun onDecoding() {
            state = RecognitionState.READY
        }

        // While LISTENING, startRecognition will not start a second session until another callback
        // or stopSpeech restores READY.
        override fun onStartListen() {
            state = RecognitionState.LISTENING
        }
    }
}
