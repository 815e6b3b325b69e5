/*
 * Loads the recording options from the default shared preferences, deciding from recording_mode
 * whether recording is automatic and using that to pick the automatic or manual-mode key of each
 * option. load runs from the constructor, fills the fields the getters return and writes the
 * derived default mode back as a string preference. Static helpers cache the ignore-outgoing
 * setting process-wide and send a local settings-change broadcast.
 */
package app.recordings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.CallDatabase;

/**
 * Holds the recording mode state: default mode, recording mode, speaker,
 * manual controls and shake enable settings.
 */
public class RecordingModeState {
    private boolean autoSpeaker;
    private boolean manualControls;
    private boolean shakeEnabled = false;
    private Context context;
    private CallDatabase settings;
    private int defaultMode = 0;
    /**
     * Is -1 only during construction; load sets it to the stored value, or 1 when none is stored.
     */
    int recordingMode = -1;

    public RecordingModeState(Context ctx, CallDatabase settings) {
        this.settings = settings;
        this.context = ctx;
        autoSpeaker = false;
        load();
    }

    /**
     * Whether outgoing call events should be ignored:
     *   API < 23   -> false
     *   API 23-27  -> stored setting (cached after first read)
     *   API >= 28  -> true
     */
    private static Boolean ignoreOutgoing = null;
    public static boolean shouldIgnoreOutgoing(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            return true;
        } else if (ignoreOutgoing == null) {
            ignoreOutgoing = AppSettings.getBooleanSetting(context, "ignore_outgoing_event", false);
        }
        return ignoreOutgoing;
    }

    /**
     * Updates the ignore-outgoing preference and refreshes the in-memory cache.
     * Only has an effect on API 23-27.
     */
    public static void setIgnoreOutgoing(Context context, boolean ignore) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ignoreOutgoing = ignore;
            AppSettings.putBooleanPref(context, "ignore_outgoing_event", ignore);
        }
    }
    
    /**
     * Broadcasts that the recording settings changed.
     */
    public static void sendSettingsUpdate(Context ctx) {
        Intent intent = new Intent();
        intent.setAction("solsalia.callrecorder.custom.intent.REC_SETTINGS_UPDATE");
        AppSettings.sendLocalBroadcast(ctx.getApplicationContext(), intent);        
    }

    /**
     * Whether shake-to-record is enabled; always false unless
     * RecordSettings.needsMigrationPrompt allows it.
     */
    public boolean isShakeEnabled() {
        if (RecordSettings.needsMigrationPrompt(context)) {
            return shakeEnabled;
        } else {
            return false;
        }
    }

    /**
     * Reloads the recording settings from the preferences.
     */
    public void load() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        recordingMode = sp.getInt("recording_mode", 1);
        // Modes 1 and 2 count as automatic; 0 and any other value use the manual-mode keys.
        boolean autoRecord = (recordingMode == 1 || recordingMode == 2 );

        // Each option reads its automatic key when autoRecord is true and its manual-mode key
        // otherwise; for example, mode 0 with auto_speaker true and auto_speaker_manual_mode false
        // gives false.
        autoSpeaker = (sp.getBoolean("auto_speaker", false) & autoRecord) | (sp.getBoolean("auto_speaker_manual_mode", false) & !autoRecord);
        manualControls = (sp.getBoolean("manual_controls", false) & autoRecord) | (sp.getBoolean("overlay_controls_manual_mode", false) & !autoRecord);

        // When the migration check is false, shakeEnabled keeps its earlier value, but
        // isShakeEnabled then reports false anyway.
        if (RecordSettings.needsMigrationPrompt(context)) {
            shakeEnabled = (sp.getBoolean("shake_enable", false) & autoRecord) | (sp.getBoolean("shake_enable_manual_mode", false) & !autoRecord);
        }

        // Automatic mode gives 0 when record_contacts_switch is on, which is its default, and 2
        // when it is off; manual gives 1, so mode 0 and an unknown value such as 3 both store 1.
        if (autoRecord) {
            boolean ringContacts = sp.getBoolean("record_contacts_switch", true);
            defaultMode = ringContacts ? 0 : 2;
        } else {
            defaultMode = 1;
        }

        AppSettings.putStringPref(context, "default_mode", String.valueOf(defaultMode));
    }

    public int getDefaultMode() {
        return defaultMode;
    }

    public int getRecordingMode() {
        return recordingMode;
    }

    public boolean isAutoSpeaker() {
        return autoSpeaker;
    }

    public boolean isManualControls() {
        return manualControls;
    }

    public boolean isManualRecordingMode() {
        return recordingMode == 0;
    }
}
