package com.solsalia.callrecordercore.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.solsalia.audioservice.MediaService;
import com.solsalia.callrecordercore.AboutActivity;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecorderpro.CallRecorderService;
import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecorderpro.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

import app.recordings.AudioRecorder;
import app.ui.manualrecording.ManualRecordingPreferencesFragment;
import audio.presets.BasePresetManager;

/** The settings host as the program opens it: MainActivity's More tab -> Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private ActivityController<MainActivity> main;
    private ActivityController<MainPreferencesActivity> host;
    private ServiceController<CallRecorderService> recorder;

    @Before
    public void agreedUser() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_agree_to_terms", true).commit();
        resetCaches();
        // the main screen binds the media service, answered as Android would
        MediaService media = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), media.onBind(new Intent()));
    }

    /** Local broadcast receivers and caches are process-wide: leave none behind. */
    @After
    public void tearDown() throws Exception {
        if (recorder != null) recorder.destroy();
        if (main != null) main.pause();
        resetCaches();
    }

    private void resetCaches() throws Exception {
        RecordSettings.setServiceRun(app, true);
        Field presets = BasePresetManager.class.getDeclaredField("instance");
        presets.setAccessible(true);
        presets.set(null, null);
    }

    private MainPreferencesActivity openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) main.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_menu_more);
        ShadowLooper.idleMainLooper();
        NavigationView more = main.get().findViewById(R.id.navigation_view);
        more.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        host = Robolectric.buildActivity(MainPreferencesActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        return host.get();
    }

    private static PreferenceFragmentCompat shown(FragmentActivity host) {
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) host.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** A tap on the entry of the settings tree, returning the screen then shown. */
    private static PreferenceFragmentCompat tap(FragmentActivity host, String key) {
        shown(host).findPreference(key).performClick();
        return shown(host);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What the list dialog does with the item picked. */
    private static void choose(PreferenceFragmentCompat screen, String key, String value) {
        ListPreference list = screen.findPreference(key);
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
    }

    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String visible(Activity activity) {
        return StartApp.visibleTexts(activity.getWindow().getDecorView()).toString();
    }

    private ServiceController<CallRecorderService> runningService() {
        return recorder = Robolectric.buildService(CallRecorderService.class).create().startCommand(0, 1);
    }

    @Test
    public void recordingOffAsksFirstThenStopsTheServiceAndTheMainScreenSaysSo() {
        AppSettings.putBooleanPref(app, "run_in_the_background", true);
        CallRecorderService service = runningService().get();
        MainPreferencesActivity settings = openSettings();
        TwoStatePreference run = shown(settings).findPreference("service_run");
        run.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(RecordSettings.isServiceRun(app) && run.isChecked());
        // still running in the background: the service keeps its foreground notification
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1234));
        assertFalse(shadowOf(service).isStoppedBySelf());
        run.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(RecordSettings.isServiceRun(app) || run.isChecked());
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
        main.pause().resume();
        assertTrue(visible(main.get()).contains(app.getString(R.string.msg_recording_off)));
        run.performClick();   // switching on needs no confirmation
        assertTrue(RecordSettings.isServiceRun(app) && run.isChecked());
    }

    @Test
    public void sourceFileTypeAndLoudnessReachTheNextRecording() {
        MainPreferencesActivity settings = openSettings();
        PreferenceFragmentCompat recording = tap(settings, "recording_screen");
        assertTrue(recording instanceof RecordingPreferenceFragment);
        choose(recording, "audio_source_view", "6");
        choose(recording, "file_type", "2");
        recording.findPreference("loudness_level").performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment loudness = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("loudness_level");
        drag(loudness.getDialog().findViewById(R.id.seekBarLoudness), 7);
        assertEquals("Voice Recognition", recording.findPreference("audio_source_view").getSummary());
        assertEquals("7", recording.findPreference("loudness_level").getSummary());
        // what AudioRecorder reads when the next call starts
        assertEquals(6, AppSettings.getAudioSource(app));
        assertEquals(7, AppSettings.getLoudnessLevel(app));
        assertTrue(new AudioRecorder(app, new CallDatabase(app), "5551234", 0).filePath.endsWith(".wav"));
    }

    @Test
    public void delayDialogStoresDelaysAndAsksBelowTheMinimum() {
        PreferenceFragmentCompat recording = tap(openSettings(), "recording_screen");
        recording.findPreference("delayed_recording").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog delays = (AlertDialog) ShadowDialog.getLatestDialog();
        drag(delays.findViewById(R.id.seekBar1), 6);
        assertEquals(3000, AppSettings.getDelayCallSetting(app, 0));
        drag(delays.findViewById(R.id.seekBar2), 0);          // below the 1 s minimum: asks
        assertEquals(1000, AppSettings.getDelayCallSetting(app, 1));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, AppSettings.getDelayCallSetting(app, 1));
        delays.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Reset
        assertTrue(delays.isShowing());
        assertEquals(500, AppSettings.getDelayCallSetting(app, 0));
        assertEquals(1000, AppSettings.getDelayCallSetting(app, 1));
    }

    @Test
    public void presetPickAppliesItsValuesAndAVoiceCallPresetIsUndoneWithoutAccessibility() {
        MainPreferencesActivity settings = openSettings();
        PreferenceFragmentCompat recording = tap(settings, "recording_screen");
        ListPreference presets = recording.findPreference("presets_list");
        assertFalse(presets.isEnabled());
        recording.findPreference("automatic_configuration_switch").performClick();
        assertTrue(presets.isEnabled());
        // slot 7 is a disabled configuration: not offered
        assertEquals("[0, 1, 2, 3, 4, 5, 6]", Arrays.toString(presets.getEntryValues()));
        choose(recording, "presets_list", "4");
        assertEquals(7, AppSettings.getAudioSource(app));
        assertEquals(1, AppSettings.getAudioMethodValue(app));
        assertEquals("Configuration 4", presets.getSummary());
        // voice call through method 2 needs the accessibility service: the introduction opens
        choose(recording, "presets_list", "2");
        assertEquals(6, AppSettings.getAudioSource(app));
        assertEquals(12, AppSettings.getLoudnessLevel(app));
        next(settings, IntroductionActivity.class);
        host.pause().resume();             // back without turning it on: configuration 4 again
        assertEquals(7, AppSettings.getAudioSource(app));
        assertEquals("4", presets.getValue());
        // the default configuration maps to configuration 5 while the service is off
        choose(recording, "presets_list", "0");
        assertEquals(1, AppSettings.getAudioSource(app));
        assertEquals(2, AppSettings.getAudioMethodValue(app));
    }

    @Test
    public void optionsFollowTheDeviceAndTheRecordingMethod() {
        PreferenceFragmentCompat recording = tap(openSettings(), "recording_screen");
        // no telephony: methods 1 and 2 only; manual mode never offers 3GP
        assertEquals("[0, 1, 2]", Arrays.toString(((ListPreference) recording.findPreference("audio_method_view")).getEntryValues()));
        assertEquals("[AMR, WAV, AAC, MP4]", Arrays.toString(((ListPreference) recording.findPreference("file_type")).getEntries()));
        // method 1 presets can't write WAV: a stored WAV becomes MP4
        choose(recording, "file_type", "2");
        recording.findPreference("automatic_configuration_switch").performClick();
        choose(recording, "presets_list", "4");
        assertEquals("[3GP, AMR, AAC, MP4]", Arrays.toString(((ListPreference) recording.findPreference("file_type")).getEntries()));
        assertEquals("4", AppSettings.getStringSetting(app, "file_type", ""));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MainPreferencesActivity settings = openSettings();
        assertNull(shown(settings).findPreference("get_auto_call_recorder_pro"));     // the pro app's tree
        assertNotNull(shown(settings).findPreference("accessibility_screen"));
        recording = tap(settings, "recording_screen");
        assertEquals("[0, 1, 2, 3, 4]", Arrays.toString(((ListPreference) recording.findPreference("audio_method_view")).getEntryValues()));
    }

    @Test
    public void manualModeShowsItsOptionsAndAutomaticRecordsEveryCallAgain() {
        CallRecorderService service = runningService().get();
        MainPreferencesActivity settings = openSettings();
        shown(settings).findPreference("recording_mode_screen").performClick();
        RecordingModePreferenceActivity mode = next(settings, RecordingModePreferenceActivity.class);
        mode.findViewById(R.id.recording_mode_manual).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mode.getSupportFragmentManager().findFragmentById(R.id.manual_settings_container) instanceof ManualRecordingPreferencesFragment);
        assertTrue(visible(mode).contains(app.getString(R.string.pref_contacts_to_record)));
        assertFalse(service.isAutoRecordEnabled());
        mode.findViewById(R.id.recording_mode_automatic).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(mode.getSupportFragmentManager().findFragmentById(R.id.manual_settings_container));
        assertTrue(service.isAutoRecordEnabled());
        host.pause().resume();
        assertEquals(app.getString(R.string.automatic), shown(settings).findPreference("recording_mode_screen").getSummary());
    }

    @Test
    public void newCallScreenTurnsOnTheDetailsRightAfterACall() {
        tap(openSettings(), "newcall_screen").findPreference("immediate_action").performClick();
        assertTrue(AppSettings.getBooleanSetting(app, "immediate_action", false));
    }

    @Test
    public void playerChoicePicksThePlayerOfTheNextPlayback() {
        PreferenceFragmentCompat player = tap(openSettings(), "player_screen");
        TwoStatePreference custom = player.findPreference("player_low_level");
        boolean wasCustom = custom.isChecked();
        custom.performClick();
        assertEquals(wasCustom ? "player-simple" : "player-custom", AppSettings.getStringSetting(app, "audio-player-impl", ""));
        custom.performClick();
        assertEquals(wasCustom ? "player-custom" : "player-simple", AppSettings.getStringSetting(app, "audio-player-impl", ""));
    }

    @Test
    public void backgroundRunningUpdatesTheServiceAndBatteryOpensTheSystemScreen() {
        MainPreferencesActivity settings = openSettings();
        ServiceController<CallRecorderService> service = runningService();
        PreferenceFragmentCompat running = tap(settings, "running_screen");
        while (shadowOf(app).getNextStartedService() != null) { }
        running.findPreference("run_in_the_background").performClick();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(CallRecorderService.class.getName(), update.getComponent().getClassName());
        service.withIntent(update).startCommand(0, 2);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        running.findPreference("run_in_the_background").performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        running.findPreference("ignoring_battery_optimizations").performClick();
        Intent battery = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        host.pause().resume();
        assertTrue(((TwoStatePreference) running.findPreference("ignoring_battery_optimizations")).isChecked());
    }

    @Test
    public void shakeStoresForTheRecordingModeAndAboutShowsTheVersion() throws Exception {
        MainPreferencesActivity settings = openSettings();
        shown(settings).findPreference("shake").performClick();
        PreferenceFragmentCompat shake = shown(next(settings, ShakePreferenceActivity.class));
        shake.findPreference("shake_enable_ui").performClick();
        assertTrue(AppSettings.getBooleanSetting(app, "shake_enable", false));
        AppSettings.putIntPref(app, "recording_mode", 0);       // manual mode has its own switch
        shown(Robolectric.buildActivity(ShakePreferenceActivity.class).setup().get()).findPreference("shake_enable_ui").performClick();
        assertTrue(AppSettings.getBooleanSetting(app, "shake_enable_manual_mode", false));
        ((SeekBarPreference) shake.findPreference("shake_value")).setValue(30);
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt("shake_value", 0));

        shown(settings).findPreference("about").performClick();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(visible(next(settings, AboutActivity.class)).contains(app.getString(R.string.about_version, version)));
    }
}
