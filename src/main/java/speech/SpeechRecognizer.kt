package speech

import android.app.DownloadManager
import android.content.Context
import android.util.Log
import i5.e_2
import java.io.File
import download.i_2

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

    // Listener for callbacks
    var listener: SpeechListener? = null

    private var downloadManager: i_2? = null
    private var unzipper: com.renritor.speechlibrary.utils.zip.a_2? = null

    private var speechService: e_2? = null // Mozilla speech service
    private var config: i5.f_2.a_2? = null // Mozilla speech config
    private var startTime: Long = 0 // The time recording started

    private var state: RecognitionState = RecognitionState.UNINITIALIZED
    private var modelState: TranscriptState = TranscriptState.INITIAL

    /**
     * Callback for unzip events.
     */
    private val unzipCallback = object : n5.a_2 {
        override fun d(zipFile: String) {
            Log.d(tag, "Unzip Started")
        }
        override fun e(zipFile: String, outputPath: String) {
            Log.d(tag, "Unzip finished")
            // This is the only place modelState becomes READY. A finished unzip also enables
            // recognition by setting state to READY.
            modelState = TranscriptState.READY
            state = RecognitionState.READY
            listener?.onStateChanged(modelState)
        }
        override fun a(zipFile: String, message: String?) {
            Log.d(tag, "Unzip error: " + message)
        }
        override fun c(zipFile: String) {
            Log.d(tag, "Unzip canceled")
        }
        override fun b(zipFile: String, progress: Double) {
        }
    }

    /**
     * Checks if a download of the model exists that has not failed.
     */
    private fun isModelDownloadPending(modelUrl: String, download: m5.a_2): Boolean {
        return download.d() != DownloadManager.STATUS_FAILED && download.e().equals(modelUrl)
    }

    /**
     * Downloads the speech model
     */
    private fun downloadModel(language: String) {
        downloadManager?.let { dm ->
            val modelUrl = MODEL_URL
            val download = dm.l().stream()
                    .filter { download -> isModelDownloadComplete(modelUrl, download) }
                    .findFirst()
                    .orElse(m5.a_2())
            // The fallback from orElse means no completed download was found. It is treated as
            // found only when its e() is non-null.
            if (download.e() != null) {
                onDownloadComplete(download)
            } else if (!dm.l().stream().anyMatch {
                        download -> isModelDownloadInProgress(modelUrl, download) }) {
                val request = m5.b_2.a(
                        modelUrl,
                        "application/zip",
                        0,
                        null,
                        l5.a_2.j(context, language, 0))
                dm.j(object : i_2.b_2 {
                    override fun c(download: m5.a_2) {
                        onDownloadComplete(download)
                    }
                })
                dm.x(request, 0)
                Log.e(tag, "Model not available, downloading...")
            } else {
                Log.e(tag, "Model download already in progress")
            }
        }
    }

    /**
     * Checks if the download is complete.
     */
    private fun isModelDownloadComplete(modelUrl: String, download: m5.a_2): Boolean {
        return download.d() == DownloadManager.STATUS_SUCCESSFUL && download.e().equals(modelUrl)
    }

    /**
     * Checks if a download of the model exists that has not failed.
     */
    private fun isModelDownloadInProgress(modelUrl: String, download: m5.a_2): Boolean {
        return download.d() != DownloadManager.STATUS_FAILED && download.e().equals(modelUrl)
    }

    /**
     * Sets up the speech recognition service.
     */
    private fun startSpeech(listener: i5.a_2) {
        config?.let { cfg ->
            speechService?.f(cfg.g(), listener)
        }
    }

    /**
     * Current model state.
     */
    fun getModelState(): TranscriptState {
        val outputFile = l5.a_2.m(context, LANGUAGE)
        val modelUrl = MODEL_URL
        // The check order matters. An extracted model wins, then a zip on disk still counts as
        // DOWNLOADING until it is unzipped.
        if (l5.a_2.g(outputFile)) {
            return TranscriptState.READY
        }
        val zipFile = l5.a_2.j(context, LANGUAGE, 0)
        if (File(zipFile).exists()) {
            Log.d(tag, "-> Zip file exists")
            return TranscriptState.DOWNLOADING
        }
        // Before initialize, downloadManager is null, so this falls back to false and gives
        // NOT_DOWNLOADED.
        val downloading = downloadManager?.let { dm ->
            dm.l().stream()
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

        // The unzipper and downloadManager are created once and reused, so the unzip callback is
        // attached only once.
        if (unzipper == null) {
            unzipper = com.renritor.speechlibrary.utils.zip.a_2(context).also { it.b(unzipCallback) }
        }
        if (downloadManager == null) {
            downloadManager = i_2(context)
        }

        // The speech service is replaced on every initialize call, but config is built only on the
        // first one.
        speechService = e_2(context)
        if (config == null) {
            config = i5.f_2.a_2()
                .h(LANGUAGE)
                .k(false)
                .l(false)
                .j("product-tag")
                .m(true)
        }

        val outputFile = l5.a_2.m(context, LANGUAGE)

        if (!l5.a_2.g(outputFile)) {
            Log.d(tag, "-> Model not ready")
            val zipFile = l5.a_2.j(context, LANGUAGE, 0)

            // An existing zip is unzipped instead of downloaded again.
            if (File(zipFile).exists()) {
                Log.d(tag, "-> Zip file exists")
                val outputFile = l5.a_2.m(context, LANGUAGE)
                if (outputFile != null) {
                    Log.d(tag, "-> Model unzip")
                    unzipper?.let {
                        if (!it.c()) {
                            it.j(zipFile, outputFile)
                        } else {
                            Log.d(tag, "Unzip already running")
                        }
                    }
                } else {
                    Log.e(tag, "Output model path error")
                }
            } else {
                // When allowDownload is false, nothing is fetched and modelState is left as it
                // was.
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

        // The state becomes READY even without a model. startRecognition checks the model files
        // separately.
        state = RecognitionState.READY
    }

    /**
     * Called when download completes.
     */
    fun onDownloadComplete(download: m5.a_2) {
        Log.d(tag, "-> Model download complete")

        val language = l5.a_2.h(download.e())
        // Both a successful status and a true result from l5.a_2.e on the same value are required
        // before unzipping.
        if (download.d() == DownloadManager.STATUS_SUCCESSFUL &&
            l5.a_2.e(download.e())) {
            try {
                val zipFile = File(download.c())
                if (zipFile.exists()) {
                    Log.d(tag, "-> Model download exists")
                    modelState = TranscriptState.DOWNLOADED
                    listener?.onStateChanged(modelState)
                    // A null language throws here and is caught below, so it is only logged.
                    val outputFile = l5.a_2.m(context, language!!)
                    if (outputFile != null) {
                        Log.d(tag, "-> Start unzip")
                        unzipper?.let {
                            if (!it.c()) {
                                it.j(download.c(), outputFile)
                            } else {
                                Log.d(tag, "Unzip already running")
                            }
                        }
                    } else {
                        Log.e(tag, "Output model path error")
                    }
                } else {
                    // The status reports success but the file is gone. The record is removed
                    // through dm.v.
                    Log.d(tag, "-> Model file not found: remove download")
                    downloadManager?.let { dm ->
                        dm.v(download.b(), true)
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

        // Before initialize, config is null, so this call does nothing and no listener callback
        // fires.
        config?.let { cfg ->
            val outputFile = l5.a_2.m(context, LANGUAGE)
            // Only a READY recognizer starts. In STARTED or LISTENING, this just reports
            // modelState.
            if (outputFile != null && state == RecognitionState.READY) {
                if (l5.a_2.g(outputFile)) {
                    cfg.i(outputFile)
                    startTime = System.currentTimeMillis()
                    Log.d(tag, "-> startSpeech")
                    startSpeech(recognitionCallback)
                    state = RecognitionState.STARTED
                } else {
                    Log.d(tag, "-> Model download")
                    val zipFile = l5.a_2.j(context, LANGUAGE, 0)
                    if (File(zipFile).exists()) {
                        // A zip on disk is reported as DOWNLOADING while it is unzipped. The
                        // listener gets modelState in both branches.
                        modelState = TranscriptState.DOWNLOADING
                        val outputFile = l5.a_2.m(context, LANGUAGE)
                        if (outputFile != null) {
                            Log.d(tag, "-> Model unzip")
                            unzipper?.let {
                                if (!it.c()) {
                                    it.j(zipFile, outputFile)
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
                    listener?.onStateChanged(modelState)
                }
            } else {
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
            speechService?.h()
        } catch (e: NullPointerException) {
            Log.e(tag, "Failed to stop", e)
        }
        // The state is reset to READY even when stopping throws.
        state = RecognitionState.READY
    }

    /**
     * Callback for speech recognition.
     */
    private val recognitionCallback: i5.a_2 = object : i5.a_2 {
        override fun a(volume: Double) {
            val endTime = System.currentTimeMillis()
            val currentTime = (endTime - startTime).toInt()
        }

        // The error, no-voice and b() callbacks all return to READY, so startRecognition can run
        // again.
        override fun d(code: Int, message: String?) {
            Log.d(tag, "onError: " + message)
            state = RecognitionState.READY
        }

        override fun e(result: k5.k_2?) {
            if (result != null) {
                Log.i(tag, "transcoded: " + result.a)
                listener?.onResult(result.a)
            }
            if (result?.a.equals("stop", true)) {
                speechService?.h()
                state = RecognitionState.READY
            } else {
                // The same callback object is passed back in, so every later result comes through
                // this handler again.
                startSpeech(this)
            }
        }

        override fun f() {
            Log.d(tag, "onNoVoice")
            state = RecognitionState.READY
        }

        override fun b() {
            state = RecognitionState.READY
        }

        override fun c() {
            state = RecognitionState.LISTENING
        }
    }
}
