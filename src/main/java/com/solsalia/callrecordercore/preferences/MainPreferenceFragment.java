/*
 * Main settings screen. It wires click and change listeners onto its preferences and hides or
 * removes entries by device capability and SDK level. Clicks open sub-screens, web pages, a share
 * chooser or dialogs. The service_run switch acts as a guarded toggle: turning it on is applied at
 * once, while turning it off is rejected in onPreferenceChange and applied only from the confirm
 * dialog's yes button. appContext is set in onCreatePreferences and read by the dialog, onResume
 * and click paths, so those rely on that method having run first.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecordercore.AboutActivity;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecorderpro.R;

import cloud.CloudUtils;
import device.DeviceInfo;
import app.recordings.ListActionListener;

public class MainPreferenceFragment extends SettingsFragmentBase implements ListActionListener  {
private Context appContext;

    
    /**
     * Shows a dialog that back presses and outside taps cannot close; only servicerun has a
     * message and actions. Both buttons dismiss the new-call notification, but only yes clears the
     * switch and turns the service off through RecordSettings.
     */
    protected void showConfirmDialog(SettingsFragmentBase.DialogKind kind) {
    	dialogBuilder = new AlertDialog.Builder(requireActivity());
    	switch(kind) {
    		case servicerun:
    			dialogMessage = resources.getString(R.string.are_you_sure_turn_off_automatic_recording);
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
								 case servicerun:
									 TwoStatePreference pref = (TwoStatePreference)preferenceFinder.findPreference("service_run");
									 // setChecked(false) persists the unchecked state without
									 // calling the change listener, so onPreferenceChange is not
									 // re-entered.
									 pref.setChecked(false);
									 RecordSettings.setServiceRun(appContext, false);
									 RecordingNotification.getInstance().dismissNewCallNotification(appContext);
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
									switch (kind) { 
									 case servicerun:
										RecordingNotification.getInstance().dismissNewCallNotification(appContext);
										 break;
									 default:
										 break;
									}
								}
							});
    	dialogBuilder.create().show();
    } 
    
    /**
     * Static, so any Context can call it; it returns without doing anything when no market URL is
     * configured. The MIME type comes from the txt extension. Subject and body resources switch on
     * legacyModeEnabled, and the URL is formatted into the body.
     */
    public static void shareApp(Context context) {
    	
    	String shareUrl = RecordSettings.getSettings().getMarketUrl(); 
    	if(shareUrl == null) {
			return;
		}
		
		Resources res = context.getResources();
		MimeTypeMap typeMap = MimeTypeMap.getSingleton();
        String mimeType = typeMap.getMimeTypeFromExtension("txt");
		Intent intent = new Intent(Intent.ACTION_SEND);
		String subject = res.getString(RecordSettings.legacyModeEnabled ? R.string.share_app_msg_subject_pro:R.string.share_app_msg_subject);		
		String body = String.format(res.getString(RecordSettings.legacyModeEnabled ? R.string.share_app_msg_body_pro:R.string.share_app_msg_body), shareUrl);
		
        intent.setType(mimeType);
        // Extras are added only for non-empty strings, so an empty resource leaves that field out
        // of the intent.
        if(subject != null && !subject.equals("")) {
        	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);        	
        }
        
        if(body != null && !body.equals("")) {
        	intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        }

         
        // Any failure to start the chooser becomes a long toast that suggests sharing with another
        // program.
        try {
            context.startActivity(Intent.createChooser(intent, res.getString(R.string.share_recording)));
        } catch (Exception e) {
            Toast.makeText(context, res.getString(R.string.failed_to_share) + "!\n" + 
            		res.getString(R.string.please_use_external_program), Toast.LENGTH_LONG).show();
        }
	}
    
    /**
     * Formats the page name into a fixed URL template and opens it for viewing.
     * FLAG_ACTIVITY_NEW_TASK is needed because the launch goes through appContext, a base context
     * rather than an activity.
     */
    private void openWebPage(String page) {
		   String webURL = String.format("https://pages.example/%s", page);
           Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
           browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           AppSettings.startActivitySafely(appContext, browse, "MainPreferenceFragment");
    }

	/**
	 * @param key - Name of preference that has changed 
	 * @param value - The new value
	 */
	protected void onPreferenceChanged(String key, String value) {
	   
   }


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
	
	 	 super.onPreferenceChange(preference, newValue);
		 
	 	 handled = true;
	 	 // Give derivatives one change to handle
	 	 onPreferenceChanged(key.toString(), newValue.toString());
	 	 if(key.equals("service_run")) {
			 // isServiceRun still reports the old state, so true means the user is switching it
			 // off: the change is rejected and left to the confirm dialog. Switching on is
			 // applied, the notification is dismissed and the change is accepted. The
			 // onPreferenceChanged hook above has already run for every key and cannot veto the
			 // change.
			 if(RecordSettings.isServiceRun(appContext)) {
				 handled = false; 
				 showConfirmDialog(SettingsFragmentBase.DialogKind.servicerun); 
			 }
			 else {
			     RecordSettings.setServiceRun(appContext, true);
			     RecordingNotification.getInstance().dismissNewCallNotification(appContext);
			 }
	 	 }
		 
		 return handled;
	}
	

	 @Override
	 public void onResume() {
			super.onResume();

			// Modes 0, 1 and 2 map to the manual, automatic and built-in summaries, and 1 is the
			// default when nothing is stored. Mode 2 also disables recording_screen with the
			// built-in recorder summary. Any other value keeps recording_screen enabled with its
			// normal summary.
			int mode = AppSettings.getIntPref(appContext, "recording_mode", 1);
		
			Preference recMode= preferenceFinder.findPreference("recording_mode_screen");
			Preference recSettings = preferenceFinder.findPreference("recording_screen");
			Preference shakeSettings = preferenceFinder.findPreference("shake");

			switch(mode) {
			case(0):
				recMode.setSummary(appContext.getResources().getString(R.string.manual));
				recMode.setEnabled(true);
			    break;
			case(1):
				recMode.setSummary(appContext.getResources().getString(R.string.automatic));
			    recMode.setEnabled(true);
			    break;
			case(2):
				recMode.setSummary(appContext.getResources().getString(R.string.built_in));
			}
			
			// disable real settings preferences when built-in recording mode is enabled
			if(mode == 2) {
				recSettings.setSummary(appContext.getResources().getString(R.string.built_in_recorder));
				recSettings.setEnabled(false);
			}
			else {
				recSettings.setEnabled(true);
				recSettings.setSummary(appContext.getResources().getString(R.string.recording_settings));
			}
 
	 }
    
	/**
	 * @param preference - A reference to the preference that was clicked 
	 * Return true to indicate that the click event has been handled
	 */
    @Override
    public boolean onPreferenceClick(Preference preference) {
		   
    	super.onPreferenceClick(preference);
    	
    	// Uses contains rather than equals, so any key holding that text opens the dialog with the
    	// configured upgrade URL.
    	if (key.contains("get_auto_call_recorder_pro")) {
    		RecordSettings.showDialogFromResource(requireActivity(), R.string.redirect_to_google_play, RecordSettings.getSettings().getUpgradeUrl());
    	}
    	else if (key.equals("share_auto_call_recorder")) {
			shareApp(requireActivity());
		} 
    	else if (key.equals("cloud_dropbox")) {
			CloudUtils.openCloudSettings(requireActivity());
		}
    	else if(key.equals("recording_mode_screen")) {
    		// The two sub-screen branches return true to mark the click handled; every other
    		// branch falls through to return false.
    		Intent child = new Intent(appContext, RecordingModePreferenceActivity.class);
    		AppSettings.startActivitySafely(requireActivity(), child, "MainPreferenceFragment");
    		return true;
    	}
    	else if(key.equals("shake")) {
    		Intent child = new Intent(appContext, ShakePreferenceActivity.class);
    		AppSettings.startActivitySafely(requireActivity(), child, "MainPreferenceFragment");
    		return true;
    	}
    	else if(key.equals(new String(RecordSettings.keyBytes3))) {
     		try {
     		   Intent i = AppSettings.getMainActivityIntent(requireActivity());
     		   AppSettings.startActivitySafely(appContext, i, "MainPreferenceFragment");
    		   MainActivity.finishMainActivity();
    		   requireActivity().finish();
     		} catch (Exception e) {
     			
     		}
    	}
    	else if (key.equals("about")) {
 		   Intent about = new Intent(requireActivity(), AboutActivity.class);
 		   about.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		   AppSettings.startActivitySafely(appContext, about, "MainPreferenceFragment");
       	}
    	else if (key.equals("terms_of_use")) {
    		openWebPage("call-recorder-terms-of-use");
       	}
    	else if (key.equals("privacy_policy")) {
    		// The package name is checked first, then legacy mode, and the general privacy page is
    		// the fallback.
    		String webPage = null;
    		if(requireActivity().getPackageName().equals("com.solsalia.callrecordernxt")) {
    			webPage = "next-recorder-privacy-policy";
    		}
    		else if(RecordSettings.legacyModeEnabled) {
    			webPage = "call-recorder-pro-privacy-policy";
    		}
    		else {
    			webPage = "call-recorder-privacy-policy";
    		}
    		
    		openWebPage(webPage);
       	}
    	else if (key.equals("copy_device_info")) {
    		    AppSettings.copyDeviceInfo(requireActivity());
       	}
    	
	   	return false;
	}

	 

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		
		 super.onCreatePreferences(savedInstanceState, rootKey);
		 // Stored here because the listeners and onResume that read it run after this method.
		 appContext = requireActivity().getBaseContext();
		 
		 TwoStatePreference twoStatePref = (TwoStatePreference)preferenceFinder.findPreference("service_run");
		 // The service_run state is updated only when no migration prompt is pending; otherwise
		 // the switch keeps its state from the layout. A true result disables the switch and sets
		 // the matching summary.
		 if(!RecordSettings.needsMigrationPrompt(requireActivity())) {
			 boolean disable = RecordSettings.updateServiceRunState(appContext);
			 if(disable) {
				twoStatePref.setEnabled(false);
				twoStatePref.setSummary(getResources().getString(R.string.disabled_because_pro_is_also_installed));
			 }
			 else {
				twoStatePref.setEnabled(true); 
			}
		}
		 
		preferenceFinder.findPreference("share_auto_call_recorder").setOnPreferenceClickListener(this);
		twoStatePref.setOnPreferenceChangeListener(this);
		// On ineligible devices, accessibility_screen gets setVisible(false) here and is also removed from
		// main_preference below.
		if(!AppSettings.isAndroid10Eligible()) {
			PreferenceScreen pref = (PreferenceScreen) findPreference("accessibility_screen");
			pref.setVisible(false);
		}
		
		preferenceFinder.findPreference("about").setOnPreferenceClickListener(this);
		preferenceFinder.findPreference("terms_of_use").setOnPreferenceClickListener(this);
		preferenceFinder.findPreference("privacy_policy").setOnPreferenceClickListener(this);
		preferenceFinder.findPreference("cloud_dropbox").setOnPreferenceClickListener(this);
		preferenceFinder.findPreference("recording_mode_screen").setOnPreferenceClickListener(this);
		preferenceFinder.findPreference("shake").setOnPreferenceClickListener(this);
		preferenceFinder.findPreference("copy_device_info").setOnPreferenceClickListener(this);
				 
		
		if(!AppSettings.isAndroid10Eligible()) {
			 PreferenceScreen parent = (PreferenceScreen) findPreference("main_preference");
			 PreferenceScreen child = (PreferenceScreen) findPreference("accessibility_screen");
			 parent.removePreference(child);
		 }
		 
		 // The voice recorder screen is removed below SDK 23.
		 if(DeviceInfo.getSdkVersion() < 23) {
			 PreferenceScreen parent = (PreferenceScreen) findPreference("main_preference");
			 PreferenceScreen child = (PreferenceScreen) findPreference("voice_recorder_screen");
			 parent.removePreference(child);
			 
		 }
		 
		 // Starts empty, so if the package lookup fails the version summary is set to an empty
		 // string.
		 String version = "";

	     try {
	    	 PackageInfo pinfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(),0);
	         version = pinfo.versionName;                     
	     } catch (PackageManager.NameNotFoundException e) {
	     
	     }   
		
		 preferenceFinder.findPreference("app_version").setSummary(version);
		 
		 if(!AppSettings.hasRuntimePermissions()) {
			 // Remove contact filter features
			 preferenceFinder.findPreference("contact_filter_screen").setVisible(false);
		 }
	 }

	/**
	 * The ListActionListener callbacks have empty bodies, so this screen takes no action on them.
	 */
	@Override
	public void onActionStart() {}

	@Override
	public void onActionStop() {}

	@Override
	public void onRestoreState(Bundle savedInstanceState) {}

	@Override
	public void onReset() {

	}

	@Override
	public void onCompleted() {}

}
