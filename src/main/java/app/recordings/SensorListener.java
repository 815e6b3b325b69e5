package app.recordings;

import android.content.Context;
import android.media.MediaRecorder;

import com.solsalia.callrecordercore.AppSettings;

import java.io.File;
import java.io.IOException;

/**
 * The legacy recording path: records a call through MediaRecorder in the configured file type
 * (0 3gp, 1 amr, 3 aac, 4 m4a), and probes whether an audio source can be recorded from at all.
 * Use: prepare(), setOutputPath(), start(), then startCapture(); stopListening() and release() at
 * the end of the call.
 */
public class SensorListener {
    private final Context context;
    private final int format;
    private final int audioSource;
    /** A checked probe reports a failed probe as an AppException instead of "not available". */
    private final boolean checked;

    private MediaRecorder recorder;
    /** A set-up failure, reported by startCapture, where the caller handles it. */
    private Exception setupError;
    private String outputPath;
    private Boolean available;
    private int maxAmplitude = 0;

    private SensorListener(Context context, int format, int audioSource, boolean checked) {
        this.context = context;
        this.format = format;
        this.audioSource = audioSource;
        this.checked = checked;
    }

    /** A probe for the source that answers false when it cannot record. */
    public static SensorListener createSensor(Context context, int audioSource) {
        return new SensorListener(context, 1, audioSource, false);
    }

    /** A probe for the source whose failures are thrown as AppException. */
    public static SensorListener createSensorChecked(Context context, int audioSource) throws AppException {
        return new SensorListener(context, 1, audioSource, true);
    }

    public static SensorListener createLegacy(Context context, int format, int audioSource) {
        return new SensorListener(context, format, audioSource, false);
    }

    /**
     * The recorder for a changed source or method; null when this method and file type record
     * through the low-level library instead.
     */
    public static SensorListener createFallback(Context context, int audioMethod, int format, int audioSource) {
        if (AppSettings.isRecordingModeSupported(context, audioMethod, format))
            return null;
        return new SensorListener(context, format, audioSource, false);
    }

    /**
     * Records a moment from the source into a scratch file; true when the recorder started.
     */
    public boolean isAvailable() throws AppException {
        if (available == null) {
            File probe = new File(context.getCacheDir(), "source_probe.amr");
            MediaRecorder test = new MediaRecorder();
            try {
                test.setAudioSource(audioSource);
                test.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                test.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                test.setOutputFile(probe.getAbsolutePath());
                test.prepare();
                test.start();
                try {
                    test.stop();
                } catch (RuntimeException e) {
                    // No data yet; the start is what tells the source is usable.
                }
                available = true;
            } catch (IOException | RuntimeException e) {
                available = false;
                if (checked)
                    throw new AppException(e);
            } finally {
                test.release();
                probe.delete();
            }
        }
        return available;
    }

    public boolean isSupported() throws AppException {
        return isAvailable();
    }

    public void prepare() {
        recorder = new MediaRecorder();
        try {
            configure();
        } catch (RuntimeException e) {
            setupError = e;
        }
    }

    private void configure() {
        recorder.setAudioSource(audioSource);
        switch (format) {
            case 0:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                break;
            case 3:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncodingBitRate(64000);
                break;
            case 4:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncodingBitRate(64000);
                break;
            default:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                break;
        }
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    /** Prepares the recorder for the output file; a failure is reported by startCapture. */
    public void start() {
        if (setupError != null)
            return;
        try {
            recorder.setOutputFile(outputPath);
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            setupError = e;
        }
    }

    public void startCapture() throws AppException {
        if (setupError != null)
            throw new AppException(setupError);
        recorder.start();
        // Resets the peak reading
        recorder.getMaxAmplitude();
    }

    public void stopListening() {
        if (recorder == null)
            return;
        try {
            maxAmplitude = recorder.getMaxAmplitude();
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio arrived
        }
    }

    /** True when the stopped recording heard nothing. */
    public boolean hasStopped() {
        return maxAmplitude == 0;
    }

    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
