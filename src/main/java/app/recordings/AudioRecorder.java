/*
 * Records a phone call to a file whose path is built from the contact name, call direction, time
 * and configured file type, and registers that file with the CallDatabase. startRecording reads
 * source, method and format from settings, prepares the folders, starts a worker thread and
 * inserts the database row. The worker can only take the shared lock after startRecording returns.
 * It may then probe the voice-call source, fall back to another source or format, and rename the
 * file through updateFilePath before starting either the low-level Recorder or the SensorListener.
 * stopRecording takes the same lock, stops the recorder that the current setting selects and keeps
 * a flag for getStopResult.
 */
package app.recordings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.naudio.Conf;

import audio.presets.PresetManager;
import audio.recorder.RawAudioRecorder;
import audio.recorder.Recorder;
import audio.recorder.RecorderSettings;
import audio.recorder.SoundRecorderFactory;
import device.DeviceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioRecorder {
    private Context context;
    /**
     * Path of the current recording, relative until AppSettings.resolveStoragePath is applied. The
     * worker thread can replace it after startRecording has returned; updateFilePath passes each
     * replacement on to the uploader.
     */
    public String filePath;

    /**
     * Recorder from the factory, used when low-level recording is enabled; stopRecording sets it
     * back to null.
     */
    private Recorder recorder;
    private SoundRecorderFactory session;

    /**
     * SensorListener used when low-level recording is disabled. The voice-call probe may also put
     * a fallback instance here, which is released once a low-level recorder is created.
     */
    private SensorListener legacyRecorder = null;
    private SharedPreferences prefs = null;

    /**
     * Numeric file type: 0 3gp, 1 amr, 2 wav, 3 aac, 4 m4a, following the extension switches
     * below.
     */
    private int audioFormat = AppSettings.getDefaultFileType();
    /**
     * The anonymous RecorderSettings reads audioMethod and audioSource on every call. The values
     * the fallback logic leaves here are therefore the ones the recorder sees.
     */
    private int audioMethod = 0;
    private int audioSource = 0;

    private Resources resources = null;

    /**
     * Held by startRecording, by the whole worker thread body and by stopRecording. The worker
     * therefore waits until the row is inserted, and a stop waits until the start attempt has
     * finished.
     */
    private Object lock;
    private String baseName;
    /**
     * Cleared at every start; stopRecording sets it from the recorder's silence flag or the
     * listener's stop flag.
     */
    private boolean stopResult = false;
    private boolean monitoring = false;

    /**
     * Unchecked probe that returns only isAvailable for VOICE_CALL. The worker uses it as the
     * second (AMR) probe after the checked probe has thrown.
     */
    private boolean checkVoiceCallSupported() throws AppException {
        boolean result = SensorListener.createSensor(context, MediaRecorder.AudioSource.VOICE_CALL).isAvailable();
        if (result)
            AppLog.logInfo(getClass().getSimpleName(), "Voice Call audio source is supported");
        else
            AppLog.logInfo(getClass().getSimpleName(), "Voice Call audio source is NOT supported");
        return result;
    }

    /**
     * Checked probe: isAvailable is called but its return value is ignored, and the answer comes
     * from isSupported. Failures surface as AppException or IllegalStateException, and the worker
     * counts either as a failed WAV probe.
     */
    private boolean verifyVoiceCallSupport() throws IllegalStateException, AppException {
        SensorListener sensor = SensorListener.createSensorChecked(context, MediaRecorder.AudioSource.VOICE_CALL);
        sensor.isAvailable();

        boolean isSupported = sensor.isSupported();
        if (isSupported)
            AppLog.logInfo(getClass().getSimpleName(), "Voice Call audio source is supported");
        else
            AppLog.logInfo(getClass().getSimpleName(), "Voice Call audio source is NOT supported");
        return isSupported;
    }

    /**
     * Conf is offered only below API 30. On API 30 and later the null result makes the worker skip
     * phase1 and phase2.
     */
    private Conf getConf() {
        if (Build.VERSION.SDK_INT < 30) {
            return Conf.getInstance();
        } else {
            return null;
        }
    }

    /**
     * Used to insert one row per recording and to rename that row's path when the worker thread
     * changes the file.
     */
    private CallDatabase uploader;

    /**
     * Ctor
     *
     * @param context      Context
     * @param uploader A reference to the uploader
     */
    public AudioRecorder(Context context, CallDatabase uploader, String name, int incoming) {
        this.context = context;
        // Each instance has its own lock, so only calls on the same AudioRecorder are serialized.
        lock = new Object();
        resources = context.getResources();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The path gets the construction time as its timestamp. baseName is kept so that later
        // rebuilds reuse the same name.
        filePath = buildFilePath(context, name, incoming);
        baseName = name;

        try {
            this.uploader = uploader;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls go to <dir>/<yyyy-MM-dd>/call_<HH-mm-ss>_<IN|OUT>_<name>.<ext>. Voice recordings go to
     * <dir>/voice/voice_<day>_<time>_<IN|OUT>_<name>.<ext>, and edited files get an extra edited
     * folder. Example: name "A*B", incoming 0, file_type "2", empty extension, not edited, not
     * voice gives <dir>/<day>/call_<time>_IN_AxB.wav.
     */
    public static String formatFilePath(Context context, String displayName, int incoming, String extension, Date date, boolean edited, boolean voiceCall) {
        String sanitizedName = displayName.replace('*', 'x');
        if (date == null) {
            date = new Date();
        }

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH-mm-ss", Locale.ENGLISH);
        String day = dateFormat.format(date);
        String time = timeFormat.format(date);

        // Only 0 maps to IN; every other value, negative ones included, maps to OUT.
        String direction = incoming == 0 ? "IN" : "OUT";

        String ext = extension;
        int preferredType;
        try {
            // A file_type setting that cannot be parsed falls back to 1, the amr type.
            preferredType = Integer.parseInt(AppSettings.getStringSetting(context, "file_type", AppSettings.getDefaultFileTypeString()));
        } catch (Exception e) {
            preferredType = 1;
        }

        // An empty extension means: derive it from the configured file type
        if (extension.isEmpty())
        switch (preferredType) {
            case 0:
                ext = "3GP".toLowerCase();
                break;
            case 1:
                ext = "AMR".toLowerCase();
                break;
            case 2:
                ext = "WAV".toLowerCase();
                break;
            case 3:
                ext = "AAC".toLowerCase();
                break;
            case 4:
                ext = "M4A".toLowerCase();
                break;
            // Type values outside 0..4 also give amr.
            default:
                ext = "AMR".toLowerCase();
                break;
        }

        // Voice recordings share a single voice folder with the day in the file name, while call
        // recordings get one folder per day.
        if (voiceCall) {
            String filesDir = AppSettings.getFilesDirPath(context);
            if (!edited) {
                return String.format("%s/voice/voice_%s_%s_%s_%s.%s", filesDir, day, time, direction, sanitizedName, ext);
            } else {
                return String.format("%s/voice/edited/voice_%s_%s_%s_%s.%s", filesDir, day, time, direction, sanitizedName, ext);
            }
        } else {
            String filesDir = AppSettings.getFilesDirPath(context);
            if (!edited) {
                return String.format("%s/%s/call_%s_%s_%s.%s", filesDir, day, time, direction, sanitizedName, ext);
            } else {
                return String.format("%s/edited/%s/call_%s_%s_%s.%s", filesDir, day, time, direction, sanitizedName, ext);
            }
        }
    }

    /**
     * Rebuilds from baseName with the current time and the current file_type, so both timestamp
     * and extension may change. Reporting old and new path lets the row inserted by startRecording
     * follow the file.
     */
    private void updateFilePath(int incoming) {
        String oldPath = filePath;
        filePath = buildFilePath(context, baseName, incoming);
        this.uploader.updateFilePath(oldPath, filePath);
    }

    /**
     * Picks a replacement when VOICE_CALL cannot be used; isPreset selects the preset or the plain
     * setting keys. If preset audio is enabled for the saved preset (index -1 in plain mode) and
     * the stored method is 1, the preset at getFirstPresetGain supplies source and method, and its
     * loudness and delays are applied. Otherwise the source becomes VOICE_COMMUNICATION (7) on API
     * 11 and later, or MIC (1), and is written back to the source setting.
     */
    private void applyAudioSourceFallback(boolean isPreset) {
        PresetManager controller = AppSettings.getAudioController(context);
        String sourceKey = isPreset ? "audio_source_presets" : "audio_source";
        String methodKey = isPreset ? "audio_method_presets" : "audio_method";
        int method = Integer.parseInt(AppSettings.getStringSetting(context, methodKey, String.valueOf(1)));

        if (controller.isPresetAudioEnabled(isPreset, isPreset ? controller.getSavedPresetIndex() : -1) && method == 1) {
            int fallbackIndex = controller.getFirstPresetGain();
            AppLog.logDebug("AudioRecorder", "Apply new fallback");
            controller.applyPresetAt(fallbackIndex, isPreset, true);
            audioSource = controller.getPreset(fallbackIndex).getAudioSource();
            audioMethod = controller.getPreset(fallbackIndex).getAudioMethod();
            controller.applyLoudnessLevel(fallbackIndex, isPreset);
            controller.applyPresetDelays(fallbackIndex, isPreset);
        } else if (AppSettings.isSdkAtLeast(11)) {
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            AppSettings.putStringPref(context, sourceKey, String.valueOf(7));
            AppLog.logDebug("AudioRecorder", "Change AudioSource to VoiceCommunication");
        } else {
            audioSource = MediaRecorder.AudioSource.MIC;
            AppSettings.putStringPref(context, sourceKey, String.valueOf(1));
            AppLog.logDebug("AudioRecorder", "Change AudioSource to Mic");
        }
    }

    /**
     * Starts recording in a background thread and adds the recording to the recordings manager.
     */
    public int startRecording(int incoming) throws IOException {
        stopResult = false;
        synchronized (lock) {

            // On API 29+, voice-call presets are applied when apply_android_10_configuration is
            // set, or when the automatic switch is on, the saved preset index is 0 and the audio
            // source setting is not 6. Example: switch on, index 0, source 4 applies them; with
            // index 2 they are applied only if the flag is set.
            if (AppSettings.isSdkAtLeast(29)) {

                boolean isAndroid10ConfigEnabled = AppSettings.getBooleanSetting(context, "apply_android_10_configuration", false);

                PresetManager controller = AppSettings.getAudioController(context);
                if (controller != null) {

                    boolean isPresetSelectedForApplyConfig = AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false);

                    boolean applyPresetForCurrentCall = false;
                    if (isPresetSelectedForApplyConfig) {
                        int selectedOptStock = controller.getSavedPresetIndex();
                        boolean isPresetStock = (selectedOptStock == 0);

                        if (isPresetStock && AppSettings.getAudioSource(context) != 6) {
                            applyPresetForCurrentCall = true;
                        }
                    }

                    if (applyPresetForCurrentCall || isAndroid10ConfigEnabled) {
                        isAndroid10ConfigEnabled = true;
                    }
                }

                // Repeats the SDK check and also requires isMarshmallowOrLater before applying.
                if (AppSettings.isSdkAtLeast(29) && isAndroid10ConfigEnabled && AppSettings.isMarshmallowOrLater()) AppSettings.applyVoiceCallPresets(context);

            }



            // The default "-1" makes preset mode false when presets_list is unset. The
            // non-short-circuit & parses it even when the switch is off.
            String presetsList = AppSettings.getStringSetting(context, "presets_list", String.format("%d", Integer.valueOf(-1)));
            // Preset mode for this call needs both the automatic switch and a presets_list value
            // of 1.
            boolean isPresetForCurrentCall = AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false) & Integer.parseInt(presetsList) == 1;

            String storage = Environment.getExternalStorageState();

            audioFormat = Integer.parseInt(AppSettings.getStringSetting(context, "file_type", AppSettings.getDefaultFileTypeString()));
            audioSource = AppSettings.getAudioSource(context);
            audioMethod = AppSettings.getAudioMethodValue(context);

            if (!storage.equals(Environment.MEDIA_MOUNTED)) {
                String message = String.format(resources.getString(R.string.sd_card_is_not_mounted), storage);
                throw new IOException(message);
            }

            // When storage is writable but the folder cannot be made, recording_path is reset to
            // AppSettings.RECORDINGS_PATH and the path rebuilt. The check below then runs on
            // whichever path results and throws if it fails again.
            if (Environment.getExternalStorageDirectory().canWrite()) {
                File filePathAsFile = new File(AppSettings.resolveStoragePath(filePath));
                File parent = filePathAsFile.getParentFile();
                if (!parent.exists() && !parent.mkdirs()) {
                    AppSettings.putStringPref(context, "recording_path", AppSettings.RECORDINGS_PATH);
                    filePath = buildFilePath(context, baseName, incoming);
                }
            }

            File filePathAsFile = new File(AppSettings.resolveStoragePath(filePath));
            File parent = filePathAsFile.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                throw new IOException(resources.getString(R.string.path_to_file_could_not_created));
            }

            boolean resetPathAfterCall = false;
            // In preset mode the voice-call checker may change the settings, so source and method
            // are read again. If they end as VOICE_CALL, the preset source is restored when the
            // thread finishes, because applyAudioSourceFallback may overwrite it.
            if (isPresetForCurrentCall) {

                AppSettings.startVoiceCallChecker(context);
                audioSource = AppSettings.getAudioSource(context);
                audioMethod = AppSettings.getAudioMethodValue(context);

                if (audioSource == MediaRecorder.AudioSource.VOICE_CALL) {
                    resetPathAfterCall = true;
                }
            }

            // Copies the current loudness into the key that getGainDecibels reads, which feeds
            // getAmplification and saveLastParams.
            AppSettings.putIntPref(context, "low-level-recording-gain-decibels", AppSettings.getLoudnessLevel(context));
            // Method, source, format and loudness run together as digits after "1.". For example,
            // method 1, source 4, format 2 and loudness 10 print "1.14210".
            String logMessage = String.format("1.%d%d%d%d", audioMethod, audioSource, audioFormat, AppSettings.getLoudnessLevel(context));
            Log.d("AudioRecorder", logMessage);

            AppLog.logDebug("AudioRecorder", String.format("Start recording with audio method: %d", audioMethod));
            AppLog.logDebug("AudioRecorder", String.format("Start recording with audio source: %d", audioSource));
            AppLog.logDebug("AudioRecorder", String.format("AudioFormat: %d", audioFormat));
            AppLog.logDebug("AudioRecorder", String.format("Start recording with loudness: %d", AppSettings.getLoudnessLevel(context)));

            // The SensorListener is created up front for the high-level path; the worker may
            // replace it.
            if (!AppSettings.isRecordingEnabled(context)) {
                legacyRecorder = SensorListener.createLegacy(context, audioFormat, audioSource);
            }

            // A .nomedia file goes into the recording folder and the folder above it. Any
            // exception is swallowed so the recording still starts.
            try {
                String fullPath = AppSettings.resolveStoragePath(filePath);
                File folderFile = new File(fullPath).getParentFile();
                File rootFolderFile = new File(fullPath).getParentFile().getParentFile();
                createNoMediaFile(folderFile);
                createNoMediaFile(rootFolderFile);
            } catch (Exception e) {
            }

            // Final copy so the anonymous thread can read whether the preset source must be
            // restored.
            final boolean revertPresetSource = resetPathAfterCall;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Blocks until startRecording leaves its synchronized block, which is after
                    // the database row is inserted.
                    synchronized (lock) {

                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                        boolean result = false;
                        boolean error = false;

                        // Read before any increment, so the repeats > 3 test below uses the count
                        // from before this call.
                        int repeats = AppSettings.getVoiceCallTestCounter(context);

                        AppLog.logDebug("AudioRecorder", String.format("Automatic configuration switch:  %b", AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false)));
                        AppLog.logDebug("AudioRecorder", String.format("Audio source voice call test done: %b", AppSettings.isVoiceCallTestDone(context)));

                        // The probe runs only for VOICE_CALL, and only when the test has not been
                        // recorded yet or preset mode is on.
                        if (audioSource == MediaRecorder.AudioSource.VOICE_CALL && (!AppSettings.isVoiceCallTestDone(context) || isPresetForCurrentCall)) {

                            AppLog.logInfo("AudioRecorder", "Checking voice call");

                            error = false;
                            try {
                                result = verifyVoiceCallSupport();
                                AppSettings.putBooleanPref(context, "voice-call-not-Available-for-WAV", !result);
                                AppLog.logDebug("AudioRecorder", "VoiceCall availabile WAV " + String.valueOf(result));
                            } catch (AppException e) {
                                AppLog.logErrorWithThrowable("AudioRecorder", "Failed to check Voice Call audio source WAV", e);
                                error = true;
                            } catch (IllegalStateException e) {
                                AppLog.logErrorWithThrowable("AudioRecorder", "Failed to check Voice Call audio source WAV", e);
                                error = true;
                            }

                            // result changes only when a probe returns, so after an exception it
                            // is still false. This branch therefore runs whenever the WAV probe
                            // threw.
                            if (error && !result) {
                                AppSettings.putBooleanPref(context, "voice-call-not-Available-for-WAV", true);
                                try {
                                    result = checkVoiceCallSupported();
                                    error = false;

                                    AppSettings.putBooleanPref(context, "voice-call-not-Available-for-AMR", !result);

                                    // If VOICE_CALL works while file_type is wav ("2"), the
                                    // setting and the field switch to amr ("1"). The file is
                                    // renamed, and a fallback listener is built with method 1,
                                    // format 1 and VOICE_CALL.
                                    if (result) {
                                        String savedFileType = prefs.getString("file_type", AppSettings.getDefaultFileTypeString());
                                        if (savedFileType.equals(String.valueOf(2))) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("file_type", String.valueOf(1));
                                            editor.commit();
                                            audioFormat = 1;

                                            updateFilePath(incoming);

                                            audioSource = MediaRecorder.AudioSource.VOICE_CALL;
                                            legacyRecorder = SensorListener.createFallback(context, 1, 1, audioSource);
                                        }
                                    }
                                    AppLog.logDebug("AudioRecorder", "VoiceCall availabile AMR " + String.valueOf(result));
                                } catch (AppException e) {
                                    AppLog.logError("AudioRecorder", "Failed to check Voice Call audio source AMR");
                                    error = true;
                                } catch (IllegalStateException e) {
                                    AppLog.logErrorWithThrowable("AudioRecorder", "Failed to check Voice Call audio source AMR", e);
                                    error = true;
                                }
                            } else {
                                error = false;
                            }

                            // Both probes failed: AMR is marked unavailable, the source drops to
                            // MIC with a fallback listener, and the test counter is incremented
                            // unless in preset mode.
                            if (error) {
                                AppSettings.putBooleanPref(context, "voice-call-not-Available-for-AMR", true);
                                audioSource = MediaRecorder.AudioSource.MIC;
                                legacyRecorder = SensorListener.createFallback(context, audioMethod, audioFormat, audioSource);

                                if (!isPresetForCurrentCall) AppSettings.incrementVoiceCallTestCounter(context, repeats);
                            } else {
                                // A probe answered false. The failure is recorded outside preset
                                // mode and a replacement source is applied. 3gp switches to amr
                                // when low-level recording is enabled, then the path is rebuilt
                                // and a fallback listener created.
                                if (!result) {
                                    if (!isPresetForCurrentCall) AppSettings.setVoiceCallTestResult(context, false);

                                    applyAudioSourceFallback(AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false));
                                    boolean isRecordingEnabled = AppSettings.isRecordingEnabled(context);
                                    if (isRecordingEnabled && audioFormat == 0) {
                                        AppSettings.putStringPref(context, "file_type", String.valueOf(1));
                                        audioFormat = 1;
                                    }
                                    updateFilePath(incoming);

                                    legacyRecorder = SensorListener.createFallback(context, audioMethod, audioFormat, audioSource);
                                    AppLog.logInfo("AudioRecorder", "Voice Call not available:");
                                } else {
                                    if (!isPresetForCurrentCall) AppSettings.setVoiceCallTestResult(context, result);
                                }
                            }

                            AppLog.logInfo("AudioRecorder", String.format("VoiceCall Counter = %d", repeats));

                            AppLog.logDebug("AudioRecorder", "Checking voice call done");
                        }

                        // The sample format is fixed: mono, 44100 Hz, 16 bits, bit rate 64.
                        // Source, monitoring and gain are read live from the fields.
                        session = new SoundRecorderFactory(context, new RecorderSettings() {
                            @Override
                            public int getChannelConfig() { return AudioFormat.CHANNEL_IN_MONO; }

                            @Override
                            public int getAudioSource() { return audioSource; }

                            @Override
                            public boolean useLowLevelRecording(String format) {
                                // Ignores the format argument; the choice depends on the method
                                // and format fields.
                                return AppSettings.isRecordingModeSupported(context, audioMethod, audioFormat);
                            }

                            @Override
                            public int getBitRate() { return 64; }

                            @Override
                            public boolean isSilenceDetectionEnabled() { return monitoring; }

                            @Override
                            public int getAacSampleRate() { return 44100; }

                            // Reads the gain key written in startRecording.
                            @Override
                            public int getAmplification() { return getGainDecibels(); }

                            @Override
                            public int getEncoding() { return AudioFormat.ENCODING_PCM_16BIT; }

                            @Override
                            public int getWavSampleRate() { return 44100; }
                        });


                        // audioFormat may have changed during the probe, so the extension is
                        // worked out again; values outside 0..4 keep amr.
                        String ext = "AMR".toLowerCase();
                        switch (audioFormat) {
                            case 0:
                                ext = "3GP".toLowerCase();
                                break;
                            case 1:
                                ext = "AMR".toLowerCase();
                                break;
                            case 2:
                                ext = "WAV".toLowerCase();
                                break;
                            case 3:
                                ext = "AAC".toLowerCase();
                                break;
                            case 4:
                                ext = "M4A".toLowerCase();
                                break;
                        }

                        boolean success = true;
                        Conf conf = null;

                        // With low-level recording enabled, the factory recorder is created for
                        // ext and any earlier SensorListener, a probe fallback included, is
                        // released and dropped. Otherwise the listener is prepared, given filePath
                        // and started, and capture begins later with startCapture.
                        if (AppSettings.isRecordingEnabled(context)) {
                            recorder = session.createRecorder(ext);
                            if (legacyRecorder != null) legacyRecorder.release();
                            legacyRecorder = null;
                        } else {
                            legacyRecorder.prepare();
                            legacyRecorder.setOutputPath(filePath);
                            legacyRecorder.start();
                        }


                        try {
                            int incomingDelay = AppSettings.getDelayCallSetting(context, 0);
                            int outgoingDelay = AppSettings.getDelayCallSetting(context, 1);

                            // presetsList is parsed again here and keeps the -1 default.
                            DeviceInfo.saveLastParams(context, audioMethod, audioSource, audioFormat, Integer.parseInt(presetsList), getGainDecibels(), incomingDelay, outgoingDelay);

                            String logMessage = String.format("2.%d%d%d%d", audioMethod, audioSource, audioFormat, AppSettings.getLoudnessLevel(context));
                            Log.d("AudioRecorder", logMessage);

                            AppLog.logDebug("AudioRecorder", String.format("AudioMethod: %d", audioMethod));
                            AppLog.logDebug("AudioRecorder", String.format("AudioSource: %d", audioSource));
                            AppLog.logDebug("AudioRecorder", String.format("AudioFormat: %d", audioFormat));
                            AppLog.logDebug("AudioRecorder", String.format("Loudness: %d", AppSettings.getLoudnessLevel(context)));

                            if (AppSettings.isRecordingEnabled(context)) {
                                AppLog.logDebug("AudioRecorder", "RECORDING: Low level");
                                AppLog.logDebug("AudioRecorder", String.format("RECORDING: Using New recording library %d", audioSource));
                                boolean advancedRecordingFound = false;

                                // The method is read from settings rather than the field, so a
                                // fallback that changed audioMethod does not affect this choice.
                                int currentAudioMethod = AppSettings.getAudioMethodValue(context);
                                if (currentAudioMethod != 3 && currentAudioMethod != 4) {
                                } else {
                                    boolean is24Bit = false;
                                    // Only methods 3 and 4 reach here; 4 passes 1 to phase1 and 3
                                    // passes 0.
                                    if (currentAudioMethod == 4) {
                                        is24Bit = true;
                                    }

                                    conf = getConf();
                                    if (conf != null) {
                                        // A RawAudioRecorder hands over its AudioRecord; other
                                        // recorders pass null and only their session id.
                                        if (recorder instanceof RawAudioRecorder) {
                                            AppLog.logDebug("AudioRecorder", "RECORDING: recorder instanceof RawAudioRecorder");
                                            RawAudioRecorder rawRecorder = (RawAudioRecorder) recorder;
                                            advancedRecordingFound = conf.phase1(context, rawRecorder.getAudioRecord(), rawRecorder.getAudioSessionId(), is24Bit ? 1 : 0);
                                        } else {
                                            AppLog.logDebug("AudioRecorder", "RECORDING: recorder NOT instanceof RawAudioRecorder");
                                            advancedRecordingFound = conf.phase1(context, null, recorder.getAudioSessionId(), is24Bit ? 1 : 0);
                                        }

                                        // is-adv-rec-works only ever goes to true here, while
                                        // last-adv-recording-worked reflects this call alone.
                                        if (!AppSettings.getBooleanSetting(context, "is-adv-rec-works", false) && advancedRecordingFound) {
                                            AppSettings.putBooleanPref(context, "is-adv-rec-works", true);
                                        }

                                        AppLog.logDebug("AudioRecorder", String.format("Result: %s", String.valueOf(advancedRecordingFound)));
                                        AppSettings.putIntPref(context, "last-adv-recording-worked", advancedRecordingFound ? 1 : 0);
                                    }
                                }
                                recorder.start(filePath);

                                // phase2 runs only after recorder.start, and only if phase1
                                // reported success.
                                if (advancedRecordingFound && conf != null) conf.phase2();
                            } else {
                                AppLog.logDebug("AudioRecorder", "RECORDING: High level");
                                AppLog.logDebug("AudioRecorder", String.format("RECORDING: Using old implementation %d", audioSource));
                                legacyRecorder.startCapture();
                            }

                        } catch (AppException e) {
                            // Every catch sets success to !error. A start failure after a failed
                            // probe counts as unsuccessful; any other start failure is still
                            // treated as a success.
                            AppLog.logErrorWithThrowable("AudioRecorder", "Failed to start recording.", e);
                            success = !error;
                        } catch (IOException e) {
                            AppLog.logErrorWithThrowable("AudioRecorder", "Failed to start recording.", e);
                            success = !error;
                        } catch (IllegalStateException e) {
                            AppLog.logErrorWithThrowable("AudioRecorder", "Failed to start recording.", e);
                            success = !error;
                        } catch (Exception e) {
                            AppLog.logErrorWithThrowable("AudioRecorder", "Failed to start recording", e);
                            success = true;
                            if (error) success = false;
                        }

                        // Traced: without an exception success is true, so the fallback runs only
                        // if error. An exception with error gives success false, so the fallback
                        // runs only if repeats > 3. An exception without error leaves success
                        // true, so no fallback runs.
                        if ((error && success) || (!success && repeats > 3)) {

                            AppLog.logInfo("AudioRecorder", String.format("Settings Audio Source to MIC (counter = %d)", repeats));

                            applyAudioSourceFallback(AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false));
                            if (!isPresetForCurrentCall) AppSettings.setVoiceCallTestResult(context, false);
                        }

                        // Writes VOICE_CALL (4) back into audio_source_presets when preset mode
                        // started with that source.
                        if (isPresetForCurrentCall && revertPresetSource) AppSettings.putStringPref(context, "audio_source_presets", String.valueOf(MediaRecorder.AudioSource.VOICE_CALL));
                    }
                }
            };

            // Java priority is raised here; inside the thread the Android priority is set to
            // urgent audio.
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();

            String displayName = "";
            int insertedId = 0;
            // Both branches store the path as it stands now. The worker is still waiting on the
            // lock, so any later rename reaches this row through updateFilePath.
            if (incoming == 0) {
                displayName = baseName;
                String relativePath = CallRecord.getDisplayNameOrDefault(context, displayName, 0);
                insertedId = uploader.insertNow("", filePath, displayName, 0, relativePath);
            } else {
                // Non-zero calls take their display name from RecordSettings.message instead of
                // baseName.
                displayName = RecordSettings.message;
                String relativePath = CallRecord.getDisplayNameOrDefault(context, displayName, 1);
                insertedId = uploader.insertNow("", filePath, displayName, 1, relativePath);
            }
            return insertedId;
        }
    }

    /**
     * Picks the recorder by the isRecordingEnabled setting at stop time. The low-level recorder is
     * stopped, its isSilent result kept and the field cleared. The listener is stopped, hasStopped
     * kept and released. Waits on the lock until the worker has finished starting.
     */
    public void stopRecording() {
        synchronized (lock) {
            if (AppSettings.isRecordingEnabled(context)) {
                if (recorder != null) {
                    recorder.stop();
                    stopResult = recorder.isSilent();
                    recorder = null;
                }
            } else {
                if (legacyRecorder != null) {
                    legacyRecorder.stopListening();
                    stopResult = legacyRecorder.hasStopped();
                    legacyRecorder.release();
                }
            }
        }
    }

    /**
     * Creates an empty .nomedia file in dir if none exists; errors are printed, not thrown.
     */
    public void createNoMediaFile(File dir) {
        String pathToSave = dir.toString() + "/" + ".nomedia";
        File file = new File(pathToSave);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            FileOutputStream fo = null;
            try {
                fo = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                fo.write("".getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private int getGainDecibels() {
        // Returns 0 dB when the key has never been written.
        return prefs.getInt("low-level-recording-gain-decibels", 0);
    }

    /**
     * Uses the current time, the extension from file_type and the call folder.
     */
    public static String buildFilePath(Context context, String name, int incoming) {
        return formatFilePath(context, name, incoming, "", null, false, false);
    }

    /**
     * Same as buildFilePath but under the voice folder.
     */
    public static String buildVoiceFilePath(Context context, String name, int incoming) {
        return formatFilePath(context, name, incoming, "", null, false, true);
    }

    /**
     * Stays false until stopRecording has run on an existing recorder.
     */
    public boolean getStopResult() {
        return stopResult;
    }

    /**
     * Read live through RecorderSettings.isSilenceDetectionEnabled, so it can be changed after the recorder is
     * created.
     */
    public void setMonitoring(boolean value) {
        monitoring = value;
    }
}
