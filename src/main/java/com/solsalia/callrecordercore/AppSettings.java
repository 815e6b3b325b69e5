/*
 * Static helpers that keep the app's settings in the default SharedPreferences, build and start
 * intents for the player, sharing, details and settings screens, format durations and timestamps,
 * and gate features on SDK level and device checks. Many audio settings exist twice: a plain key
 * and a "_presets" or "-presets" key. Getters and setters read the automatic_configuration_switch
 * flag on each call to choose between them, so a value written while the flag is off is not seen
 * after it is turned on. Preset managers come from an SDK-level factory through
 * getAudioController. A few static fields hold flags that last only as long as the process.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecordercore.player.AdvancedPlayerActivity;
import com.solsalia.callrecordercore.player.SimplePlayerActivity;
import com.solsalia.callrecordercore.player.SimplePlayerActivityLowLevel;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.solsalia.callrecorderpro.CallRecorderApplication;
import com.solsalia.callrecorderpro.R;
import com.google.android.material.snackbar.Snackbar;

import app.recordings.AppLog;
import app.recordings.AudioSupport;
import app.recordings.DailyLimiter;
import app.recordings.MobileDataWarner;
import app.recordings.RecordingListFragment;
import recordings.TranscriptionState;
import audio.presets.AdvancedPresets;
import audio.presets.BasePresetManager;
import audio.presets.DefaultPresets;
import audio.presets.ExtendedPresets;
import audio.presets.MinimalPresets;
import audio.presets.PresetConfig;
import audio.presets.PresetManager;
import audio.presets.SourcePresets;
import audio.presets.StandardPresets;
import cloud.CloudUtils;
import device.DeviceCapability;
import device.DeviceInfo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppSettings {

    /**
     * "0" below API 29 and "2" from 29 up; applyAppTheme maps 0 to night mode off and 2 to
     * following the system, so newer devices follow the system dark theme until the user picks a
     * theme.
     */
    public static final String DEFAULT_APP_THEME = Build.VERSION.SDK_INT < 29 ? "0" : "2";

	/**
	 * Set by setRestarting and read by isRestarting; it is an in-memory flag only and resets to
	 * false when the process starts.
	 */
	private static boolean restarting = false;
    /**
     * Starts true, so isAccessibilityTranscriptEnabled runs its full check until
     * setAccessibilityReady(false) switches it to the support-only answer.
     */
    private static boolean accessibilityReady = true;

    /**
     * Evaluates to "/sdcard/CallRecordings"; resolveStoragePath swaps the "/sdcard" prefix of such
     * paths for STORAGE_ROOT.
     */
    public static final String RECORDINGS_PATH = String.format("/%s/CallRecordings", "sdcard");

    /**
     * Computed once when the class loads, so if external storage is mounted or becomes writable
     * later this value is not recomputed.
     */
    private static final String STORAGE_ROOT = defaultStorageRoot();

    public enum ScreenType {
            MAIN_SCREEN,
            PLAYER_SCREEN,
            CONVERTER,
            RECORDING_DETAILS_SCREEN,
            CONTACTS_SCREEN,
    }

    /**
     * One-shot flag: setPendingCheck raises it and consumePendingCheck returns true once and
     * clears it.
     */
    private static boolean pendingCheck = false;

    /**
     * Set when the database upgrade added the recordingduration column in this process.
     */
    private static boolean recordingDurationColumnAdded = false;

    /**
     * Read and written only through the class-locked getter and setter below.
     */
    private static int currentScreen = 0;

    private static int launchCount = 0;

    /**
     * From API 29 (Q) it returns the source from the active key set, defaulting to "4". Below Q it
     * returns 0, so the comparison with 6 in usesVoiceCallAudio and updateZeroSamplesFlag never
     * matches there. A stored value that is not a number makes parseInt throw
     * NumberFormatException.
     */
    private static int getAudioSourceSetting(Context context) {
        if (isSdkAtLeast(29)) {
            if (AppSettings.getBooleanSetting(context, "automatic_configuration_switch",
                    false))
                return Integer.parseInt(AppSettings.getStringSetting(context, "audio_source_presets",
                        getDefaultAudioSourceString()));
            return Integer.parseInt(AppSettings.getStringSetting(context, "audio_source",
                    getDefaultAudioSourceString()));
        }
        return 0;
    }

    /**
     * True only for audio method 2 with audio source 6. Below Q both helpers return 0, so the
     * result there is always false.
     */
    public static boolean usesVoiceCallAudio(Context context) {
        int audio_method = getAudioMethodSetting(context);
        int audio_source = getAudioSourceSetting(context);
        if (audio_method == 2) {
            if (audio_source == 6) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: with STORAGE_ROOT "/storage/emulated/0", "/sdcard/CallRecordings/a.amr" becomes
     * "/storage/emulated/0/CallRecordings/a.amr". Only paths that start with "/sdcard/", with the
     * trailing slash, are rewritten. Null, empty and other paths, and every path below API 16,
     * come back unchanged.
     */
    public static String resolveStoragePath(String path) {
        if (isSdkAtLeast(16)) {
            if ((path != null) && (!path.isEmpty())) {
                if (path.indexOf(String.format("/%s/", "sdcard")) == 0) {
                    String otherFolders = path.substring(("/sdcard").length());
                    return String.format("%s%s", STORAGE_ROOT, otherFolders);
                }
            }
        }
        return path;
    }

    /**
     * commit() writes synchronously and blocks the calling thread until the write finishes; the
     * other put helpers in this class do the same.
     */
    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }


	// defines the days in sequence that will trigger next message
    // Numbers represent in milliseconds
    //
    private static final long FUTURE_MSG_DURATIONS[] = new long[]{
            (long)20*24*60*60*1000, // 20 Days
            (long)20*24*60*60*1000, // 20 Days
            (long)20*24*60*60*1000, // 20 Days
    };

    /**
     * The stored index picks an entry of FUTURE_MSG_DURATIONS, each 20 days or 1,728,000,000 ms.
     * An index past the end returns -1, which isFutureMsgDue treats as meaning that no further
     * message is due.
     */
    private static long getFutureMsgDuration(Context c)
    {
        int index = AppSettings.readIntPref(c, "future-msg-duration-index", 0);
        if (index >= FUTURE_MSG_DURATIONS.length)
        {
            return -1;
        }
        else
        {
            return FUTURE_MSG_DURATIONS[index];
        }
    }


    /**
     * Reads the done flag from the key set chosen by automatic_configuration_switch.
     * setVoiceCallTestResult sets it to true and resetVoiceCallState clears it.
     */
    public static boolean isVoiceCallTestDone(Context context)
    {
        if (getBooleanSetting(context, "automatic_configuration_switch", false)) {
            return AppSettings.getBooleanSetting(context,
                    "audio-source-voice-call-test-done-presets", false);
        }
        return AppSettings.getBooleanSetting(context,
                "audio-source-voice-call-test-done", false);
    }


    /**
     * The value is a boxed Long, so passing null throws NullPointerException when it is unboxed
     * for putLong.
     */
    public static void putLongPref(Context context, String key, Long value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Writes to the same key that getLoudnessLevel and getLoudnessLevelKey choose for the current
     * flag value.
     */
    public static void setLoudnessLevel(Context context, int level) {

        if (AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false))
            AppSettings.putIntPref(context, "loudness_level_presets", level);
        else
            AppSettings.putIntPref(context, "loudness_level", level);
    }
    

    /**
     * The first call finds no stored time, stores the current time and returns false, so the first
     * message comes at least one full duration later. This method never moves last-future-msg-time
     * forward, so once due it keeps returning true until another caller stores a new time.
     * Example: with a base time T and index 0, it returns true from T plus 20 days.
     */
    public static boolean isFutureMsgDue(Context c)
    {
        long msg_duration = getFutureMsgDuration(c);

        if (msg_duration == -1)
        {
            return false;
        }
        long last_msg_time = AppSettings.readLongPref(c, "last-future-msg-time", 0L);
        if (last_msg_time == 0)
        {
            // Install current time as base time.
            AppSettings.putLongPref(c, "last-future-msg-time", new Date().getTime());
            return false;
        }

        Date next_msg_time = new Date(last_msg_time + msg_duration);
        Log.d("ServiceUtil", String.format("next msg time = %s", next_msg_time));

        // The delta is used only for the log lines. Example: 125,000 ms left gives 125 seconds,
        // which splits into 2 minutes and 5 seconds and is logged as "Msg in 2:5 minutes" because
        // %d does not pad with zeros.
        long seconds_delta = next_msg_time.getTime() - (new Date()).getTime();
        String negative_seconds = seconds_delta < 0 ? "-" : "";

        seconds_delta = seconds_delta < 0 ? Math.abs(seconds_delta) : seconds_delta;

        seconds_delta /= 1000;
        long minutes_delta = seconds_delta/60;
        seconds_delta = seconds_delta % 60;
        if (minutes_delta == 0)
        {
            Log.d("ServiceUtil", String.format("Msg in %s%d sec", negative_seconds, seconds_delta));
        }
        else
        {
            Log.d("ServiceUtil", String.format("Msg in %s%d:%d minutes", negative_seconds, minutes_delta, seconds_delta));
        }

        // Check if it passed 20 days from last future msg shown
        if (next_msg_time.compareTo(new Date()) < 0)
        {
            return true;
        }
        Log.d("ServiceUtil", "Skip upgrade check");
        return false;
    }

    /**
     * Class-level synchronization pairs this setter with getCurrentScreen, so a value written on
     * one thread is visible to the other.
     */
    static public synchronized void setCurrentScreen(int screen)
    {
        currentScreen = screen;
    }

    public static synchronized int getCurrentScreen()
    {
        return currentScreen;
    }

    /**
     * Returns true at most once per setPendingCheck(true) and resets the flag as it does so.
     */
    public static boolean consumePendingCheck() {
        if (pendingCheck) {
            pendingCheck = false;
            return true;
        }
        return false;
    }

    /**
     * Direction 0 is the incoming side (see getDirectionLabel) and direction 1 is outgoing. With
     * audio method 1 the defaults are fixed at 500 ms and 1000 ms whatever is stored. Otherwise
     * the stored default of the active key set is read, with the same fallbacks. Any other
     * direction returns 0.
     */
    public static int getDelayCallDefault(Context context, int direction)   {

        int value = 0;
        // The flag is passed in, so the method is read from "audio_method_presets" or
        // "audio_method" to match the key set used below.
        int audioMethod = getAudioMethod(context, AppSettings.getBooleanSetting(context,
                "automatic_configuration_switch", false));

        if (audioMethod == 1) {
            if (direction == 0) {
                value = 500;
            } else if (direction == 1)
                value = 1000;
        }
        else if (AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false))   {

            if (direction == 0) {
                value = AppSettings.readIntPref(context, "delay_call_in_default_presets", 500);
            } else if (direction == 1)
                value = AppSettings.readIntPref(context, "delay_call_out_default_presets", 1000);
        }
        else {
            if (direction == 0) {
                value = AppSettings.readIntPref(context, "delay_call_in_default", 500);
            } else if (direction == 1)
                value = AppSettings.readIntPref(context, "delay_call_out_default", 1000);
        }

        return value;
    }

    /**
     * The Wi-Fi prompt: a cloud account is linked, sync is Wi-Fi only and there is no Wi-Fi.
     */
    public static boolean isWifiPromptNeeded(Context context) {
        // Only a linked cloud has a name
        return !CloudUtils.getCloudName(context).isEmpty() && RecordSettings.isSyncWifiOnly(context)
                && !new MobileDataWarner(context).isWifiConnected();
    }

    /**
     * Reports the two stored flags only; both must be true. It does not ask the system whether a
     * service is actually running.
     */
    public static boolean isBackgroundServiceRunning(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("run_in_the_background", false) &&
                prefs.getBoolean("service_run", false);
    }


    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * Returns the stored delay of the active key set and falls back to getDelayCallDefault. The
     * default is computed on every call, even when the key exists. Example: automatic
     * configuration on, audio method 1, no stored "delay_call_out_presets", direction 1 gives
     * 1000.
     */
    public static int getDelayCallSetting(Context context, int direction)   {

        int value = 0;
        if (AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false))   {

            if (direction == 0) {
                value = AppSettings.readIntPref(context, "delay_call_in_presets",
                        getDelayCallDefault(context, 0));
            } else if (direction == 1)
                value = AppSettings.readIntPref(context, "delay_call_out_presets",
                        getDelayCallDefault(context, 1));
        }
        else {
            if (direction == 0) {
                value = AppSettings.readIntPref(context, "delay_call_in",
                        getDelayCallDefault(context, 0));
            } else if (direction == 1)
                value = AppSettings.readIntPref(context, "delay_call_out",
                        getDelayCallDefault(context, 1));
        }

        return value;
    }

    /**
     * Writes to whichever key set is active now. Directions other than 0 and 1 are silently
     * ignored.
     */
    public static void setDelayCallSetting(Context context, int direction, int value)   {
        if (AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false))   {
            if (direction == 0) {
                AppSettings.putIntPref(context, "delay_call_in_presets", value);
            } else if (direction == 1)
                AppSettings.putIntPref(context, "delay_call_out_presets", value);
        }
        else {
            if (direction == 0) {
                AppSettings.putIntPref(context, "delay_call_in", value);
            } else if (direction == 1)
                AppSettings.putIntPref(context, "delay_call_out", value);
        }
    }

    /**
     * One path builds an ACTION_SEND intent. Any other count, including an empty list, builds
     * ACTION_SEND_MULTIPLE. If the single file's URI cannot be made, the intent is null and
     * nothing is shown.
     */
    public static void shareRecordings(Context context, String message_subject, String message_body, List<String> files) {
		Intent intent = null;

        if (files.size() == 1) {
            intent = buildSingleShareIntent(context, files.get(0));
        } else {
            intent = buildMultiShareIntent(context, files);
        }

        if (intent != null) {
            // From API 24 getFileUri returns FileProvider content URIs, so the receiving app needs
            // the read grant. setFlags replaces any flags set earlier on this intent.
            if (DeviceInfo.getSdkVersion() >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setType("audio/*");
            if (!message_subject.isEmpty()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, message_subject);
            }

            if (!message_body.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, message_body);
            }
            // The chooser is started through startActivitySafely, so a missing handler is logged
            // instead of thrown.
            startActivitySafely(context, Intent.createChooser(intent, context.getResources()
                    .getString(R.string.share_recording)), "ServiceUtil");
        }
    }

    /**
     * PowerManager.isIgnoringBatteryOptimizations exists only from API 23, so callers on older
     * devices must not reach this call.
     */
    public static boolean isBatteryUnrestricted(Context context)
    {
		String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }


    /**
     * The order matters: applyVoiceCallPresets turns on automatic configuration and applies preset
     * 2 first. The accessibility settings screen opens only if the service is still off.
     */
    public static void ensureAccessibilityEnabled(Activity activity)
    {
        AppSettings.applyVoiceCallPresets(activity);

        if (!AudioSupport.isAccessibilityServiceEnabled(activity)) {
            AudioSupport.openAccessibilitySettings(activity);
        }
    }

    /**
     * True for API 19 and below; the DeviceInfo instance is not used for the answer.
     */
    public static boolean isLegacyDevice(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        return (DeviceInfo.getSdkVersion() <= 19);
    }

    /**
     * The count is read before the snackbar is posted, so the first call (count 0) shows the trash
     * explanation and later calls show the short deleted text. The counter stops at 100, so it
     * cannot grow without bound. The action opens the recording list with the "trash" action.
     */
    public static void showTrashSnackbar(final Activity activity, final View view) {
        if (activity == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final int count = prefs.getInt("trash-message-counter", 0);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snacbar;
                if (count < 1) {
                    snacbar = Snackbar.make(view, activity.getString(R.string.trash_delete_message),
                            Snackbar.LENGTH_LONG);
                } else {
                    snacbar = Snackbar.make(view, activity.getString(R.string.deleted),
                            Snackbar.LENGTH_LONG);
                }

                snacbar.setAction(R.string.trash,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity,
                                        RecordSettings.getSettings().getRecordingListClass());
                                intent.setAction("trash");
                                startActivitySafely(activity, intent, "ServiceUtil");
                            }
                        });
                snacbar.show();
            }
        });

        final int MAX_TIMES = 100;
        if (count < MAX_TIMES) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("trash-message-counter", count+1);
            editor.commit();
        }
    }

    /**
     * The limit is stored as a string with default "100". new Integer parses it as decimal and
     * throws NumberFormatException for non-numeric text.
     */
    public static int getInboxMaxRecLimit(Context context)    {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String prefString = settings.getString("inbox_max_rec_limit", "100");
        return new Integer(prefString);

    }

    /**
     * Exempt devices never warn. Otherwise the manufacturer is compared, ignoring case, with six
     * names, each built by parseRot13Prefix from a prefix of its literal. It returns true when no
     * name matches or the accessibility service is off. It returns false only for a matching
     * manufacturer with the service on. The non-short-circuit | evaluates every comparison.
     */
    public static boolean shouldShowVendorWarning(Context context) {
		boolean exempt = AudioSupport.isExemptDevice();
        if (exempt) {
            return false;
        }

        DeviceInfo deviceInfo = new DeviceInfo(context);
        boolean dodateConditions = deviceInfo.getManufacturer()
                .equalsIgnoreCase(parseRot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7)) |
                deviceInfo.getManufacturer()
                        .equalsIgnoreCase(parseRot13Prefix("TBBTYRYA_PBAARPGVBA_QRIVPR_YNHAPU", 6)) |
                deviceInfo.getManufacturer()
                        .equalsIgnoreCase(parseRot13Prefix("BARCYHFYN_ONTO_DEVICE_LAUNCH", 7)) |
                deviceInfo.getManufacturer()
                        .equalsIgnoreCase(parseRot13Prefix("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6)) |
                deviceInfo.getManufacturer()
                        .equalsIgnoreCase(parseRot13Prefix("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6));

        boolean warnCondition = deviceInfo.getManufacturer()
                .equalsIgnoreCase(parseRot13Prefix("FBALEBYN_ONTO_DEVICE_LAUNCH", 4));

        if (!(dodateConditions | warnCondition) || !AudioSupport.isAccessibilityServiceEnabled(context)) {
            return true;
        }
        
        return false;
    }


    /**
     * The hint shows only for recordings with an empty lookup key that are not source 3, which
     * getRecordingLabel reports as voice recordings. The snackbar is posted to the UI thread, so
     * this may be called from a worker thread.
     */
    public static void showEditCallDetailsHint(Activity activity, RecordingListFragment fragment, View view, RecordingEntry fileProperties)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (fileProperties.getLookupKey().isEmpty() && !fileProperties.hasSourceThree())   {

            activity.runOnUiThread(new EditSnackbarRunnable(view, activity, fragment, fileProperties));
        }
    }

    /**
     * "en_US" gives Locale("en", "US") and "en" gives Locale("en"). Parts after the second are
     * dropped, so "sr_RS_Latn" gives sr and RS. "en_" splits to ["en"] because split drops
     * trailing empty strings, so split[1] throws ArrayIndexOutOfBoundsException.
     */
    public static Locale parseLocale(String languageString) {
        Locale locale = null;
        if (languageString.contains("_")) {
            String[] split = languageString.split("_");
            locale = new Locale(split[0], split[1]);
        }
        else {
            locale = new Locale(languageString);
        }
        return locale;
    }

    /**
     * Posts to the UI thread and anchors the snackbar on the activity's content root, so no
     * particular layout view is needed.
     */
    public static void showSpeechToTextDisabled(final Activity activity) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(
                        R.string.speech_to_text_is_disabled), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    public static boolean isVendorAccessibilityAvailable(Context context)     {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        DeviceCapability deviceCapability = new DeviceCapability(deviceInfo);
        // Both the manufacturer check and API 23 or later must hold.
        return (deviceCapability.isManufacturerConnection3() && isMarshmallowOrLater());
    }

    /**
     * From API 26 the service is started as a foreground service. The platform then requires the
     * service to call startForeground promptly, or the system stops it with an error.
     */
    public static void startServiceCompat(Context appContext, Intent serviceIntent) {
        if (isOreoOrLater()) {
            appContext.startForegroundService(serviceIntent);
        } else {
            appContext.startService(serviceIntent);
        }
    }


	/**
	 * Falls back to getDefaultLoudness (0) when the key of the active set is missing.
	 */
	public static int getLoudnessLevel(Context c)
    {
        if (AppSettings.getBooleanSetting(c, "automatic_configuration_switch", false))
            return AppSettings.readIntPref(c, "loudness_level_presets", getDefaultLoudness());

         return AppSettings.readIntPref(c, "loudness_level", getDefaultLoudness());
    }

    /**
     * Holds only on API 23 exactly, and only for one of the four manufacturer checks.
     */
    public static boolean needsAutoStartCheck(Context context) {
		DeviceInfo deviceInfo = new DeviceInfo(context);
        DeviceCapability deviceCapability = new DeviceCapability(deviceInfo);
        return  (DeviceInfo.getSdkVersion() == 23 &&
                (deviceCapability.isManufacturerConnection3() ||
                deviceCapability.isManufacturerOnto4() ||
                deviceCapability.isManufacturerConnection2() ||
                deviceCapability.isManufacturerMode()));
    }

    /**
     * Names an explicit component in another package. If that package is missing, starting this
     * intent throws ActivityNotFoundException, which startActivitySafely catches.
     */
    public static Intent getAutoStartIntent()   {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        return intent;
    }

    /**
     * The type comes from the URI string's extension; an unknown or missing extension yields null.
     */
    private static String getMimeType(Uri uri) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return type;
    }

    /**
     * Below API 29 it returns false without touching the stored flag. The target is true only when
     * the accessibility service is off, voice-call audio is in use and recording_mode is 1 (its
     * default). The preference is written only when the value changes. On a switch to true, the
     * daily limiter is reset so the notification can be shown again today.
     */
    public static boolean updateAccessibilityMsgFlag(Context context) {
        if (DeviceInfo.getSdkVersion() < 29)
            return false;

        int recordingMode = AppSettings.readIntPref(context, "recording_mode", 1);

        boolean currentFlagState = AppSettings.getBooleanSetting(context, "show_msg_need_accessibility_permission", false);
        boolean targetFlagState = false;
        if (!AudioSupport.isAccessibilityServiceEnabled(context)) {

            if (AppSettings.usesVoiceCallAudio(context)) {
                if (recordingMode == 1) {
                    targetFlagState = true;
                }
            }
        }

        if (currentFlagState != targetFlagState) {
            if (targetFlagState) {
                new DailyLimiter(context, "accessibility_notification_day_counter").reset();
            }
            AppSettings.putBooleanPref(context, "show_msg_need_accessibility_permission", targetFlagState);
        }

        return targetFlagState;
    }

    private static String getAudioMimeType(Uri uri) {

        String type = null;

        type = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());
        if (type.toUpperCase().contains("3GP")) {
            type = "video/3gpp";

        } else if (type.toUpperCase().contains("AMR")) {
            type = "audio/amr";

        } else if (type.toUpperCase().contains("WAV")) {
            type = "audio/wav";

        } else if (type.toUpperCase().contains("AAC")) {
            type = "audio/aac";
        }

        else if (type.toUpperCase().contains("M4A") || type.toUpperCase().contains("MP4"))
            type = "audio/mpeg";

        else
            type = "audio/amr";
        return type;
    }


    /**
     * Reads the enabled flag of the active key set; setVoiceCallTestResult stores it.
     */
    public static boolean isVoiceCallEnabled(Context context)   {
        if (getBooleanSetting(context, "automatic_configuration_switch", false)) {
            return AppSettings.getBooleanSetting(context,
                    "audio-source-voice-call-enabled-presets", false);
        }
        return AppSettings.getBooleanSetting(context,
                "audio-source-voice-call-enabled", false);
    }

    public static Intent getPlayerPrefsIntent(Context context)
	{
        // The "action" extra tells MainPreferencesActivity which page to open; getRunningIntent
        // uses the same extra with "running".
        Intent playerPrefsIntent = new Intent(context, MainPreferencesActivity.class);
        playerPrefsIntent.putExtra("action", "player_prefs");
        return playerPrefsIntent;
    }

    /**
     * An empty language falls back to RecordSettings.currentLocale, whose toString() has the
     * "xx_YY" form parseLocale expects. The JVM default locale is set even when context or its
     * resources are null.
     */
    public static void setAppLocale(Context context, String language) {
        // A null language throws NullPointerException here, before any locale is set.
        if (language.equals("")) {
            language = RecordSettings.currentLocale.toString();
        }
        Locale locale = parseLocale(language);
        Locale.setDefault(locale);
        // A fresh Configuration with only the locale set is passed to updateConfiguration on the
        // context's resources.
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        if (context != null) {
            if (context.getResources() != null) {
                context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            }
        }
    }

    /**
     * The extra keys do not follow the parameter names: callType is stored under "duration",
     * direction under "call_type", audioSource under "recordingmode" and isVoicePlaying under
     * "is_clip". The player reads by key, so keep the keys unchanged when renaming parameters.
     */
    public static Intent putRecordingExtras(Context context, Intent intent, String filename_for_android_id_only,
                                            int tag, String phoneNumber, String filepath, int callType, int direction,
                                            int audioSource, boolean isVoicePlaying)
    {
        intent.putExtra("id", tag);
        intent.putExtra("contactkey", phoneNumber);
        intent.putExtra("filepath", filepath);
        intent.putExtra("name", filename_for_android_id_only);
        intent.putExtra("duration", callType);
        intent.putExtra("call_type", direction);
        intent.putExtra("recordingmode", audioSource);
        intent.putExtra("is_clip", isVoicePlaying);
        return intent;
    }

    public static void applyAppTheme(Context context)   {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Values 0 to 3 map to the four night modes. Any other number leaves the current mode as
        // it is, and non-numeric text makes parseInt throw.
        int theme = Integer.parseInt(prefs.getString("app-theme", DEFAULT_APP_THEME));
        switch (theme) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 3:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                break;

        }
    }

    /**
     * Clears the Android 10 configuration flag and the zero-samples flags, then sets
     * automatic_configuration_switch before applyPresetAt(2, ...), so settings read after this
     * call come from the "_presets" keys. When called from MainActivity, it drops the head of
     * primaryMessages and refreshes the message view.
     */
    public static void applyVoiceCallPresets(Context context) {
        AppSettings.putBooleanPref(context, "apply_android_10_configuration", false);
        resetZeroSamplesFlags(context);

        PresetManager manager = getAudioController(context);
        AppSettings.putBooleanPref(context, "automatic_configuration_switch", true);
        manager.applyPresetAt(2, true, true);
        if (context instanceof MainActivity) {
            MainActivity mainActivity = ((MainActivity) context);
            mainActivity.primaryMessages.poll();
            mainActivity.updateMessageView();
        }
    }

    
    /**
     * Does nothing while the saved preset index is 0. Otherwise it looks up the index that matches
     * the stored preset source and method, and reapplies it when the saved index differs, so the
     * saved index and the stored pair agree again.
     */
    public static void syncAudioMethod(Context context) {
        PresetManager audioController = AppSettings.getAudioController(context);
        int current = audioController.getSavedPresetIndex();
        if (current != 0) {
            int audioSourceSetting = Integer.parseInt(AppSettings.getStringSetting(context,
                    "audio_source_presets", AppSettings.getDefaultAudioSourceString()));

            int audioMethodSetting = Integer.parseInt(AppSettings.getStringSetting(context,
                    "audio_method_presets", AppSettings.getDefaultAudioSourceString()));

            int saved_index = audioController.indexOfPreset(audioSourceSetting,
                    audioMethodSetting);

            if (saved_index != current) {
                audioController.applyPresetIndex(saved_index, true);
            }
        }
    }
    
    /**
     * Uses the external storage directory only when it is mounted and writable; otherwise it falls
     * back to "/sdcard".
     */
    private static String defaultStorageRoot() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED) &&
                Environment.getExternalStorageDirectory().canWrite()) {

            // We can read and write the media
            return String.format("%s", Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return String.format("/%s", "sdcard");
    }

    /**
     * Opens the system details page for this package. startActivity is called directly, so a
     * missing handler throws here.
     */
    public static void openAppSettings(Context context)    {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        settingsIntent.setData(uri);
        context.startActivity(settingsIntent);
    }

    /**
     * Chooses the preset family by API level: below 11 Minimal, 11 to 22 Standard, 23 to 24
     * Advanced, 25 to 27 Source, 28 Extended, and 29 or later Default.
     */
    private static BasePresetManager newAudioRecorderFactory(Context appContext) {
        DeviceInfo deviceInfo = new DeviceInfo(appContext);
        if (DeviceInfo.getSdkVersion() < 11) {
            return MinimalPresets.getInstance(appContext);
        } else if (DeviceInfo.getSdkVersion() < 23) {
            return StandardPresets.getInstance(appContext);
        } else if (DeviceInfo.getSdkVersion() < 25) {
            return AdvancedPresets.getInstance(appContext);
        } else if (DeviceInfo.getSdkVersion() < 28) {
            return SourcePresets.getInstance(appContext);
        } else if (DeviceInfo.getSdkVersion() < 29) {
            return ExtendedPresets.getInstance(appContext);
        } else {
            return DefaultPresets.getInstance(appContext);
        }
    }

    /**
     * A preset family is chosen on each call through the factory above before its preset manager
     * is returned.
     */
    public static PresetManager getAudioController(Context context) {
        return newAudioRecorderFactory(context).getPresetManager();
    }

    /**
     * The activity's Application must be CallRecorderApplication, or the cast throws
     * ClassCastException.
     */
    public static void postToExecutor(Activity activity, Runnable runnable)
    {
        CallRecorderApplication application = (CallRecorderApplication) activity.getApplication();
        application.executor.execute(runnable);
    }

    /**
     * Reads the file's duration only when the player position is above 0; 0 or a negative position
     * returns -1 without opening the file.
     */
    public static int getDurationIfPositive(Context context, int playerPosition, String recordingUri) {
        if (playerPosition > 0) {
            return readFileDuration(context, recordingUri);
        }
        return -1;
    }

    /**
     * A null entry does nothing. Fields are passed by position, and their names shift along the
     * chain: getKind ends up under the "duration" extra, getCategory under "call_type", getSource
     * under "recordingmode" and isPositionSet under "is_clip".
     */
    public static void playRecordingItem(Context context, RecordingEntry fileProperties) {
        if (fileProperties != null) {
            playRecording(context, fileProperties.resolvePath(context), fileProperties.getName(), fileProperties.getRecordingNumber(),
                    fileProperties.getPrefix(), fileProperties.getFilePath(), fileProperties.getKind(),
                    fileProperties.getCategory(), fileProperties.getSource(),
                    fileProperties.isPositionSet());
        }
    }

    /**
     * Both hour formats are the same, so any duration of an hour or more shows h:mm:ss and
     * anything shorter shows m:ss. Example: 3,725,000 ms gives "1:02:05" and 65,000 ms gives
     * "1:05".
     */
    public static String formatDurationHms(long durationInMilliseconds) {
        String fmt_hms, fmt_ms, fmt_s;
        fmt_hms = fmt_ms = "%d:%02d:%02d";
        fmt_s = "%d:%02d";
        String result = formatDuration(durationInMilliseconds, fmt_hms,  fmt_ms,  fmt_s);
        return result;
    }

    /**
     * From 10 hours up, "%d:%02d" shows hours and minutes, because String.format ignores the extra
     * seconds argument; 36,000,000 ms gives "10:00". From 1 to 9 hours it shows "1:30h" for
     * 5,400,000 ms. Under an hour, 65,000 ms gives "01:05".
     */
    public static String formatDurationShort(long durationInMilliseconds) {
        return formatDuration(durationInMilliseconds, "%d:%02d", "%d:%02dh", "%02d:%02d");
    }

    /**
     * Duration label of a recording; the stored duration is in milliseconds.
     */
    public static String getKindLabel(int durationInMilliseconds) {
        return formatDurationShort(durationInMilliseconds);
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getPath();
    }

    /**
     * The player screen for the player chosen in the settings; also the target of the player
     * notification's content intent.
     */
    public static Class<?> getPlayerActivityClass(Context context)
    {
        // The migration prompt takes precedence over the player chosen in "audio-player-impl". Any
        // value other than "player-custom", including the empty default, selects
        // SimplePlayerActivity.
        if (RecordSettings.needsMigrationPrompt(context))
        {
            return AdvancedPlayerActivity.class;
        }
        else if (AppSettings.getStringSetting(context, "audio-player-impl", "")
                .equals("player-custom"))
        {
            return SimplePlayerActivityLowLevel.class;
        }
        else
        {
            return SimplePlayerActivity.class;
        }
    }

    public static void startPlayerActivity(Context context, String name_for_android_id_only,
                                            int tag, String phoneNumber, String filepath, int duration,
                                            int callType, int direction, boolean isVoicePlaying)
    {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context such as a service start the player.
        // CLEAR_TOP brings an existing player instance to the top instead of stacking another.
        Intent playIntent = new Intent(context, getPlayerActivityClass(context));
        playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        playIntent = putRecordingExtras(context, playIntent, name_for_android_id_only, tag,
                phoneNumber, filepath, duration, callType, direction, isVoicePlaying);

        startActivitySafely(context, playIntent, "ServiceUtil");
    }

    /**
     * A duration of -1 is treated as 0. Ten hours or more use fmt_hms, one to nine hours use
     * fmt_ms, and anything under an hour is split here into minutes and seconds for fmt_s.
     */
    private static String formatDuration(long durationInMilliseconds, String fmt_hms, String fmt_ms, String fmt_s) {
        long duration = durationInMilliseconds;
        duration = (duration == -1) ? 0 : duration;
        long hours = (duration) / (1000 * 60 * 60);
        String result;
        if (hours >= 10) {
            result = formatDurationWithFormat(duration, fmt_hms);
        } else if (hours != 0) {
            String fmt_hms2 = fmt_ms;
            result = formatDurationWithFormat(duration, fmt_hms2);
        } else {
            String fmt_hms3 = fmt_s;

            long minutes = (duration % (1000 * 60 * 60)) / (1000 * 60);
            long seconds = ((duration % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
            result = String.format(fmt_hms3, minutes, seconds);
        }
        return result;
    }

    /**
     * An empty path returns -1 at once. MediaPlayer.create returns null when it cannot open the
     * URI; the following getDuration call then throws NullPointerException, which the final catch
     * swallows, so the result stays -1.
     */
    static public int readFileDuration(Context c, String recording_path) {
        int duration = -1;

        if (recording_path.isEmpty()) {
            return duration;
        }
        MediaPlayer mediaPlayer = null;

        try {
            mediaPlayer = MediaPlayer.create(c, Uri.parse(recording_path));
            duration = mediaPlayer.getDuration();
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (IllegalArgumentException | IllegalStateException e) {
            AppLog.logErrorWithThrowable("ServiceUtil", "Faild to  get duration from file", e);

        } catch (Throwable e) {
            // Any other failure leaves the duration as read so far
        }

        return duration;
    }

    public static void playRecording(Context context, String name_for_android_id_only, String recordingName,
                                        int tag, String phoneNumber, String filepath,
                                        int callType, int direction, int audioSource,
                                        boolean isVoicePlaying) {

        // The first name wins unless it is empty, in which case recordingName is used.
        String filename_for_android_id_only = name_for_android_id_only.isEmpty() ? recordingName : name_for_android_id_only;

        startPlayerActivity(context, filename_for_android_id_only, tag, phoneNumber,
                        filepath, callType, direction, audioSource, isVoicePlaying);
    }

    /**
     * Paths whose URI cannot be built are dropped without notice, so the stream list may be
     * shorter than the input or empty.
     */
    private static Intent buildMultiShareIntent(Context context, List<String> filepaths) {
        Intent intent;
		intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> files = new ArrayList<Uri>();
        for (String path : filepaths) {
            Uri uri = getFileUri(context, path);
            if (uri != null) {
                files.add(uri);
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

        return intent;
    }

    public static void openWithExternalPlayer(final Activity activity, String filepath) {
        Context context = activity;
        final Context appContext  = context;

        File file = new File(filepath);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        if (DeviceInfo.getSdkVersion() >= 24) {
            AppLog.logDebug("ServiceUtil", "Playing external player: SDK >= 24");
            Uri uri = FileProvider.getUriForFile(activity,
                    String.format("%s.%s", activity.getApplicationContext().getPackageName(), "fileprovider"), file);
            String mimeType = getMimeType(uri);

            intent.setDataAndType(uri, mimeType);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {
            AppLog.logDebug("ServiceUtil", "Playing external player: SDK <= 23");
            Uri uri = Uri.fromFile(file);
            String mimeType = getAudioMimeType(uri);
            intent.setDataAndType(uri, mimeType);
        }

        try {
            activity.startActivity(intent);

        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = appContext.getResources().getString(R.string.failed_to_play) + "!" + "\n"
                            + appContext.getResources().getString(R.string.please_use_external_player);
                    android.widget.Toast.makeText(appContext, message,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Passes whole hours, the minutes left within the hour and the seconds left within the minute.
     * Example: 3,725,000 ms gives 1, 2 and 5.
     */
    private static String formatDurationWithFormat(long millis, String timeFormat) {
        // format Hours:Minutes:Seconds
        return String.format(timeFormat,
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Returns null when no URI can be made for the path; shareRecordings then skips sharing.
     */
    private static Intent buildSingleShareIntent(Context context, String filepath) {

        Intent intent;
		intent = new Intent(Intent.ACTION_SEND);
        Uri uri = getFileUri(context, filepath);
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else {
            intent = null;
        }
        return intent;
    }

    /**
     * Keeps everything up to and including the last dot and appends name, so "/a/B.AMR" with "amr"
     * gives "/a/B.amr". With no dot, the kept part is empty and only name is returned.
     */
    private static String replaceFileName(String filePath, String name) {
        String extension = filePath.substring(0, filePath.lastIndexOf(".")+1);
        return String.format("%s%s", extension, name);
    }

    /**
     * Accepts "h:m" or "h:m:s". Example: "1:30" gives 5,400,000 and "0:02:05" gives 125,000. Text
     * without a colon returns -1, parts after the third are ignored, and non-numeric parts throw
     * NumberFormatException. The int arithmetic overflows past about 596 hours.
     */
    public static int parseTimeToMillis(String time) {
		int milliseconds = -1;
        String[] parts = time.split(":");
        if (parts.length > 1) {
            milliseconds = Integer.valueOf(parts[0])*3600 * 1000 + Integer.valueOf(parts[1]) * 60 * 1000;
            if (parts.length == 3) {
                milliseconds += Integer.valueOf(parts[2]) * 1000;

            }
            return milliseconds;
        }

        return milliseconds;
    }

    /**
     * Does the same clearing and message refresh as applyVoiceCallPresets but leaves the automatic
     * switch and the presets unchanged.
     */
    public static void resetAppConfiguration(Context context)    {

        AppSettings.putBooleanPref(context, "apply_android_10_configuration", false);
        resetZeroSamplesFlags(context);
        if (context instanceof MainActivity) {
            MainActivity mainActivity = ((MainActivity) context);
            mainActivity.primaryMessages.poll();
            mainActivity.updateMessageView();
        }
    }

    
	public static boolean isIceCreamOrLater() {
        return DeviceInfo.getSdkVersion() >= 14;
    }

    /**
     * Below API 11 the text goes through the older text clipboard; otherwise it is stored as a
     * plain-text ClipData. The toast shows in both cases.
     */
    public static void copyDeviceInfo(Context context)    {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        final String infoBlock = deviceInfo.buildReport();

        if (isSdkBelow(Build.VERSION_CODES.HONEYCOMB)) {
            copyToClipboardLegacy(context, infoBlock);
        } else {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Device info", infoBlock);
            clipboard.setPrimaryClip(clip);
        }

        Toast.makeText(context, context.getResources().getString(R.string.copied_to_clipboard),
                Toast.LENGTH_LONG).show();

    }

    public static Intent getMainActivityIntent(Context context) {
        // The target class comes from the RecordSettings singleton's getMainActivityClass.
        return new Intent(context, RecordSettings.getSettings().getMainActivityClass());
    }
    
    @SuppressWarnings("deprecation")
    private static void copyToClipboardLegacy(Context context, String text) {
        android.text.ClipboardManager clipboard =
                (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    /**
     * Gives twelve digits in ddMMyyHHmmss form, formatted in the English locale, followed by the
     * raw time zone offset in whole hours, which ignores daylight saving. Conversion truncates, so
     * a +5:30 zone appends "5" and a zone behind UTC appends a minus sign, such as "-5".
     */
    public static String getTimestampForFilename()  {
        GregorianCalendar cal = new GregorianCalendar();
        int offset = cal.getTimeZone().getRawOffset();
        String temp = String.valueOf(TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS));

        String current_date = DateFormat.format("ddMMyyHHmmss", new Date()).toString();
        Date date_time = new Date();
        return String.format("%s%s", new SimpleDateFormat("ddMMyyHHmmss", Locale.ENGLISH).format(date_time), temp);
    }

    /**
     * Uses Android's DateFormat, so unlike getTimestampForFilename the digits follow the device
     * locale.
     */
    public static String getDateStamp() {
        return DateFormat.format("ddMMyy", new Date()).toString();
    }

    public static boolean isMarshmallowOrLater() {
		return DeviceInfo.getSdkVersion() >= 23;
    }

    public static void resetVoiceCallState(Context context, boolean isPresetMode)    {

        // Clears the enabled flag, the done flag and the counter of one key set only; the other
        // set is left unchanged.
        if (isPresetMode) {
            AppSettings.putBooleanPref(context, "audio-source-voice-call-enabled-presets", false);
            AppSettings.putBooleanPref(context, "audio-source-voice-call-test-done-presets", false);
            AppSettings.putIntPref(context, "audio-source-voice-call-test-counter-presets", 0);
        }
        else {
            AppSettings.putBooleanPref(context, "audio-source-voice-call-enabled", false);
            AppSettings.putBooleanPref(context, "audio-source-voice-call-test-done", false);
            AppSettings.putIntPref(context, "audio-source-voice-call-test-counter", 0);
        }
    }


	/**
	 * Sets the loudness level to 1 through the preset manager, then clears the voice-call result
	 * of the same key set so that the test runs again.
	 */
	public static void startVoiceCallChecker(Context appContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        boolean isPresetMode = AppSettings.getBooleanSetting(appContext, "automatic_configuration_switch",
                false);

        AppLog.logDebug("AudioRecorder", "Preset flag: " + String.valueOf(isPresetMode));

        PresetManager manager = getAudioController(appContext);
        manager.applyLoudnessLevel(1, isPresetMode);

        resetVoiceCallState(appContext, isPresetMode);
        AppLog.logDebug("ServiceUtil", "VoiceCall checker is enabled");

    }

    /**
     * An all-uppercase extension is lowercased before the File is built. From API 24 a
     * FileProvider URI is returned. A null context, an empty package name or a path outside the
     * provider's paths gives null, and the last of these is logged.
     */
    private static Uri getFileUri(Context context, String filepath) {
		Uri uri = null;
        String extension = getFileExtension(filepath);
        if (extension.equals(extension.toUpperCase())) {
            filepath = replaceFileName(filepath, extension.toLowerCase());
        }
        File file = new File(filepath);

        if (DeviceInfo.getSdkVersion() >= 24) {
            try {
                if (context != null) {
                    String packageName = context.getApplicationContext().getPackageName();
                    if ((packageName != null) && (!packageName.isEmpty())) {
                        uri = FileProvider.getUriForFile(context,
                                String.format("%s.%s", packageName, "fileprovider"), file);
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e("ServiceUtil", "IllegalArgumentException in getUriForFile", e);
            }
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Only from Android Q; on older devices both flags are left as they are.
     */
    public static void resetZeroSamplesFlags(Context context)   {
        if (AppSettings.isSdkAtLeast(Build.VERSION_CODES.Q))  {
            setZeroSamplesTest(context, false);
            setZeroMsgConfiguration(context, false);
        }
    }

    /**
     * Only sets the zero-samples test flag, never clears it. With the accessibility service off,
     * it is raised for preset index 0, or for audio method 2 with any source other than 6.
     */
    public static void updateZeroSamplesFlag(Context context)   {
        if (AppSettings.isSdkAtLeast(Build.VERSION_CODES.Q))  {
			int audio_method = getAudioMethodSetting(context);
            int audio_source = getAudioSourceSetting(context);
            int preset_index = AppSettings.getAudioController(context).getSavedPresetIndex();

            if (!AudioSupport.isAccessibilityServiceEnabled(context)) {
                if (preset_index == 0) {
                    setZeroSamplesTest(context, true); // Disable
                }
                else if (audio_method == 2) {
                    if (audio_source != 6) {
                        setZeroSamplesTest(context, true); // Disable
                    }
                }
            }
        }
    }

    /**
     * Reads the counter of the active key set. incrementVoiceCallTestCounter writes it, and both
     * setVoiceCallTestResult and resetVoiceCallState zero it.
     */
    public static int getVoiceCallTestCounter(Context context)   {
        if (getBooleanSetting(context, "automatic_configuration_switch", false)) {
            return AppSettings.readIntPref(context,
                    "audio-source-voice-call-test-counter-presets", 0);
        }
        return AppSettings.readIntPref(context,
                "audio-source-voice-call-test-counter", 0);

    }

    /**
     * Finishes the main screen, starts a fresh one, closes the preferences screen, then finishes
     * the calling activity. Any exception is only logged, so a failure can leave some of these
     * screens open.
     */
    public static void restartApp(final Activity activity) {
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            Intent mStartActivity = getMainActivityIntent(activity);
            MainActivity.finishMainActivity();
            AppSettings.startActivitySafely(activity, mStartActivity, "ServiceUtil");
            MainPreferencesActivity.finishPreferencesActivity();

            activity.finish();
        } catch (Exception e) {
            AppLog.logDebug("ServiceUtil", "Failed to restart app");
        }
    }

    /**
     * Stores the result, marks the test as done and zeroes the counter in the active key set.
     */
    public static void setVoiceCallTestResult(Context context, boolean result)   {
        if (getBooleanSetting(context, "automatic_configuration_switch", false)) {
            AppSettings.putBooleanPref(context, "audio-source-voice-call-enabled-presets",
                    result);
            AppSettings.putBooleanPref(context, "audio-source-voice-call-test-done-presets",
                    true);
            AppSettings.putIntPref(context, "audio-source-voice-call-test-counter-presets", 0);

        }
        else   {
            AppSettings.putBooleanPref(context, "audio-source-voice-call-enabled", result);
            AppSettings.putBooleanPref(context, "audio-source-voice-call-test-done", true);
            AppSettings.putIntPref(context, "audio-source-voice-call-test-counter", 0);
        }
    }

    /**
     * Shifts only ASCII letters by 13 places and leaves every other character as it is, so
     * applying it twice returns the input.
     */
    public static String rot13(String input) {
        StringBuilder sb = new StringBuilder();
        for (char c : input.toCharArray()) {
            if      (c >= 'a' && c <= 'm') c += 13;
            else if (c >= 'A' && c <= 'M') c += 13;
            else if (c >= 'n' && c <= 'z') c -= 13;
            else if (c >= 'N' && c <= 'Z') c -= 13;
            sb.append(c);
        }
        return sb.toString();
    }
    

    /**
     * Runs only when "immediate_action" is on and the database has a latest standard entry. As in
     * putRecordingExtras, the extra keys differ from the getter names (for example getDuration
     * under "contactid" and getKind under "duration"), and the receiver reads them by key.
     * "count_down" is always true here.
     */
    public static void openRecordingDetailsImmediately(Context context, CallDatabase fileManager)    {
        if (getBooleanSetting(context, "immediate_action",
                false))    {
            Intent recordingDetailsIntent = new Intent(context, RecordingDetailsActivity.class);
            recordingDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            RecordingEntry fileProperties = fileManager.getLatestStandard();
            if (fileProperties != null) {
                recordingDetailsIntent.putExtra("name", fileProperties.resolvePath(context));
                recordingDetailsIntent.putExtra("phoneNumber", fileProperties.getLookupKey());
                recordingDetailsIntent.putExtra("time", fileProperties.getDate().getTime());
                recordingDetailsIntent.putExtra("path", fileProperties.getFilePath());
                recordingDetailsIntent.putExtra("id", fileProperties.getRecordingNumber());
                recordingDetailsIntent.putExtra("contactkey", fileProperties.getPrefix());
                recordingDetailsIntent.putExtra("contactid", fileProperties.getDuration());
                recordingDetailsIntent.putExtra("status", fileProperties.getCallType());
                recordingDetailsIntent.putExtra("call_type", fileProperties.getCategory());

                recordingDetailsIntent.putExtra("duration", fileProperties.getKind());
                recordingDetailsIntent.putExtra("cloud_location", fileProperties.getState());
                recordingDetailsIntent.putExtra("cloud_path", fileProperties.getRelativePath());
                recordingDetailsIntent.putExtra("cloud_meta_path", fileProperties.getLabel());
                recordingDetailsIntent.putExtra("editable", fileProperties.getMediaType());
                recordingDetailsIntent.putExtra("recordingmode", fileProperties.getSource());
                recordingDetailsIntent.putExtra("count_down", true);

                startActivitySafely(context, recordingDetailsIntent, "ServiceUtil");
            }
        }
    }

    /**
     * Null arguments are logged instead of started, and ActivityNotFoundException is caught. Other
     * exceptions such as SecurityException propagate; startActivityCatchSecurity covers that one.
     */
    public static void startActivitySafely(Context context, Intent intent, String tag) {
		try {
            if (context != null && intent != null) {
                context.startActivity(intent);
            }
            else {
                Log.d(tag, "Failed to start activity");
            }
        } catch (android.content.ActivityNotFoundException e) {
            Log.e(tag, "Failed to start activity", e);
        }
    }

    public static void applyToolbarTint(Activity activity, boolean useDarkIcons)    {
        // Acts only below API 21 and only when useDarkIcons is true; both the title and the up
        // arrow get the same dark text colour.
        if (DeviceInfo.getSdkVersion() < 21) {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            if (useDarkIcons) {
                toolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.abc_primary_text_material_dark));
                Drawable upArrow = ContextCompat.getDrawable(activity, 2131230886);
                upArrow.setColorFilter(ContextCompat.getColor(activity, R.color.abc_primary_text_material_dark),
                        PorterDuff.Mode.SRC_IN);
                toolbar.setNavigationIcon(upArrow);
            }
        }
    }

    public static void applyDefaultToolbarTint(Activity activity) {
        applyToolbarTint(activity, true);
    }

    /**
     * Reads the stored count and writes it back plus one; getHuaweiZeroCounter reads it and
     * resetHuaweiZeroCounter sets it back to 0.
     */
    public static void incrementHuaweiZeroCounter(Context context) {
        int counter = readIntPref(context, "huawei_zero_recording_counter", 0);
        putIntPref(context, "huawei_zero_recording_counter", ++counter);
    }

    public static void startActivityCatchSecurity(Context context, Intent intent, String tag) {
        try {
            AppSettings.startActivitySafely(context, intent, tag);
        } catch (SecurityException e) {
            Log.e(tag, "Failed to start activity", e);
        }
    }

    /**
     * Returns 0 when the current theme does not define the attribute.
     */
    public static int getThemeResourceId(
             Context context, int themeAttribute) {
        TypedArray themeTypedArray =
                context.getTheme().obtainStyledAttributes(new int[] {themeAttribute});

        int themeResourceId = themeTypedArray.getResourceId(
                0 /* index */, 0 /* default */);

        return themeResourceId;
    }

    /**
     * Stores the caller's value plus one without rereading the preference; passing 2 stores 3 in
     * the active key set.
     */
    public static void incrementVoiceCallTestCounter(Context context, int counter)   {
        if (getBooleanSetting(context, "automatic_configuration_switch", false)) {
            AppSettings.putIntPref(context, "audio-source-voice-call-test-counter-presets", ++counter);
        }
        else {

            AppSettings.putIntPref(context, "audio-source-voice-call-test-counter", ++counter);
        }
    }

    public static Intent getRunningIntent(Context context) {
		Intent intent = null;
        intent = new Intent(context, MainPreferencesActivity.class);
        intent.putExtra("action", "running");

        return intent;
    }

    /**
     * "a.b.AMR" gives "AMR". A name without a dot gives the whole string, and a trailing dot gives
     * an empty string.
     */
    private static String getFileExtension(String filename) {
		int pos = filename.lastIndexOf(".");
        return filename.substring(pos + 1, filename.length());
    }

	public static void sendLocalBroadcast(Context context, Intent intent)    {
        LocalBroadcastManager bp = LocalBroadcastManager.getInstance(context);
        bp.sendBroadcast(intent);
    }

    private static String readStringPref(Context context, String key, String defaultValue)   {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(key, defaultValue);
        return value;
    }


    /**
     * Reads Build.VERSION.SDK_INT directly, while most checks here go through
     * DeviceInfo.getSdkVersion.
     */
    public static boolean isOreoOrLater()   {
        return Build.VERSION.SDK_INT >= 26;
    }

	private static int readIntPref(Context context, String key, int defaultValue)   {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value = prefs.getInt(key, defaultValue);
        return value;
    }

    /**
     * With "player-custom" stored, getPlayerActivityClass picks SimplePlayerActivityLowLevel
     * unless the migration prompt applies.
     */
    public static void enablePlayerLowLevel(Context context) {
        AppSettings.putBooleanPref(context, "player_low_level", true);
        AppSettings.putStringPref(context, "audio-player-impl", "player-custom");
    }

    /**
     * Both key sets fall back to getDefaultAudioMethod (1); non-numeric text throws
     * NumberFormatException.
     */
    public static int getAudioMethod(Context context, boolean presetMode) {
        int value = 0;
        if (presetMode) {
            value = Integer.parseInt(AppSettings.getStringSetting(context, "audio_method_presets",
                    String.valueOf(AppSettings.getDefaultAudioMethod())));
        } else {
            value = Integer.parseInt(AppSettings.getStringSetting(context, "audio_method",
                    String.valueOf(AppSettings.getDefaultAudioMethod())));
        }

        return value;
    }

    private static Long readLongPref(Context context, String key, Long defaultValue)   {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Long value = prefs.getLong(key, defaultValue);
        return value;
    }

    public static void autoEnableLowLevelPlayer(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        DeviceCapability deviceCapability = new DeviceCapability(deviceInfo);

        // Applies only from API 24 and only on devices for which isManufacturerOnto holds.
        if ((DeviceInfo.getSdkVersion() >= 24) &&
                deviceCapability.isManufacturerOnto()) {
            enablePlayerLowLevel(context);
        }
    }

    /**
     * Unlike getAudioSourceSetting there is no API-level check, so the stored value, or "4" by
     * default, is returned on every version.
     */
    public static int getAudioSource(Context context) {
        if (AppSettings.getBooleanSetting(context, "automatic_configuration_switch",
                false))
            return Integer.valueOf(AppSettings.getStringSetting(context, "audio_source_presets",
                    getDefaultAudioSourceString()));
        else
            return Integer.valueOf(AppSettings.getStringSetting(context, "audio_source",
                    getDefaultAudioSourceString()));
    }

    /**
     * Every direction other than 0, not only 1, is labelled outgoing.
     */
    public static String getDirectionLabel(Context context, int direction) {
        if (direction == 0) {
            return context.getResources().getString(R.string.incoming);
        }
        return context.getResources().getString(R.string.outgoing);
    }

    public static String getRecordingModeLabel(Context context, int recordingMode, int direction) {
        // Recording mode 3 is labelled a voice recording whatever the direction.
        if (recordingMode == 3) {
            return context.getString(R.string.voice_recording);
        }
        if (direction == 0) {
            return context.getResources().getString(R.string.incoming);
        }
        return context.getResources().getString(R.string.outgoing);
    }

    public static String getRecordingLabel(Context context, RecordingEntry recording, int direction) {
        if (recording.hasSourceThree()) {
            return context.getString(R.string.voice_recording);
        }
        if (direction == 0) {
            return context.getResources().getString(R.string.incoming);
        }
        return context.getResources().getString(R.string.outgoing);
    }

    /**
     * While accessibilityReady is true, support, the enabled service, an unblocked transcription
     * state and both preference switches must all hold. Otherwise only support is checked. The
     * non-short-circuit & calls every check.
     */
    public static boolean isAccessibilityTranscriptEnabled(Context context) {
        if (isAccessibilityReady()) {
            boolean ready = AudioSupport.isAccessibilitySupported() & AudioSupport.isAccessibilityServiceEnabled(context)
                    & !TranscriptionState.isBlocked(context)
                    & getBooleanSetting(context, "enable_accessibility_service", false);
            return getBooleanSetting(context, "accessibility_transcript_enabled", false) & ready;
        }
        return AudioSupport.isAccessibilitySupported();
    }

    /**
     * The service name and the parameter string are both built by parseRot13Prefix from a prefix
     * of each literal; disableManualRecordingParam uses the same literal form with a different
     * prefix length, so change the pair together.
     */
    public static void enableManualRecordingParam(Context context)  {
        AudioManager audioManager = (AudioManager) context.getSystemService(parseRot13Prefix(
                "nhqvbes_manual_number", 5));
        audioManager.setParameters(parseRot13Prefix("IBVPR_ERPBEQVAT_ZBQR=BADE_RECORDING", 23));
    }

    public static String getDefaultAudioMethodString()   {
        return String.valueOf(AppSettings.getDefaultAudioMethod());
    }

    public static void unusedAudioHook(Activity activity, AudioManager audioManager, boolean unused) {
    }

    /**
     * Pairs with setVoicePlayingParam, which uses the same service name and a parameter literal of
     * the same form with a different prefix length.
     */
    public static void enableVoicePlayingParam(Context context)  {
        AudioManager audioManager = (AudioManager) context.getSystemService(parseRot13Prefix(
                "nhqvbes_voice_info", 5));
        audioManager.setParameters(parseRot13Prefix("VAPNYY_ERPBEQVAT_ZBQR=BSS_PLAYING", 25));
    }

    public static int getAudioMethodValue(Context context) {
        return AppSettings.getAudioMethod(context, AppSettings.getBooleanSetting(context, "automatic_configuration_switch",
                false));

    }

    /**
     * The same method 2 and source 6 pair that usesVoiceCallAudio checks against the stored
     * settings, read here from a preset.
     */
    public static boolean isVoiceCallConfig(final PresetConfig config) {
        return ((config.getAudioMethod() == 2) &&
                (config.getAudioSource() == 6));
    }


    public static int getDefaultFileType()  {
        return 1;
    }

    public static boolean getZeroSamplesTest(Context context)
    {
        return AppSettings.getBooleanSetting(context, "zero_samples_test", false);
    }


	public static boolean isAndroid10Eligible()
    {
        // Needs API 29 or later, accessibility support and flavor code 0.
        return isSdkAtLeast(Build.VERSION_CODES.Q) && AudioSupport.isAccessibilitySupported()
                && RecordSettings.getSettings().getFlavorCode() == 0;
    }

    static public void setZeroMsgConfiguration(Context context, boolean value)   {
        AppSettings.putBooleanPref(context, "zero_msg_set_configuration",
                value);
    }

    public static boolean getZeroMsgConfiguration(Context context)
    {
        return AppSettings.getBooleanSetting(context, "zero_msg_set_configuration", false);
    }

	public static String getStringSetting(Context context, String key, String defaultValue)
    {
        return AppSettings.readStringPref(context, key, defaultValue);
    }

    /**
     * Puts audio source and method of the plain key set back to their defaults.
     */
    public static void resetAudioSettings(Context context) {
        putStringPref(context, "audio_source", getDefaultAudioSourceString());
        putStringPref(context, "audio_method", getDefaultAudioMethodString());
        // The "_view" keys go back to "0" together with the source and method.
        putStringPref(context, "audio_source_view", String.valueOf(0));
        putStringPref(context, "audio_method_view", String.valueOf(0));
    }

    /**
     * Applies the device's detected preset (index 0) to the plain audio source and method.
     */
    public static void updateAudioSourceSettings(Context context) {
        getAudioController(context).applyFirstPreset(false);
    }

    /**
     * Restarts the battery-optimization message count and its measuring time.
     */
    public static void resetBatteryOptimizationCheck(Context context) {
        putIntPref(context, "bat-optimization-message-counter", 0);
        putLongPref(context, "start-measure-time-stamp", 0L);
    }

    public static void setAutoPresetsEnabled(Context context, boolean enabled) {
        putBooleanPref(context, "automatic_configuration_switch", enabled);
    }

    public static void setRecordingDurationColumnAdded(boolean added) {
        recordingDurationColumnAdded = added;
    }

    public static void resetHuaweiZeroCounter(Context context) {
        putIntPref(context, "huawei_zero_recording_counter", 0);
    }

     static public void setZeroSamplesTest(Context context, boolean value)   {
        AppSettings.putBooleanPref(context, "zero_samples_test",
                value);
    }


    public static void setVoicePlayingParam(Context context)  {
        AudioManager audioManager = (AudioManager) context.getSystemService(parseRot13Prefix(
                "nhqvbes_voice_info", 5));
        audioManager.setParameters(parseRot13Prefix("VAPNYY_ERPBEQVAT_ZBQR=BADE_PLAYING", 24));
    }

    /**
     * Only builds the path under the app's files directory; the folder is not created here.
     */
    public static String getVoiceDirectory(Context context)  {
        return String.format("%s/voice", context.getFilesDir().getAbsolutePath());
    }

    /**
     * Combines the active audio method with the stored file type. With the defaults (method 1,
     * file type 1) on API 16 or later the result is false.
     */
    public static boolean isRecordingEnabled(Context c) {
        int audioMethod = AppSettings.getAudioMethodValue(c);
        int fileType = AppSettings.getFileType(c);
        return AppSettings.isRecordingModeSupported(c, audioMethod, fileType);
    }

    public static int getIntPref(Context context, String key, int defaultValue)   {
        return readIntPref(context, key, defaultValue);
    }
    
    /**
     * Below API 16 only file type 2 is supported. From 16 up, audio method 2, 3 or 4, or file type
     * 2, is enough.
     */
    public static boolean isRecordingModeSupported(Context c, int audioMethod, int fileType) {
        if (isSdkBelow(16)) {
            return fileType == 2;
        }
        return audioMethod == 2 || audioMethod == 3 || audioMethod == 4 || fileType == 2;
    }

     public static int getDefaultLoudness()     {
        return 0;
    }

    public static void setPendingCheck(boolean value) {
        pendingCheck = value;
    }

    public static boolean hasRuntimePermissions() {
        return isSdkAtLeast(Build.VERSION_CODES.M);
    }

    public static boolean isForcedOff() {
        return false;

    }

    public static boolean isSdkBelow(int sdkLevel) {
        return DeviceInfo.getSdkVersion() < sdkLevel;
    }

    /**
     * Returns true at once; the introduction screen starts later, once the UI thread runs the
     * posted task.
     */
    public static boolean showIntroductionScreen(final Activity activity, final int setType) {
        activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Intent intent = new Intent(activity, IntroductionActivity.class);
                            intent.putExtra("intro_set_type", setType);
                            intent.putExtra("sender", "ServiceUtil");
                            AppSettings.startActivitySafely(activity, intent, "ServiceUtil");
                        }
                    });
        return true;
    }

    public static int getDefaultAudioSource() {
        return 4;
    }

    public static String getDefaultAudioSourceString() {
        return String.valueOf(AppSettings.getDefaultAudioSource());
    }

     static public void setRestarting(boolean restarting_flag)
    {
        AppSettings.restarting = restarting_flag;
    }

	public static String getDefaultFileTypeString() {
        return String.valueOf(AppSettings.getDefaultFileType());
    }

    public static int getHuaweiZeroCounter(Context context)  {
        int counter = readIntPref(context, "huawei_zero_recording_counter", 0);
        return counter;

    }

    public static void disableManualRecordingParam(Context context)  {
        AudioManager audioManager = (AudioManager) context.getSystemService(parseRot13Prefix(
                "nhqvbes_manual_number", 5));
        audioManager.setParameters(parseRot13Prefix("IBVPR_ERPBEQVAT_ZBQR=BSS_RECORDING", 24));
    }

    public static String getLoudnessLevelKey(Context c)
    {
        // The same choice of key that getLoudnessLevel and setLoudnessLevel make.
        String key = AppSettings.getBooleanSetting(c, "automatic_configuration_switch", false) ?
                "loudness_level_presets" : "loudness_level";

        return key;
    }

    public static Long getLongPref(Context context, String key, Long defaultValue)   {
        return readLongPref(context, key, defaultValue);
    }

    /**
     * From Android Q, preset mode falls back to the literal "1" and plain mode to
     * getDefaultAudioMethodString, which is also "1". Below Q it returns 0.
     */
    private static int getAudioMethodSetting(Context context) {

        if (AppSettings.isSdkAtLeast(Build.VERSION_CODES.Q))   {
            if (getBooleanSetting(context, "automatic_configuration_switch", false)) {
                return Integer.parseInt(AppSettings.getStringSetting(context, "audio_method_presets",
                        String.valueOf(1)));
            }
            return Integer.parseInt(AppSettings.getStringSetting(context, "audio_method",
                    getDefaultAudioMethodString()));
        }
        return 0;
    }

    /**
     * Only the first prefixLength characters of name are rotated; the rest of the literal is
     * ignored. A prefixLength longer than name makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String parseRot13Prefix(String name, int prefixLength) {
        String prefixPlainData = parsePrivateData(name, 0, prefixLength);
        return rot13(prefixPlainData);
    }


    public static boolean getBooleanSetting(Context c, String key, boolean defaultValue)
    {
        return AppSettings.readBooleanPref(c, key, defaultValue);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /** The volume checkbox of the older welcome dialog (WelcomeDialog), as last stored. */
    public static boolean getVolumeOption(Context context) {
        return getBooleanSetting(context, "volume_option", false);
    }

    public static void setVolumeOption(Context context, boolean value) {
        putBooleanPref(context, "volume_option", value);
    }

    /** The older what's-new screen (WhatsNewActivity) stores this when it closes. */
    public static void setWhatsNewSeen(Context context, boolean value) {
        putBooleanPref(context, "whats_new_seen", value);
    }

    /** The what's-new screen shows the welcome dialog only while the introduction is not done. */
    public static boolean shouldShowWelcome(Context context) {
        return RecordSettings.isFirstRun(context);
    }

    static private String parsePrivateData(final String packageName, final int startIndex, final int endIndex) {
        return packageName.substring(startIndex, endIndex);
    }

    private static boolean readBooleanPref(Context context, String key, boolean defaultValue)   {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean value = prefs.getBoolean(key, defaultValue);
        return value;
    }

    public static boolean isRecordingSupportedDevice()
    {
        // Needs accessibility support and a flavor code from 1 to 4; flavor 0 is excluded here but
        // required by isAndroid10Eligible.
        return AudioSupport.isAccessibilitySupported() &&
                ((RecordSettings.getSettings().getFlavorCode() == 1) |
                (RecordSettings.getSettings().getFlavorCode() == 2) |
                (RecordSettings.getSettings().getFlavorCode() == 3) |
                (RecordSettings.getSettings().getFlavorCode() == 4));
    }

    /**
     * Stricter than AudioSupport.isAccessibilityServiceEnabled, which other methods here call
     * directly: it also needs isAndroid10Eligible and the "enable_accessibility_service"
     * preference.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        boolean result = (AppSettings.isAndroid10Eligible() &
                AudioSupport.isAccessibilityServiceEnabled(context));

        result &= AppSettings.getBooleanSetting(context, "enable_accessibility_service",
                false);
        return result;
    }

    public static int getSrModelStages(Context context)
    {
        return readIntPref(context, "download_srmodel_stages", 0);

    }

    public static void setSrModelStages(Context context, int stages)
    {
        putIntPref(context, "download_srmodel_stages", stages);
    }

    private static boolean appRunning = false;

    static public void setAccessibilityReady(boolean flag)
    {
        AppSettings.accessibilityReady = flag;
    }

    public static boolean isAccessibilityReady()
    {
        return AppSettings.accessibilityReady;
    }

    /**
     * Process-wide flag set while the main screen has been created.
     */
    public static void setAppRunning(boolean flag)
    {
        AppSettings.appRunning = flag;
    }

	static public boolean isRestarting()
    {
        return AppSettings.restarting;
    }

	public static int getFileType(Context context) {
        // The file type is stored as a string with default "1"; non-numeric text throws
        // NumberFormatException.
        int value = Integer.valueOf(AppSettings.getStringSetting(context, "file_type",
                AppSettings.getDefaultFileTypeString()));
        return value;
    }

    public static boolean isSdkAtLeast(int sdkLevel) {
        return DeviceInfo.getSdkVersion() >= sdkLevel;
    }

    public static int getDefaultAudioMethod()   {
        return 1;
    }
}
