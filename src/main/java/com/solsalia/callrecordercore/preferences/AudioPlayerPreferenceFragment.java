/*
 * Settings screen for the audio player that keeps two switches consistent: external_player and
 * player_low_level. Turning the external player on goes through a confirmation dialog, and only
 * its yes button checks the switch and disables the low-level option. Turning the external player
 * off re-enables that option at once. Toggling the low-level option writes the matching
 * audio-player-impl string through AppSettings. Change listeners are registered only in
 * onCreatePreferences, so the change callbacks cannot fire before it runs.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecorderpro.R;

public class AudioPlayerPreferenceFragment extends SettingsFragmentBase {

	  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
    	return super.onCreateView(inflater, container, savedInstanceState);

   }
    
    /**
     * Disable/Enable low level audio player 
     * @param state - True for enabling, false otherwise
     */
    private void setPlayerLowLevelEnabled(boolean state) {
    	// The null check covers the case where the preference is absent, for example after
    	// onCreatePreferences removed it below SDK 16.
    	Preference lowPref = preferenceFinder.findPreference("player_low_level");
    	if(lowPref != null) {
    		lowPref.setEnabled(state);
    	}
    }
    
   /**
    * Builds a yes/cancel dialog that back presses and outside taps cannot close. Only
    * external_player sets a message; any other kind leaves dialogMessage with whatever it held
    * before. Both button listeners capture the same kind, so the answer applies to the kind that
    * opened the dialog.
    */
   protected void showExternalPlayerDialog(SettingsFragmentBase.DialogKind kind) {
    	dialogBuilder = new AlertDialog.Builder(requireActivity());
    	switch(kind) {
		case external_player:
			dialogMessage = resources.getString(R.string.are_you_sure_external_player);
			break;	
		default:
			break;
    	}
    	
		dialogBuilder.setMessage(dialogMessage).setCancelable(false)
			    	.setPositiveButton(resources.getString(R.string.yes),
			    		new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								 switch (kind) {
								 case external_player:
									 TwoStatePreference pref = (TwoStatePreference)preferenceFinder.findPreference("external_player");
									 // setChecked stores the value without calling the change
									 // listener, so this does not re-enter onPreferenceChange and
									 // reopen the dialog.
									 pref.setChecked(true);
									 setPlayerLowLevelEnabled(false);
									 break;

								 default:
									 break;
								}
							}
						})
					.setNegativeButton(resources.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel leaves the switch unchanged, because
									// onPreferenceChange already rejected the change by returning
									// false.
									switch (kind) { 
										case external_player:
											break;
									 default:
										 break;
									}
								}
							});
    	dialogBuilder.create().show();
    }
   
	@Override
 	public boolean onPreferenceChange(Preference preference, Object newValue) {
	
	 	super.onPreferenceChange(preference, newValue);
	 	
	 	// The return value tells the framework whether to persist newValue: true stores it, false
	 	// keeps the old value and switch state.
	 	handled = true;
	 	sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
 		if(key.equals("external_player")) {
			 // The stored value is still the old one here, so false means the user is turning the
			 // external player on; that change is rejected and left to the dialog.
			 if(!sharedPrefs.getBoolean("external_player", false)) {
				 handled = false;
				 showExternalPlayerDialog(SettingsFragmentBase.DialogKind.external_player);
			 }
			 else {
				 setPlayerLowLevelEnabled(true);
			 }
 		}
 		else if(key.equals("player_low_level")) {
 			// Boolean.valueOf gives true only for the text true in any case. True selects
 			// player-custom and also sets the loudness warning flag; false selects player-simple
 			// and leaves that flag alone.
 			Boolean usingPlayerCustom = Boolean.valueOf(newValue.toString());
 	 		if(usingPlayerCustom) {
 	 			AppSettings.putStringPref(requireActivity(), "audio-player-impl", "player-custom");
 	 			AppSettings.putBooleanPref(requireActivity(), "show_loudness_warning_dialog", true);
 	 		}
 	 		else {
 	 			AppSettings.putStringPref(requireActivity(), "audio-player-impl", "player-simple");
 	 		}
 		}
 	 	
 	 	
 	 	return handled;
	}
	
	 @Override
	 public void onPause() {
		 super.onPause();
	 }
	 
	 @Override
	 public void onResume() {
			super.onResume();
	 }
	 
    /**
	 * @param preference - A reference to the preference that was clicked 
	 * @return True to indicate that the click event has been handled
	 */
    @Override
    public boolean onPreferenceClick(Preference preference) {
		   
    	super.onPreferenceClick(preference);
	   	return false;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		 super.onCreatePreferences(savedInstanceState, rootKey);

		 sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		 preferenceFinder.findPreference("external_player").setOnPreferenceChangeListener(this);
		 Preference lowPref = preferenceFinder.findPreference("player_low_level");
		 
		 // Below SDK 16 the low-level option is removed and gets no listener; otherwise this
		 // fragment handles its changes.
		 if(AppSettings.isSdkBelow(16)) {
			 PreferenceScreen topPref = getPreferenceScreen();
			 topPref.removePreference(lowPref);
		 }
   	     else {
   	    	 lowPref.setOnPreferenceChangeListener(this);
   	     }
   	     // Reads the persisted external_player flag so the low-level option starts disabled when
   	     // the external player is already chosen.
   	     if(AppSettings.getBooleanSetting(context, "external_player", false)) {
   	        setPlayerLowLevelEnabled(false);
   	     } 
	 }
}
