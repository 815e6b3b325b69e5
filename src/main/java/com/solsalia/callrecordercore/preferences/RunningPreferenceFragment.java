/*
 * Settings screen for keeping the recorder running: a background switch, a battery-optimization
 * switch and a vendor autostart shortcut. Changing the background switch sends a FOREGROUND_UPDATE
 * intent to the service class RecordSettings picks. Changing the battery switch opens the system
 * battery settings. onResume then reads the real exemption state from PowerManager and writes it
 * to both the preference store and the switch, so the stored value does not outlast a return to
 * the screen.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;

import device.DeviceInfo;

public class RunningPreferenceFragment extends SettingsFragmentBase {

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        if (key.equals("autostart_settings")) {
            // Opens the intent AppSettings builds for the vendor autostart screen; the preference
            // can only be clicked if onCreatePreferences kept it.
            pendingIntent = AppSettings.getAutoStartIntent();
            AppSettings.startActivitySafely(context, pendingIntent, "RunningPreferenceFragment");
        }

        return false;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        if (key.equals("run_in_the_background")) {
            Intent intent = new Intent(requireContext(), RecordSettings.getPlatformClass(requireContext()));
            intent.setAction("solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE");
            // The intent targets the service class RecordSettings returns for this context and is
            // started through AppSettings.startServiceCompat.
            AppSettings.startServiceCompat(requireActivity(), intent);
        }
        else if (key.equals("ignoring_battery_optimizations")) {
            pendingIntent = new Intent();
            String packageName = requireActivity().getPackageName();
            PowerManager pm = (PowerManager)requireActivity().getSystemService(Context.POWER_SERVICE);
            // An app that is already exempt gets the general battery optimization list. Otherwise
            // the direct exemption request opens, and it needs the package: data URI to name this
            // app.
            if (pm.isIgnoringBatteryOptimizations(packageName))
                pendingIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
                pendingIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                pendingIntent.setData(Uri.parse("package:" + packageName));
            }

            AppSettings.startActivitySafely(context, pendingIntent, "RunningPreferenceFragment");
        }

        // Returning true stores the new value, but onResume replaces it with the actual exemption
        // state once the user comes back.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // isIgnoringBatteryOptimizations exists only from API 23, so older devices skip the sync.
        // The stored flag and the switch get the same value; for example, if the user denied the
        // request, both become false.
        if (DeviceInfo.getSdkVersion() >= 23) {
            String packageName = requireActivity().getPackageName();
            PowerManager pm = (PowerManager)requireActivity().getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                AppSettings.putBooleanPref(requireActivity(), "ignoring_battery_optimizations", true);
                ((TwoStatePreference) preferenceFinder.findPreference("ignoring_battery_optimizations")).setChecked(true);
            }
            else {
                AppSettings.putBooleanPref(requireActivity(), "ignoring_battery_optimizations", false);
                ((TwoStatePreference) preferenceFinder.findPreference("ignoring_battery_optimizations")).setChecked(false);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // Set on preference change method for predefined settings
        preferenceFinder.findPreference("run_in_the_background").setOnPreferenceChangeListener(this);
        // Below Marshmallow the battery preference is removed instead of getting a listener.
        // autostart_settings is likewise removed unless AppSettings reports vendor accessibility
        // as available.
        if (AppSettings.isMarshmallowOrLater())
            preferenceFinder.findPreference("ignoring_battery_optimizations").setOnPreferenceChangeListener(this);
        else {
            Preference pref = preferenceFinder.findPreference("ignoring_battery_optimizations");
            PreferenceScreen topPref = getPreferenceScreen();
            topPref.removePreference(pref);
        }

        if (AppSettings.isVendorAccessibilityAvailable(context))
            preferenceFinder.findPreference("autostart_settings").setOnPreferenceClickListener(this);
        else {
            Preference pref = preferenceFinder.findPreference("autostart_settings");
            PreferenceScreen topPref = getPreferenceScreen();
            topPref.removePreference(pref);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
