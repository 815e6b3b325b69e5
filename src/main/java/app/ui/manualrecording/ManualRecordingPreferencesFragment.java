/*
 * Drives the manual recording settings screen. onCreatePreferences inflates the preferences and
 * creates the overlay controller only when runtime permissions are available; otherwise it removes
 * the overlay toggle. It also wires the speaker switch and the two entries that open other
 * screens. On each resume with those permissions, when the recording mode is 0, the manual-mode
 * overlay setting is first copied into the toggle's key, and then the toggle is applied. The
 * contacts summary is refreshed on every resume.
 */
package app.ui.manualrecording;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.recordings.OverlayControlsController;
import app.recordings.RecordingModeState;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.ContactActivity;
import com.solsalia.callrecordercore.ContactList;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.preferences.ShakePreferenceActivity;
import com.solsalia.callrecorderpro.R;

import device.DeviceInfo;

public class ManualRecordingPreferencesFragment extends PreferenceFragmentCompat {
  
  private PreferenceManager preferenceHelper = null;
  /**
   * Stays null without runtime permissions; each use sits behind the same permission check.
   */
  private OverlayControlsController overlayController = null;
  
  /**
   * With zero saved contacts the summary is left unchanged.
   */
  private void updateContactsSummary() {
    ContactList list = ContactList.openList(requireContext(), "contacts_to_record", new CallDatabase(requireContext()));
    int count = list.getCount();
    Preference pref = preferenceHelper.findPreference("contacts_to_record");
    
    if (count > 0) {
      pref.setSummary(String.format(getString(R.string.contacts_will_be_recorded), count));
    }
  }
  
  /**
   * Returns early when the toggle is absent or unchecked. Without overlay permission, only the
   * first manual-mode visit clears the first-time flag and turns the overlay on; later visits
   * uncheck the toggle instead. With permission, a checked toggle always turns the overlay on.
   */
  private void updateOverlayControls() {
    TwoStatePreference pref = (TwoStatePreference) preferenceHelper.findPreference("overlay_controls_ui");
    
    if (overlayController.isOverlayPermissionMissing()){
      if (pref == null || !pref.isChecked()) { return; }
      
      if (AppSettings.getBooleanSetting(requireActivity(), "manual_mode_first_time", true)) {
        AppSettings.putBooleanPref(requireActivity(), "manual_mode_first_time", false);
        overlayController.onToggle(true);
      }
      else {
        pref.setChecked(false);
      }
    }
    else {
      if (pref == null || !pref.isChecked()) { return; }
      
      overlayController.onToggle(true);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    
    // Removes list dividers on platform level 11 and below.
    if (DeviceInfo.getSdkVersion() <= 11) {
      setDividerHeight(0);
    }
    
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    
    // An unset mode defaults to 1, which skips the sync below.
    int recording_mode = AppSettings.getIntPref(requireActivity(), "recording_mode", 1);
    
    if (AppSettings.hasRuntimePermissions()) {
      if (recording_mode == 0) {
        boolean service_mode = AppSettings.getBooleanSetting(requireActivity(), "overlay_controls_manual_mode", true);
        // The toggle key defaults to the manual-mode value, so the two differ only when both were
        // stored.
        boolean preference_mode = AppSettings.getBooleanSetting(requireActivity(), "overlay_controls_ui", service_mode);
        
        if (service_mode != preference_mode) {
          AppSettings.putBooleanPref(requireActivity(), "overlay_controls_ui", service_mode);
        }
      }
      
      updateOverlayControls();
    }
    
    updateContactsSummary();
  }
  
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    preferenceHelper = getPreferenceManager();
    addPreferencesFromResource(R.xml.manual_recording_prefs);
    
    if (AppSettings.hasRuntimePermissions()) {
      overlayController = new OverlayControlsController (this, false);
      overlayController.bindPreference();
    }
    else {
      // The overlay toggle is removed only if its containing screen is found.
      Preference pref = preferenceHelper.findPreference("overlay_controls_ui");
      PreferenceScreen screen = (PreferenceScreen) preferenceHelper.findPreference("manual_recording_mode_screen");
      
      if (screen != null) {
        screen.removePreference(pref);
      }
    }
    
    // Mirrors the speaker switch into the manual-mode key and sends a settings update; returning
    // true lets the preference keep the new value.
    preferenceHelper.findPreference("auto_speaker_ui").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        AppSettings.putBooleanPref(requireContext(), "auto_speaker_manual_mode", (Boolean) newValue);
        RecordingModeState.sendSettingsUpdate(requireActivity());
        return true;
      }
    });

    preferenceHelper.findPreference("contacts_to_record").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent intent_list = new Intent(requireActivity(), ContactActivity.class);
        intent_list.putExtra("type", "contacts_to_record");
        AppSettings.startActivitySafely(requireContext(), intent_list, "ManualRecordingPreferencesFragment");
        // Returning false leaves the click unconsumed after the launch is requested.
        return false;
      }
    });
    
    preferenceHelper.findPreference("shake_to_record").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent intent_shake = new Intent(requireContext(), ShakePreferenceActivity.class);
        AppSettings.startActivitySafely(requireContext(), intent_shake, "ManualRecordingPreferencesFragment");
        return false;
      }
    });
  }
}
