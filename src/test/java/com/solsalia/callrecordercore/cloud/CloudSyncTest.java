package com.solsalia.callrecordercore.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.solsalia.audioservice.MediaService;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ConnectivityBroadcastReceiver;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecordercore.MainActivityTest;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.UtilsIntentService;
import com.solsalia.callrecordercore.cloud.gdrive.GoogleAccountSelectActivity;
import com.solsalia.callrecordercore.cloud.gdrive.GoogleDriveCloudService;
import com.solsalia.callrecordercore.preferences.MoreOptionsPreferenceFragment;
import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecorderpro.StartApp;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dropbox.DropboxService;
import app.dropbox.RecorderClient;
import app.dropbox.RecordingSerializer;
import cloud.BackupManager;
import cloud.CloudBackup;
import cloud.CloudUtils;
import cloud.TranscriptFactory;
import cloud.standin.DriveServer;
import cloud.standin.DropboxServer;
import metadata.MetadataConverter;
import ui.player.Bookmark;

/**
 * The cloud jobs as a user meets them, against the stand-in servers (chosen by the cloud.*.server
 * settings). Google's sign-in and Play services are the shadows below; Dropbox's OAuth screen is
 * the result it leaves for the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CloudSyncTest.PlayServices.class, CloudSyncTest.SignIn.class, CloudSyncTest.Token.class})
public class CloudSyncTest {

    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    @Implements(GoogleSignIn.class)
    public static class SignIn {
        static GoogleSignInAccount account;

        @Implementation
        protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
            return account;
        }
    }

    @Implements(GoogleAccountCredential.class)
    public static class Token {
        @Implementation
        protected String getToken() {
            return "ya29.standin";
        }
    }

    static final String DAY = "20240105";
    static final String NAME = "call_101500_in_5551234.amr";
    static final byte[] AUDIO = "#!AMR\n0123456789".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main;
    ActivityController<CloudSettingsActivity> settings;

    @Before
    public void setUp() {
        System.setProperty("cloud.dropbox.server", DropboxServer.class.getName());
        System.setProperty("cloud.gdrive.server", DriveServer.class.getName());
        AppSettings.putBooleanPref(app, "user_agree_to_terms", true);
        // On Wi-Fi, as sync asks by default
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        new DropboxService(app).signOut();
        new GoogleDriveCloudService(app).signOut();
        new TranscriptFactory(app).setServiceType(-1);
        RecorderClient.httpRequestor = null;
        GoogleDriveCloudService.transport = null;
        SignIn.account = null;
        AuthActivity.result = null;
        System.clearProperty("cloud.dropbox.server");
        System.clearProperty("cloud.gdrive.server");
    }

    /** The main screen, then cloud settings for Dropbox (0) or Google Drive (1) as chosen in its chooser. */
    void openCloudSettings(int cloud) {
        android.os.IBinder binder = Robolectric.buildService(MediaService.class).create().get()
                .onBind(new Intent(app, MediaService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), binder);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        CloudUtils.openCloudSettings(main.get());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, cloud, cloud);
        settings = Robolectric.buildActivity(CloudSettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    Preference preference(String key) {
        return ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(key);
    }

    void link(int cloud) throws Exception {
        openCloudSettings(cloud);
        preference("cloud_login").performClick();
        Intent signIn = shadowOf(settings.get()).getNextStartedActivity();
        if (cloud == 0) {
            assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
            // Dropbox's OAuth screen approved the link: the SDK keeps its result for the app
            AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "sl.standin")
                    .putExtra("UID", "1").putExtra("CONSUMER_KEY", "YOUR_DROPBOX_APP_KEY")
                    .putExtra("REFRESH_TOKEN", "refresh").putExtra("EXPIRES_AT", System.currentTimeMillis() + 3600000);
        } else {
            Activity select = Robolectric.buildActivity(GoogleAccountSelectActivity.class, signIn).setup().get();
            // Google's sign-in screen grants the scopes asked for
            SignIn.account = GoogleSignInAccount.fromAccount(new Account("standin@example.com", "com.google"))
                    .requestExtraScopes(new Scope("https://www.googleapis.com/auth/drive.file"), new Scope("email"),
                            new Scope("https://www.googleapis.com/auth/drive.appdata"));
            shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
            for (int i = 0; i < 200 && !select.isFinishing(); i++) {
                Thread.sleep(20);
            }
            assertTrue(select.isFinishing());
        }
        settings.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    boolean syncMenuShown() {
        main.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        return shadowOf(main.get()).getOptionsMenu().findItem(R.id.action_sync).isVisible();
    }

    List<String> texts() {
        ShadowLooper.idleMainLooper();
        return StartApp.visibleTexts(settings.get().getWindow().getDecorView());
    }

    /** Runs the sync service for every start made so far, as the system would. */
    void runSync() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SyncService.class.getName())) {
                Robolectric.buildService(SyncService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /** A recorded call, saved by the user; the sync the save starts is run. */
    int saveCall() throws Exception {
        File file = new File(app.getFilesDir(), DAY + "/" + NAME);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        int id = db.insertNow("", file.getPath(), "5551234", 0, "");
        db.close();
        UtilsIntentService.saveRecording(app, null, id);
        runSync();
        return id;
    }

    RecordingEntry recording(int id) {
        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        try {
            return id < 0 ? db.getSavedAll().get(0) : db.getById(id);
        } finally {
            db.close();
        }
    }

    void linkShowsSyncMenuAndUnlinkReturnsToNotLinked(int cloud) throws Exception {
        link(cloud);
        assertTrue(texts().contains(app.getString(R.string.cloud_sign_out_summary)));
        assertTrue(syncMenuShown());
        preference("cloud_login").performClick();
        assertTrue(texts().contains(app.getString(R.string.cloud_sign_in_summary)));
        assertFalse(syncMenuShown());
    }

    @Test
    public void dropboxLinkShowsSyncMenuAndUnlinkReturnsToNotLinked() throws Exception {
        linkShowsSyncMenuAndUnlinkReturnsToNotLinked(0);
    }

    @Test
    public void driveSignInShowsSyncMenuAndSignOutReturnsToNotLinked() throws Exception {
        linkShowsSyncMenuAndUnlinkReturnsToNotLinked(1);
    }

    JSONObject driveFile(DriveServer drive, String id, String name) throws Exception {
        for (JSONObject file : drive.files()) {
            if (file.get("id").equals(id) || file.get("name").equals(name)) {
                return file;
            }
        }
        return null;
    }

    @Test
    public void savedCallIsUploadedToDriveWithItsMetadataAndListed() throws Exception {
        link(1);
        saveCall();
        DriveServer drive = new DriveServer(app);
        JSONObject audio = driveFile(drive, null, NAME);
        assertEquals("5551234", ((Map<?, ?>) audio.get("properties")).get("phonenumber"));
        assertArrayEquals(AUDIO, Files.readAllBytes(drive.content((String) audio.get("id")).toPath()));
        JSONObject day = driveFile(drive, (String) ((List<?>) audio.get("parents")).get(0), null);
        assertEquals(DAY, day.get("name"));
        assertEquals("Auto Call Recorder", driveFile(drive, (String) ((List<?>) day.get("parents")).get(0), null).get("name"));
        JSONObject list = driveFile(drive, null, "metadata.json");
        assertEquals(Collections.singletonList("appDataFolder"), list.get("parents"));
        List<RecordingEntry> listed = new CloudBackup(app, 0)
                .readList(new FileInputStream(drive.content((String) list.get("id")))).getRecordings();
        assertEquals(1, listed.size());
        assertEquals("/" + DAY + "/" + NAME, listed.get(0).getShortPath());
        assertEquals(audio.get("id"), listed.get(0).getRelativePath());
    }

    @Test
    public void fullSyncAddsCloudOnlyRecordingAndRestoreDownloadsIt() throws Exception {
        link(0);
        int id = saveCall();
        DropboxServer dropbox = new DropboxServer(app);
        assertArrayEquals(AUDIO, Files.readAllBytes(dropbox.file("/" + DAY + "/" + NAME).toPath()));
        assertTrue(dropbox.file("/.metadata/saved.meta").exists());
        // The phone loses it (a new phone): only the cloud has it now
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        db.deleteRecording(db.getById(id));
        db.close();
        File file = new File(app.getFilesDir(), DAY + "/" + NAME);
        assertFalse(file.exists());

        preference("cloud_sync").performClick();
        runSync();
        RecordingEntry cloudOnly = recording(-1);
        db.openReadable();
        assertEquals(1, db.getAllWithDuration().size());
        db.close();
        assertEquals(file.getPath(), cloudOnly.getFilePath());
        assertEquals(1, cloudOnly.getState());

        main.get().createCallback(1).saveRecordings(Collections.singletonList(cloudOnly));
        runSync();
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(2, recording(cloudOnly.getRecordingNumber()).getState());
    }

    @Test(timeout = 30000)
    public void fullSyncWithoutTheCloudListReadsLongCommentsFromEachMetaFile() throws Exception {
        link(0);
        int id = saveCall();
        // Random text, so the meta file stays over 1 KB after compression
        String note = new java.math.BigInteger(20000, new java.util.Random(1)).toString(36);
        RecordSettings.saveRecording(app, new CallDatabase(app), id, "Subject", note);
        runSync();
        DropboxServer dropbox = new DropboxServer(app);
        assertTrue(dropbox.file(recording(id).getLabel()).length() > 1024);
        // The cloud keeps only the per-recording meta files, and the phone loses the recording
        assertTrue(dropbox.file("/.metadata/saved.meta").delete());
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        db.deleteRecording(db.getById(id));
        db.close();

        preference("cloud_sync").performClick();
        runSync();
        db.openReadable();
        assertEquals(1, db.getAllWithDuration().size());
        db.close();
        RecordingEntry cloudOnly = recording(-1);
        assertEquals(1, cloudOnly.getState());
        assertEquals(note, cloudOnly.getKey());
    }

    @Test
    public void deletingSyncedRecordingDeletesItInTheCloud() throws Exception {
        link(1);
        int id = saveCall();
        DriveServer drive = new DriveServer(app);
        String cloudId = (String) driveFile(drive, null, NAME).get("id");

        main.get().createCallback(1).deleteRecordings(Collections.singletonList(recording(id)), true, false);
        runSync();
        assertEquals(true, driveFile(drive, cloudId, null).get("trashed"));
        assertNull(recording(id));
        JSONObject list = driveFile(drive, null, "metadata.json");
        assertTrue(new CloudBackup(app, 0).readList(new FileInputStream(drive.content((String) list.get("id"))))
                .getRecordings().isEmpty());
    }

    @Test
    public void localBackupWritesRecsBakAndRestoreFromMoreOptionsBringsItBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int id = saveCall();
        SyncService.startWithAction(app, 6);
        runSync();
        assertTrue(BackupManager.backupExists());
        // The database is lost, the recording's file is kept
        assertTrue(app.deleteDatabase("recordings.db"));
        assertNull(recording(id));

        AppSettings.putBooleanPref(app, "user_agree_to_terms", false);
        Activity intro = StartApp.startLauncher();
        new MoreOptionsPreferenceFragment.RestoreConfirmDialogFragment().show(
                ((androidx.fragment.app.FragmentActivity) intro).getSupportFragmentManager(), "restore");
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        runSync();
        assertEquals(new File(app.getFilesDir(), DAY + "/" + NAME).getPath(), recording(-1).getFilePath());
    }

    void linkDropboxByStoredCredential() {
        new TranscriptFactory(app).setServiceType(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dropbox-credential", new DbxCredential(
                "sl.standin", System.currentTimeMillis() + 3600000, "refresh", "YOUR_DROPBOX_APP_KEY").toString()).commit();
    }

    static void assertSameRecording(RecordingEntry expected, RecordingEntry actual, int state) {
        assertEquals(expected.getFilePath(), actual.getFilePath());
        assertEquals(expected.getLookupKey(), actual.getLookupKey());
        assertEquals(expected.getDate(), actual.getDate());
        assertEquals(expected.getCategory(), actual.getCategory());
        assertEquals(expected.getKind(), actual.getKind());
        assertEquals(expected.getOrigin(), actual.getOrigin());
        assertEquals(expected.getKey(), actual.getKey());
        assertEquals(expected.getMediaType(), actual.getMediaType());
        assertEquals(expected.getSource(), actual.getSource());
        assertEquals(state, actual.getState());
    }

    @Test
    public void metadataRoundTripsThroughEachCloudFormat() throws Exception {
        File file = new File(app.getFilesDir(), DAY + "/" + NAME);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        RecordingEntry entry = new RecordingEntry("", file.getPath(), "5551234", 1700000000000L, 2, 65000,
                "Subject", "Body", 2, "/20240105/" + NAME, "/.metadata/m", 1, 3, 1);
        entry.setItems(Collections.singletonList(new Bookmark(0, 0, 0, 5000, "mark")));
        Map<String, Object> extra = new HashMap<>();
        extra.put("metapath", "/.metadata/m");

        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        new RecordingSerializer(app).serialize(entry, meta);
        RecordingEntry read = new RecordingSerializer(app).deserialize(new ByteArrayInputStream(meta.toByteArray()), extra);
        assertSameRecording(entry, read, 2);
        assertEquals(entry.getFlags(), read.getFlags());
        assertEquals("/.metadata/m", read.getLabel());

        for (int mode = 0; mode < 2; mode++) {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            new CloudBackup(app, mode).writeList(list, "dir", Collections.singletonList(entry));
            CloudBackup.CloudList cloudList = new CloudBackup(app, mode).readList(new ByteArrayInputStream(list.toByteArray()));
            assertEquals("dir", cloudList.getDir());
            assertSameRecording(entry, cloudList.getRecordings().get(0), 2);
            assertEquals("/.metadata/m", cloudList.getRecordings().get(0).getLabel());
            assertEquals("mark", cloudList.getRecordings().get(0).getItems().get(0).getTitle());
        }

        MetadataConverter converter = new MetadataConverter(app);
        Map<String, String> properties = new HashMap<>();
        for (Map.Entry<String, Object> property : converter.toProperties(entry).entrySet()) {
            properties.put(property.getKey(), property.getValue().toString());
        }
        properties.put("comment_body", "Body");
        assertSameRecording(entry, converter.fromProperties(properties, new HashMap<>(extra)), 2);
        // Not on this phone: cloud-only
        assertTrue(file.delete());
        assertSameRecording(entry, converter.fromProperties(properties, new HashMap<>(extra)), 1);
        properties.put("filepath", "/../../" + NAME);
        try {
            converter.fromProperties(properties, new HashMap<>(extra));
            fail("a path out of the app's folder is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A row on the phone with the given cloud state, its file present or not. */
    int phoneRecording(String name, int state, boolean fileKept) throws Exception {
        File file = new File(app.getFilesDir(), DAY + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        int id = db.insertNow("", file.getPath(), "5551234", 0, "");
        db.updateCloudFields(id, state, state == 0 ? "" : "/" + DAY + "/" + name, "");
        db.close();
        if (!fileKept) {
            file.delete();
        }
        return id;
    }

    @Test
    public void syncMergesCloudAndPhoneStates() throws Exception {
        linkDropboxByStoredCredential();
        int lostByCloud = phoneRecording("call_1.amr", 2, true);
        int cloudOnlyLost = phoneRecording("call_2.amr", 1, false);
        int fromOtherPhone = phoneRecording("call_3.amr", 0, true);
        RecordingEntry inCloud = new RecordingEntry("", recording(fromOtherPhone).getFilePath(), "5551234", 1700000000000L,
                0, 1000, "", "", 2, "/" + DAY + "/call_3.amr", "/.metadata/3", 0, -1, 2);
        inCloud.setItems(Collections.<Bookmark>emptyList());
        File savedMeta = new DropboxServer(app).file("/.metadata/saved.meta");
        savedMeta.getParentFile().mkdirs();
        new CloudBackup(app).writeList(new FileOutputStream(savedMeta), null, Collections.singletonList(inCloud));

        SyncService.startWithAction(app, 3);
        runSync();
        // In the cloud by the phone's record but not there: to be uploaded again
        assertEquals(0, recording(lostByCloud).getState());
        // Known only as a cloud copy, and that is gone
        assertNull(recording(cloudOnlyLost));
        // The cloud has the phone's recording: synced, with the cloud's paths
        RecordingEntry merged = recording(fromOtherPhone);
        assertEquals(2, merged.getState());
        assertEquals("/.metadata/3", merged.getLabel());
        assertEquals("/" + DAY + "/call_3.amr", merged.getRelativePath());
    }

    @Test
    public void syncHeldBackOffWifiIsRetriedByJobAndRunsWhenOnline() throws Exception {
        linkDropboxByStoredCredential();
        RecordSettings.setSyncWifiOnly(app, true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The main screen's strip says so, once the messages above it are answered
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        AppSettings.putBooleanPref(app, "zero_samples_test", false);
        assertTrue(StartApp.visibleTexts(MainActivityTest.startAgreed().getWindow().getDecorView()).contains(app.getString(R.string.msg_sync_wifi_only)));
        saveCall();
        File uploaded = new DropboxServer(app).file("/" + DAY + "/" + NAME);
        assertFalse(uploaded.exists());
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(123);
        assertEquals(SyncJobService.class.getName(), job.getService().getClassName());
        assertEquals(60000, job.getMinLatencyMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

        // Back on Wi-Fi: the job and the network change each start the sync again
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(Robolectric.buildService(SyncJobService.class).create().get().onStartJob(null));
        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("action", 0));
        runSync();
        assertArrayEquals(AUDIO, Files.readAllBytes(uploaded.toPath()));
        new ConnectivityBroadcastReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
