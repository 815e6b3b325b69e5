/*
 * Settings screen for new-call notifications with two preferences. Toggling the status
 * notification enables or disables the caller-image option to match. Clicking the status
 * notification sends a local broadcast, and clicking the caller-image option writes its stored
 * value back through AppSettings.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.solsalia.callrecordercore.AppSettings;

public class NewCallPreferenceFragment extends SettingsFragmentBase {

    public boolean onPreferenceChange(Preference preference, Object newValue) {    	
    	 super.onPreferenceChange(preference, newValue);
    	 if(key.equals("newcall_status_notification")){
    		   // The caller-image option is enabled only when newValue is Boolean.TRUE, so
    		   // switching the status notification off disables it. Returning true persists the
    		   // change.
    		   preferenceFinder.findPreference("newcall_notification_caller_image").setEnabled(newValue == Boolean.TRUE);     
    	 }
 		 return true;
	}

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        if (key.equals("newcall_status_notification")) {
            pendingIntent = new Intent();
            // Sends the custom action as a local broadcast through AppSettings, using the
            // activity's base context.
            pendingIntent.setAction("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
            AppSettings.sendLocalBroadcast(requireActivity().getBaseContext(), pendingIntent);
        }
        else if (key.equals("newcall_notification_caller_image")) {
            // Reads the stored value, defaulting to true, and writes it back through AppSettings.
            Boolean val = sharedPrefs.getBoolean("newcall_notification_caller_image", true);
            AppSettings.putBooleanPref(requireActivity(), "newcall_notification_caller_image", val);
        }

        return false;
    }

	@Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      super.onCreatePreferences(savedInstanceState, rootKey);

      // Both preferences get click listeners, but only the status notification gets a change
      // listener, so caller-image changes never reach onPreferenceChange.
      preferenceFinder.findPreference("newcall_status_notification").setOnPreferenceClickListener(this);
      preferenceFinder.findPreference("newcall_notification_caller_image").setOnPreferenceClickListener(this);

      // Set on preference change method for predefined settings
      preferenceFinder.findPreference("newcall_status_notification").setOnPreferenceChangeListener(this);
    }
}
