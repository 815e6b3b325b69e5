package app.ui.manualrecording;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.preference.g_2;
import androidx.preference.j_2;

import app.recordings.OverlayControlsController;
import app.recordings.RecordingModeState;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.ContactActivity;
import com.solsalia.callrecordercore.ContactList;
import com.solsalia.callrecordercore.RecordingsManager;
import com.solsalia.callrecordercore.preferences.ShakePreferenceActivity;
import com.solsalia.callrecorderpro.R;

import device.DeviceInfo;

public class ManualRecordingPreferencesFragment extends g_2 {
  
  private j_2 preferenceHelper = null;
  private OverlayControlsController overlayController = null;
  
  private void updateContactsSummary() {
    ContactList list = ContactList.openList(K(), "contacts_to_record", new RecordingsManager(K()));
    int count = list.getCount();
    Preference pref = preferenceHelper.a("contacts_to_record");
    
    // The summary is only set when at least one contact is listed; with zero, the existing summary
    // stays.
    if (count > 0) {
      pref.y0(String.format(l0(R.string.contacts_will_be_recorded), count));
    }
  }
  
  private void updateOverlayControls() {
    TwoStatePreference pref = (TwoStatePreference) preferenceHelper.a("overlay_controls_ui");
    
    // Without overlay permission, the first visit in manual mode turns the overlay on once; later
    // visits switch the preference off.
    if (overlayController.isOverlayPermissionMissing()){
      if (pref == null || !pref.I0()) { return; }
      
      if (AppSettings.getBooleanSetting(C(), "manual_mode_first_time", true)) {
        // The flag is cleared first, so this branch runs only once.
        AppSettings.putBooleanPref(C(), "manual_mode_first_time", false);
        overlayController.onToggle(true);
      }
      else {
        pref.J0(false);
      }
    }
    else {
      if (pref == null || !pref.I0()) { return; }
      
      overlayController.onToggle(true);
    }
  }

  @Override
  public View O0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.O0(inflater, container, savedInstanceState);
    
    if (DeviceInfo.getSdkVersion() <= 11) {
      x2(0);
    }
    
    return view;
  }

  @Override
  public void f1() {
    super.f1();
    
    int recording_mode = AppSettings.getIntPref(C(), "recording_mode", 1);
    
    // overlayController exists only when runtime permissions are present, so updateOverlayControls
    // must stay inside this check.
    if (AppSettings.hasRuntimePermissions()) {
      // Only in recording mode 0 is overlay_controls_ui synced to overlay_controls_manual_mode.
      if (recording_mode == 0) {
        boolean service_mode = AppSettings.getBooleanSetting(C(), "overlay_controls_manual_mode", true);
        // This defaults to service_mode, so a missing key counts as equal and nothing is written.
        boolean preference_mode = AppSettings.getBooleanSetting(C(), "overlay_controls_ui", service_mode);
        
        if (service_mode != preference_mode) {
          AppSettings.putBooleanPref(C(), "overlay_controls_ui", service_mode);
        }
      }
      
      updateOverlayControls();
    }
    
    updateContactsSummary();
  }
  
  @Override
  public void r2(Bundle savedInstanceState, String rootKey) {
    preferenceHelper = m2();
    i2(R.xml.manual_recording_prefs);
    
    // Without runtime permissions, no overlay controller is created and the overlay preference is
    // removed from the screen.
    if (AppSettings.hasRuntimePermissions()) {
      overlayController = new OverlayControlsController (this, false);
      overlayController.bindPreference();
    }
    else {
      Preference pref = preferenceHelper.a("overlay_controls_ui");
      PreferenceScreen screen = (PreferenceScreen) preferenceHelper.a("manual_recording_mode_screen");
      
      if (screen != null) {
        screen.R0(pref);
      }
    }
    
    preferenceHelper.a("auto_speaker_ui").v0(new Preference.c_2() {
      @Override
      public boolean d(Preference preference, Object newValue) {
        // The new value is copied to the manual-mode key, then the update is broadcast; returning
        // true keeps the change.
        AppSettings.putBooleanPref(K(), "auto_speaker_manual_mode", (Boolean) newValue);
        RecordingModeState.sendSettingsUpdate(C());
        return true;
      }
    });

    preferenceHelper.a("contacts_to_record").w0(new Preference.d_2() {
      @Override
      public boolean k(Preference preference) {
        Intent intent_list = new Intent(C(), ContactActivity.class);
        intent_list.putExtra("type", "contacts_to_record");
        AppSettings.startActivitySafely(K(), intent_list, "ManualRecordingPreferencesFragment");
        return false;
      }
    });
    
    preferenceHelper.a("shake_to_record").w0(new Preference.d_2() {
      @Override
      public boolean k(Preference preference) {
        Intent intent_shake = new Intent(K(), ShakePreferenceActivity.class);
        AppSettings.startActivitySafely(K(), intent_shake, "ManualRecordingPreferencesFragment");
        return false;
      }
    });
  }
}
