package com.solsalia.callrecordercore.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecorderpro.R;

/**
 * Base of the settings screens. It loads the settings XML (the whole tree, or the sub-screen named
 * by rootKey), keeps what the screens share, and records the key of the preference that changed or
 * was clicked. Used as is for sub-screens that need no code of their own.
 */
public class SettingsFragmentBase extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    public enum DialogKind { servicerun, bluetoothdisable, external_player }

    Context appContext;
    protected Context context;
    protected Resources resources;
    protected PreferenceManager preferenceManager;
    protected PreferenceManager preferenceFinder;
    protected PreferenceScreen rootScreen;
    protected SharedPreferences sharedPreferences;
    protected SharedPreferences sharedPrefs;
    protected String key;
    protected String preferenceKey;
    protected boolean handled;
    protected Intent pendingIntent;
    protected AlertDialog.Builder dialogBuilder;
    protected String dialogMessage;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(RecordSettings.getSettings().isLicensed() ? R.xml.preferences_pro : R.xml.preferences, rootKey);
        context = requireActivity();
        appContext = context.getApplicationContext();
        resources = getResources();
        preferenceManager = getPreferenceManager();
        preferenceFinder = preferenceManager;
        rootScreen = getPreferenceScreen();
        sharedPreferences = preferenceManager.getSharedPreferences();
        sharedPrefs = sharedPreferences;
        // "get pro" (only in the tree of the free app) is answered by MainPreferenceFragment's
        // confirm dialog
        Preference getPro = findPreference("get_auto_call_recorder_pro");
        if (getPro != null) {
            getPro.setOnPreferenceClickListener(this);
        }
    }

    /** Accepts the change; subclasses read key / preferenceKey after calling this. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        key = preference.getKey();
        preferenceKey = key;
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        key = preference.getKey();
        preferenceKey = key;
        return false;
    }
}
