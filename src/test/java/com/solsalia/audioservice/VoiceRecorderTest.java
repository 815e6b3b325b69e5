package com.solsalia.audioservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecorderpro.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import res.Ids;

/**
 * The Voice tab's recorder as a user drives it: MainActivity's toolbar bound to MediaService, the audio from the
 * shadow AudioRecord (the test plays the hardware's "frame ready" notifications), the sheet shown after stop.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    private Application app;
    private MediaService service;
    private MainActivity activity;
    private volatile AudioRecord audioRecord;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSettings.putBooleanPref(app, "user_agree_to_terms", true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> {
            audioRecord = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    Arrays.fill(data, offset, offset + size, (byte) 7);
                    return size;
                }
            };
        });
        // the AMR encoder (the default format) as a pass-through
        ShadowMediaCodec.addEncoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        service = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.onBind(null));
        activity = (MainActivity) StartApp.startLauncher();
        idle();
    }

    @After
    public void stopService() {
        service.onDestroy();
    }

    @Test
    public void recordPauseResumeStopMakesAVoiceRecording() throws Exception {
        TextView timer = activity.findViewById(R.id.timeTextView);
        record(40);
        waitFor(() -> timer.getText().toString().equals("0:05"));
        click(R.id.pauseButton);
        waitFor(() -> recorder().hasActiveRecorder());
        feed(40);
        assertEquals(5, service.getRecordingPosition());
        click(R.id.pauseButton);
        waitFor(() -> !recorder().hasActiveRecorder());
        feed(8);
        waitFor(() -> timer.getText().toString().equals("0:06"));
        click(R.id.recordButton);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        RecordingEntry entry = voiceRecordings().get(0);
        byte[] audio = Files.readAllBytes(new File(entry.getFilePath()).toPath());
        assertEquals("#!AMR\n", new String(audio, 0, 6));
        assertEquals(48 * 2000, audio.length - 6);
        assertEquals(7, audio[audio.length - 1]);
        assertTrue(entry.getFilePath().startsWith(AppSettings.getVoiceDirectory(app) + "/voice_"));
        assertEquals(1, voiceRecordings().size());
    }

    @Test
    public void theSheetNamesOrDeletesTheNewRecording() throws Exception {
        record(5);
        click(R.id.recordButton);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.nameText)).setText("Shopping list");
        sheet.findViewById(R.id.okButton).performClick();
        waitFor(() -> "Shopping list".equals(voiceRecordings().get(0).getOrigin()));
        waitFor(() -> StartApp.visibleTexts(activity.getWindow().getDecorView()).contains("Shopping list"));

        ShadowDialog.reset();
        Thread.sleep(1000); // file names are made to the second
        record(5);
        click(R.id.recordButton);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        File second = new File(voiceRecordings().stream()
                .max(Comparator.comparingInt(RecordingEntry::getRecordingNumber)).get().getFilePath());
        assertTrue(second.exists());
        sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.deleteButton).performClick();
        sheet.findViewById(R.id.okButton).performClick();
        waitFor(() -> voiceRecordings().size() == 1);
        assertFalse(second.exists());
        assertEquals("Shopping list", voiceRecordings().get(0).getOrigin());
    }

    @Test
    public void theNotificationPausesAndStops() throws Exception {
        record(5);
        View notification = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        notification.findViewById(Ids.pauseButton).performClick();
        deliverToService();
        waitFor(() -> recorder().hasActiveRecorder());
        waitFor(() -> activity.findViewById(R.id.timeTextView).getAnimation() != null);
        notification.findViewById(Ids.stopButton).performClick();
        deliverToService();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(service.isRecording());
        assertEquals(1, voiceRecordings().size());
    }

    /** Sends the intent the notification's PendingIntent started to the service, as Android does. */
    private void deliverToService() {
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent.getAction() == null) {
            intent = shadowOf(app).getNextStartedService();
        }
        service.onStartCommand(intent, 0, 1);
    }

    private void record(int frames) throws Exception {
        audioRecord = null;
        click(R.id.recordButton);
        waitFor(() -> audioRecord != null && service.isRecording());
        feed(frames);
    }

    /** The hardware's periodic notifications: each one has a frame read and written. */
    private void feed(int frames) throws Exception {
        AudioRecord.OnRecordPositionUpdateListener listener = ReflectionHelpers.getField(audioRecord, "mPositionListener");
        for (int i = 0; i < frames; i++) {
            listener.onPeriodicNotification(audioRecord);
        }
        Thread.sleep(300);
    }

    private RecorderEngine recorder() {
        return ReflectionHelpers.getField(service, "recorder");
    }

    private List<RecordingEntry> voiceRecordings() {
        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        try {
            return db.getActiveAlternate();
        } finally {
            db.close();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }
}
