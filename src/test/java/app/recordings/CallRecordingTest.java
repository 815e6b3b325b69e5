package app.recordings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ContactList;
import com.solsalia.callrecordercore.FakeContacts;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.UtilsIntentService;
import com.solsalia.callrecorderpro.CallRecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Phone calls as the phone delivers them (PHONE_STATE broadcasts to the receiver of the manifest, which starts the
 * recording service), recorded from the phone's microphone (the shadow AudioRecord, whose driver callbacks the test
 * plays), into the files, rows and notifications the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CallRecorderService> service;
    private volatile AudioRecord mic;
    private volatile int frames;
    private volatile int captured;

    @Before
    public void phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // The microphone: its first read primes the recorder, each later one is a frame of the call.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                if (rec != mic) mic = rec;
                else { frames++; captured += n; }
                for (int i = off; i < off + n; i++) b[i] = (byte) (i * 37 + 5);
                return n;
            }
        });
        // The phone's encoders: frames of 200 bytes taken from the sound.
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17, (in, out) -> {
            for (int i = 0; i < 200 && in.hasRemaining(); i++) out.put(in.get());
            in.position(in.limit());
        });
        ShadowMediaCodec.addEncoder("audio/3gpp", codec);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", codec);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CallRecorderService.class);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        RecordSettings.setServiceRun(app, true);
        // The first start's detected preset on this phone (API 35): the microphone, low-level method. The preset
        // holder is process-wide, so only the first test's application gets it written.
        AppSettings.putStringPref(app, "audio_source", "1");
        AppSettings.putStringPref(app, "audio_method", "2");
    }

    @After
    public void hangUp() {
        if (service != null) service.destroy();
    }

    /** The phone's state broadcast; the service the receiver starts gets the intent. */
    private void call(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = started(CallRecorderService.class);
        if (started == null) return;
        if (service == null) service = Robolectric.buildService(CallRecorderService.class, started).create();
        service.get().onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    /** The audio driver's periodic notifications (NATIVE_EVENT_NEW_POS), one per frame of sound. */
    private void talk(int count) throws Exception {
        for (int i = 0; i < 200 && mic == null; i++) Thread.sleep(10);
        assertTrue("recording", mic != null);
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        for (int target = frames + count, tries = 0; frames < target && tries < 50; tries++) {
            int before = frames;
            post.invoke(null, new WeakReference<>(mic), 3, 0, 0, null);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 100 && frames == before; i++) Thread.sleep(5);
        }
        Thread.sleep(100); // the encoder's drain thread takes the last frame
    }

    private void callFrom(String number, int talk) throws Exception {
        mic = null;
        call(TelephonyManager.EXTRA_STATE_RINGING, number);
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        if (talk > 0) talk(talk);
        call(TelephonyManager.EXTRA_STATE_IDLE, number);
    }

    /** Rows of the recordings table: FilePath, Status, CallType, Comment. */
    private String[][] rows() {
        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        Cursor c = db.getDatabase().rawQuery("select FilePath, Status, CallType, Comment from recordings order by id", null);
        String[][] rows = new String[c.getCount()][];
        for (int i = 0; c.moveToNext(); i++) rows[i] = new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        c.close();
        db.close();
        return rows;
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static byte[] head(String path, int length) throws Exception {
        return Arrays.copyOf(Files.readAllBytes(new File(path).toPath()), length);
    }

    @Test
    public void incomingCallIsRecordedInTheDefaultTypeWithItsRowAndNotifications() throws Exception {
        call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        talk(5);
        assertEquals("Call recorder / Recording calls automatically", text(notification(1234)));
        call(TelephonyManager.EXTRA_STATE_IDLE, "5551234");

        String[][] rows = rows();
        assertEquals(1, rows.length);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        String path = rows[0][0];
        assertTrue(path, path.matches(app.getFilesDir().getPath() + "/" + day + "/call_\\d\\d-\\d\\d-\\d\\d_IN_5551234\\.amr"));
        assertEquals("0", rows[0][1]); // inbox
        assertEquals("0", rows[0][2]); // incoming
        byte[] file = Files.readAllBytes(new File(path).toPath());
        assertArrayEquals("#!AMR\n".getBytes(), Arrays.copyOf(file, 6));
        assertEquals(6 + 5 * 200, file.length);
        assertEquals((byte) (6 * 37 + 5), file[6 + 6]); // the microphone's sound
        assertNull(notification(1234));
        assertEquals("New call recorded / 5551234", text(notification(1235)));
    }

    @Test
    public void outgoingCallsAreRecordedInEachChosenType() throws Exception {
        for (String type : new String[]{"2", "3", "4"}) {
            AppSettings.putStringPref(app, "file_type", type);
            mic = null;
            call(TelephonyManager.EXTRA_STATE_OFFHOOK, "5559876");
            talk(3);
            call(TelephonyManager.EXTRA_STATE_IDLE, "5559876");
        }
        String[][] rows = rows();
        assertEquals(3, rows.length);
        String[] extensions = {"wav", "aac", "m4a"};
        for (int i = 0; i < 3; i++) {
            assertTrue(rows[i][0], rows[i][0].endsWith("_OUT_5559876." + extensions[i]));
            assertEquals("1", rows[i][2]); // outgoing
            assertTrue(new File(rows[i][0]).length() >= 3 * 200);
        }
        byte[] wav = head(rows[0][0], 44);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(new File(rows[0][0]).length() - 44, (wav[40] & 0xFF) | (wav[41] & 0xFF) << 8 | (wav[42] & 0xFF) << 16);
        byte[] aac = head(rows[1][0], 2);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1}, aac);
        assertEquals(3 * 207, new File(rows[1][0]).length());
    }

    @Test
    public void automaticRecordingOffRecordsNothing() throws Exception {
        RecordSettings.setServiceRun(app, false);
        callFrom("5551234", 0);
        assertNull(service);
        assertEquals(0, rows().length);
        assertNull(notification(1235));
    }

    @Test
    public void builtInModeLeavesTheCallToThePhonesRecorder() throws Exception {
        AppSettings.putIntPref(app, "recording_mode", 2);
        callFrom("+34612345678", 0);
        assertEquals(0, rows().length);
        assertNull(notification(1235));
    }

    @Test
    public void contactListsDecideWhichCallsAreRecorded() throws Exception {
        FakeContacts.install(1L, "Ann", "5550001", 2L, "Bob", "5550002");
        CallDatabase db = new CallDatabase(app);
        ContactList.addContact(app, db, "contacts_to_ignore", "key-1", 1L);
        callFrom("5550001", 0);
        assertEquals("Call recorder / Recording calls automatically - ignoring this call", text(notification(1234)));
        callFrom("5550002", 0);
        assertEquals(1, rows().length);
        assertTrue(rows()[0][0].endsWith("_IN_5550002.amr"));

        // Automatic, only the contacts of the record list: the running service reads it at the next call
        AppSettings.putBooleanPref(app, "record_contacts_switch", false);
        ContactList.addContact(app, db, "contacts_to_record", "key-1", 1L);
        callFrom("5550002", 0);
        callFrom("5550001", 0);
        assertEquals(2, rows().length);
        assertTrue(rows()[1][0].endsWith("_IN_5550001.amr"));
    }

    @Test
    public void newCallNotificationSavesTheRecordingAndStoresTheVoiceNote() throws Exception {
        callFrom("5551234", 1);
        Notification done = notification(1235);
        for (int i = 0; i < NotificationCompat.getActionCount(done); i++)
            if ("Save".contentEquals(NotificationCompat.getAction(done, i).getTitle())) run(NotificationCompat.getAction(done, i).getActionIntent(), null);
        assertEquals("1", rows()[0][1]); // saved

        for (NotificationCompat.Action action : new NotificationCompat.WearableExtender(done).getActions()) {
            if (action.getRemoteInputs() == null) continue;
            Intent reply = new Intent();
            Bundle answer = new Bundle();
            answer.putCharSequence(action.getRemoteInputs()[0].getResultKey(), "Call back on Monday");
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), reply, answer);
            run(action.getActionIntent(), reply);
        }
        assertEquals("Call back on Monday", rows()[0][3]);
    }

    /** Sends a notification action's intent to the service it starts. */
    private void run(PendingIntent action, Intent fillIn) throws Exception {
        action.send(app, 0, fillIn);
        Robolectric.buildIntentService(UtilsIntentService.class, started(UtilsIntentService.class)).create().handleIntent();
    }

    @Test
    public void manualModeRecordsExactlyTheSpanBetweenTheDialogsStartAndStop() throws Exception {
        AppSettings.putIntPref(app, "recording_mode", 0);
        AppSettings.putBooleanPref(app, "overlay_controls_manual_mode", true);
        AppSettings.putStringPref(app, "file_type", "2");
        ShadowSettings.setCanDrawOverlays(true);
        call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        assertEquals(0, rows().length);
        assertEquals("Call recorder / Not recording", text(notification(1234)));

        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Start recording", View.FIND_VIEWS_WITH_TEXT);
        Button record = (Button) found.get(0);
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop recording", record.getText().toString());
        talk(4);
        int span = captured;
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start recording", record.getText().toString());
        call(TelephonyManager.EXTRA_STATE_IDLE, "5551234");

        String[][] rows = rows();
        assertEquals(1, rows.length);
        assertEquals(44 + span, new File(rows[0][0]).length());
    }

    @Test
    public void shakesStartAndStopTheRecordingOfAManualCall() throws Exception {
        AppSettings.putIntPref(app, "recording_mode", 0);
        AppSettings.putBooleanPref(app, "shake_enable_manual_mode", true);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        shake(sensors);
        talk(2);
        shake(sensors);
        assertFalse(CallRecorderService.isCallRecording());
        call(TelephonyManager.EXTRA_STATE_IDLE, "5551234");
        assertEquals(1, rows().length);
    }

    /** Three strong moves of the phone, each a few milliseconds after the last. */
    private static void shake(SensorManager sensors) throws Exception {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{i % 2 * 30, 0, 0}).build());
            Thread.sleep(5);
        }
    }
}
