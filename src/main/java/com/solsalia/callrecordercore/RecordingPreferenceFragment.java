/*
 * Settings screen for the call recorder, built from one of two preference XML resources depending
 * on whether the pro version is active. onCreatePreferences loads the XML, registers this fragment
 * as click or change listener on the keys it handles, and fills the first summaries.
 * onPreferenceChange and onPreferenceClick then send each key to a broadcast, an activity, a store
 * redirect or a confirmation dialog from confirmAction. The static flag changed decides whether a
 * change is kept, and every later helper reads prefManager. Shake sensor objects are rebuilt in
 * onResume and unregistered in onPause.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solsalia.callrecordercore.cloud.DropboxHelper;
import com.solsalia.callrecorderpro.R;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class RecordingPreferenceFragment extends PreferenceFragmentCompat implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Inbox limits that need the pro version: onPreferenceChange refuses them for non-pro users,
	 * and updateSummary leaves the summary untouched for them.
	 */
	public final static String[] inboxLimitValues = new String[] { "500", "1000" };
	/**
	 * Result of the last onPreferenceChange; returning false from that listener makes the
	 * preference framework keep the old value. It is static, so every instance of this fragment
	 * shares it.
	 */
	static boolean changed = false;
	static int pendingState = 0;
	/**
	 * Recreated on every onResume; the detector is registered only when the shake or delay dialog
	 * opens, and it is unregistered in onPause.
	 */
	SensorManager sensorManager;
	private Sensor shakeSensor;
	ShakeDetector shakeDetector;
	/**
	 * The shake dialog, kept in a field so it stays reachable after showShakeDialog returns.
	 */
	Dialog dialog;

	/**
	 * Set in onCreatePreferences; updateSummary, confirmAction and the setters below dereference
	 * it, so they must not run before that.
	 */
	PreferenceManager prefManager = null;
	private MediaRecorder recorder = null;
	private PendingAction pendingAction = null;
	
	@Override
	public View onCreateView (LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState){

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// On API 11 and lower the list divider is removed.
		if(Build.VERSION.SDK_INT<=11){setDividerHeight(0);}
		return view;

	}

    @Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The default is to accept; branches that need a confirmation, or that are not allowed,
		// clear the flag so the new value is not stored.
		changed = true;
		PreferenceManager prefMgr = getPreferenceManager();
		SharedPreferences prefs = prefMgr.getSharedPreferences();
		String key = preference.getKey();

		// audio_source is summarised at the end of its own branch instead, after the voice-call
		// checks.
		if (!key.toString().equals("audio_source"))
			updateSummary(key.toString(), newValue.toString());

		if (key.equals("service_run")) {
			// Reads the current stored state. If recording is on, the toggle means turning it off,
			// which waits for the dialog; otherwise recording is switched on at once and the
			// service started.
			if (PrefsUtil.isServiceRunEnabled(this.getActivity()
					.getBaseContext())) {
				changed = false;
				confirmAction(PromptType.servicerun);
			} else {
				PrefsUtil.setServiceRunEnabled(this.getActivity()
						.getBaseContext(), true);
				ServiceController.getInstance(
						this.getActivity().getBaseContext()).startService();
			}
		} else if (key.equals("external_player")) {
			// A stored false means the user is turning the external player on, which needs
			// confirmation first.
			if (!prefs.getBoolean("external_player", false)) {
				changed = false;
				confirmAction(PromptType.external_player);
			}
		} else if (key.equals("disable_bt")) {
			// A stored true means the option is being turned off, which also waits for the dialog.
			boolean disable_bt = prefs.getBoolean("disable_bt", false);
			if (disable_bt) {
				changed = false;
				confirmAction(PromptType.bluetoothdisable);
			}
		} else if (key.equals("default_mode")) {
			// Other components learn of the new default mode by broadcast; the change itself is
			// accepted.
			Intent intent = new Intent();
			intent.setAction(
					"solsalia.callrecorder.custom.intent.DEFAULT.MODE");
			this.getActivity().getBaseContext()
					.sendBroadcast(intent);
		} else if (key.equals("inbox_max_rec_limit")) {
			// Example: a non-pro user picking "1000" matches inboxLimitValues[1], so the value is
			// refused and the store page opens; "100" passes through.
			String prefsLimit = prefs.getString("inbox_max_rec_limit", "100"); 
			String newLimit = (String)newValue;
			if (newLimit.equals(inboxLimitValues[0]) || newLimit.equals(inboxLimitValues[1])) {
				// Without the PRO version the change is rejected and the store is opened.
				if (!PrefsUtil.isProVersion(getActivity())) {
					changed = false;
					PrefsUtil.openMarket(this.getActivity(), R.string.redirect_to_google_play, 
							"market://details?id=com.solsalia.callrecorderpro");
				}
			}
		}
		else if (key.equals("shake_enable")){

			// The sensitivity entry is enabled only when the new shake value is true.
			Preference device = prefMgr.findPreference("shake_sensitivity");

			 if(newValue==Boolean.valueOf(true))
				 device.setEnabled(true);
			 else
				  device.setEnabled(false);

		}
		else if (key.equals("newcall_status_notification")){

			// Same pattern: the caller-image option follows the new-call notification switch.
			Preference notification = prefMgr.findPreference("newcall_notification_caller_image");

			 if(newValue==Boolean.valueOf(true))
				 notification.setEnabled(true);
			 else
				  notification.setEnabled(false);

		}
		else if (key.equals("app-theme")) {
			// The theme change is handed to ThemeHelper with the activity, and the new value is
			// accepted.
			ThemeHelper.onThemeChanged(this.getActivity());
			changed = true;
		}
		else if(key.equals("audio_source")){

			// Value 4 is the voice-call source. If voice call is not marked enabled but a test was
			// already done, the user is warned before retrying. Otherwise, when it is not enabled,
			// the test-done flag is cleared so a fresh test can run. In both cases the new value
			// is accepted.
			if(Integer.parseInt(newValue.toString())==4){
				if(!PrefsUtil.getBoolean(this.getActivity(),"audio-source-voice-call-enabled",false) && PrefsUtil.getBoolean(this.getActivity(),"audio-source-voice-call-test-done",false)){
					confirmAction(PromptType.voice_call_warning);
				}else{
					if(!PrefsUtil.getBoolean(this.getActivity(),"audio-source-voice-call-enabled",false))
						PrefsUtil.putBoolean(this.getActivity(),"audio-source-voice-call-test-done", false);
				}
			}

			updateSummary(key.toString(), newValue.toString());
			changed = true;
		}
		// The preference framework stores newValue only when this is true.
		return (changed);

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		if (this != null) {
			PreferenceManager prefMgr = getPreferenceManager();
			SharedPreferences prefs = prefMgr.getSharedPreferences();
			String key = preference.getKey();
			boolean checked = false;
			// Each key maps to one action; keys not listed here fall through to the final return
			// without doing anything.
			if (key.equals("newcall_status_notification")) {
				Intent intent = new Intent();
				intent.setAction(
						"solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
				this.getActivity().getBaseContext()
						.sendBroadcast(intent);
			} else if (key.equals("newcall_notification_caller_image")) {
				// The stored value is copied through PrefsUtil.putBoolean, with true used when
				// nothing is stored.
				checked = prefs.getBoolean("newcall_notification_caller_image", true);
				PrefsUtil.putBoolean(this.getActivity(), "newcall_notification_caller_image",
						checked);
				
			} 
			
			else if (key.equals("auto_speaker")) {
				Intent intent = new Intent();
				intent.setAction(
						"solsalia.callrecorder.custom.intent.SPEAKER");
				this.getActivity().getBaseContext()
						.sendBroadcast(intent);
			}  else if (key.contains("get_auto_call_recorder_pro")) {
				PrefsUtil.openMarket(this.getActivity(), R.string.redirect_to_google_play, 
						"market://details?id=com.solsalia.callrecorderpro");
				 	
			} else if (key.equals("share_auto_call_recorder")) {
				shareApp(this.getActivity());

			} else if (key.equals("recording_path")) {
				// Open the directory picker
				Intent dialogIntent = new Intent(this.getActivity(), DirectoryPicker.class);
				// Request code 2432 must match the check in onActivityResult.
				startActivityForResult(dialogIntent, 2432);
				
			} else if (key.equals("reset_recording_path")) {
				// The reset is confirmed in a dialog; ConfirmClickListener receives the prompt
				// type.
				confirmAction(PromptType.resetrecordingspath);
				
			} else if (key.equals("contacts_to_record")) {
				startActivity(new Intent(this.getActivity(), Contacts2RecordActivity.class));
				
			} else if (key.equals("contacts_to_ignore")) {
				startActivity(new Intent(this.getActivity(), Contacts2IgnoreActivity.class));
				
			} else if (key.equals("contacts_to_autosave")) {
				startActivity(new Intent(this.getActivity(), Contacts2AutoSaveActivity.class));
				
			} else if (key.equals("cloud_dropbox")) {
				DropboxHelper.openSettings(this.getActivity());
				
			} else if (key.equals("language_change")) {
				startActivity(new Intent(this.getActivity(), LanguageSettingsActivity.class));
				
			} else if (key.equals("shake_sensitivity")){
			    showShakeDialog(this.getActivity());
			    
			} else if (key.equals("delayed_recording")){
			    showDelayDialog(this.getActivity());
			    
			} else if (key.equals("boostvolume")){
				// Mirrors the stored boostvolume value into PrefsUtil.setBoostVolume, with true
				// used when nothing is stored.
				PrefsUtil.setBoostVolume(this.getActivity(), prefs.getBoolean("boostvolume", true));

			} else if (key.equals(new String(PrefsUtil.specialKey))) {
				try {
					startActivity(ThemeHelper.createLaunchIntent((Context) this.getActivity()));
					SessionTracker.reset();
					this.getActivity().finish();

				} catch (Exception e) {

				}
			} else if (key.equals("about")) {
				startActivity(new Intent(this.getActivity(), AboutActivity.class));
			}
		}

		// Returning false leaves the preference's default click handling in place for every key.
		return (false);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2432){
			if (resultCode == Activity.RESULT_OK) {
				// The folder name is appended to the picked directory, so "/sdcard" from the
				// picker becomes "/sdcard/CallRecordings", which setRecordingPath stores and
				// shows.
				String chosenDir = data.getExtras().get("chosenDir") + "/CallRecordings";
				setRecordingPath(chosenDir);
			}
		}
	};

	@SuppressWarnings("deprecation")
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		prefManager = getPreferenceManager();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity());
		
		
		// Pro and non-pro load different XML. Every key looked up afterwards is dereferenced
		// without a null check, so it must exist in whichever resource was loaded.
		if(PrefsUtil.isProVersion(this.getActivity())){
			// Load the pro preferences
			addPreferencesFromResource(R.xml.preferences_pro);
			Preference contactsToAutoSave = prefManager.findPreference("contacts_to_autosave");
			contactsToAutoSave.setOnPreferenceClickListener(this);
			Preference shake = prefManager.findPreference("shake_sensitivity");
			// Sensitivity starts enabled only if shake is already on, matching what
			// onPreferenceChange does on later toggles.
			shake.setEnabled(prefs.getBoolean("shake_enable", false));
		}
		else{
			// Non-pro version
			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.preferences);

			// If the pro version is installed, then disable service run
			if (PrefsUtil.isProInstalled(this.getActivity().getBaseContext())) {
				// With the pro app also installed, this copy's automatic-recording switch is
				// unchecked, greyed out and given an explanatory summary.
				TwoStatePreference servicePreference = (TwoStatePreference) prefManager
						.findPreference("service_run");
				servicePreference.setChecked(false);
				prefManager.findPreference("service_run").setEnabled(false);
				prefManager.findPreference("service_run").setSummary(
						getResources().getString(R.string.disabled_because_pro_is_also_installed));
			}
			else {
				// Otherwise the switch is checked from the stored service state and kept enabled.
				if (PrefsUtil.isServiceRunEnabled(this.getActivity().getBaseContext())) {
					TwoStatePreference servicePreference = (TwoStatePreference) prefManager
							.findPreference("service_run");
					servicePreference.setChecked(true);
				} 
				prefManager.findPreference("service_run").setSummary(
						getResources().getString(R.string.activate_automatic_recording));
				prefManager.findPreference("service_run").setEnabled(true);
			}
			// Both store entries are looked up only in the non-pro branch and share one click
			// handler.
			Preference getAutoCallRecorder = prefManager
					.findPreference("get_auto_call_recorder_pro");
			getAutoCallRecorder.setOnPreferenceClickListener(this);
			
			Preference getAutoCallRecorder2 = prefManager
					.findPreference("get_auto_call_recorder_pro_2");
			getAutoCallRecorder2.setOnPreferenceClickListener(this);

		}

		// The listeners below are wired for both editions; click keys go to onPreferenceClick and
		// change keys to onPreferenceChange.
		Preference myPref = prefManager.findPreference("share_auto_call_recorder");
		myPref.setOnPreferenceClickListener(this);

		Preference service_run = prefManager.findPreference("service_run");
		service_run.setOnPreferenceChangeListener(this);

		Preference disable_bt = prefManager.findPreference("disable_bt");
		disable_bt.setOnPreferenceChangeListener(this);

		Preference external_player = prefManager.findPreference("external_player");
		external_player.setOnPreferenceChangeListener(this);

		Preference recordingsPath = prefManager.findPreference("recording_path");
		recordingsPath.setOnPreferenceClickListener(this);

		Preference resetRecordingPath = prefManager.findPreference("reset_recording_path");
		resetRecordingPath.setOnPreferenceClickListener(this);

		Preference contactsToRecord = prefManager.findPreference("contacts_to_record");
		contactsToRecord.setOnPreferenceClickListener(this);

		Preference contactsToIgnore = prefManager.findPreference("contacts_to_ignore");
		contactsToIgnore.setOnPreferenceClickListener(this);

		Preference autoSpeaker = prefManager.findPreference("auto_speaker");
		autoSpeaker.setOnPreferenceClickListener(this);

		Preference  newcallStatusNotification = prefManager.findPreference("newcall_status_notification");
		newcallStatusNotification.setOnPreferenceClickListener(this);

		Preference newcallNotificationCallerImg = prefManager.findPreference("newcall_notification_caller_image");
		newcallNotificationCallerImg.setOnPreferenceClickListener(this);

		Preference dropboxCloud = prefManager.findPreference("cloud_dropbox");
        dropboxCloud.setOnPreferenceClickListener(this);
        
        Preference languageChange = prefManager.findPreference("language_change");
        languageChange.setOnPreferenceClickListener(this);
        
        Preference shakeSensitivity = prefManager.findPreference("shake_sensitivity");
        shakeSensitivity.setOnPreferenceClickListener(this);

        Preference delayEnable = prefManager.findPreference("delayed_recording");
        PreferenceCategory optionsCategory = (PreferenceCategory) prefManager
				.findPreference("options_settings");
		// The delayed-recording entry is removed from the options category, so it does not appear
		// on this screen.
		optionsCategory.removePreference(delayEnable);
        
        Preference shakeFetch = prefManager.findPreference("shake_enable");
        shakeFetch.setOnPreferenceChangeListener(this);

        
		Preference contactsCallForward = prefManager
				.findPreference("newcall_status_notification");
		// newcall_status_notification also has a click listener, so it is handled in both
		// callbacks.
		contactsCallForward.setOnPreferenceChangeListener(this);

		Preference aboutPage = prefManager.findPreference("about");
		aboutPage.setOnPreferenceClickListener(this);

		Preference boostVolume = prefManager.findPreference("boostvolume");
		boostVolume.setOnPreferenceClickListener(this);

		Preference configurationSelection = prefManager.findPreference("app-theme");
		configurationSelection.setOnPreferenceChangeListener(this);


		final String subjectKey = "call_subject_comments";
		// call_subject_comments has no branch of its own in onPreferenceChange or updateSummary,
		// so its changes are simply accepted.
		Preference subjectSwitch = prefManager.findPreference(subjectKey);
		subjectSwitch.setOnPreferenceChangeListener(this);

		PreferenceScreen ps = getPreferenceScreen();
		ListPreference listPref = (ListPreference) ps
				.findPreference("default_mode");
		listPref.setOnPreferenceChangeListener(this);
		// First summaries come from the current list values; for default_mode this also enables or
		// disables the contact list entries.
		updateSummary("default_mode", listPref.getValue());
		ListPreference encoderPref = (ListPreference) ps
				.findPreference("file_type");
		encoderPref.setOnPreferenceChangeListener(this);
		updateSummary("file_type", encoderPref.getValue());

		ListPreference audioPref = (ListPreference) ps
				.findPreference("audio_source");

		audioPref.setOnPreferenceChangeListener(this);
		updateSummary("audio_source", audioPref.getValue());

		ListPreference inboxMaxRecordingsPref = (ListPreference) ps
				.findPreference("inbox_max_rec_limit");
		inboxMaxRecordingsPref.setOnPreferenceChangeListener(this);
		updateSummary("inbox_max_rec_limit", inboxMaxRecordingsPref.getValue());

		// An empty stored language gives an empty Locale string and shows the system-default
		// label. "ph" is displayed through the "fil" locale name, and any other value uses its own
		// display language.
		String language_selected = prefs.getString("language_selected", "");
		Locale l = new Locale(language_selected );
		Preference languagePref = prefManager.findPreference("language_change");
		if(l.toString().equals("")){
			languagePref.setSummary( getResources().getString(R.string.system_default));
		}
		else{
			if(l.getLanguage().equals("ph")){
				Locale l2 = new Locale("fil");
				languagePref.setSummary(l2.getDisplayLanguage());
			}
			else
				languagePref.setSummary(l.getDisplayLanguage());
		}
		// The path summary falls back to ThemeHelper.defaultRecordingPath when none is stored.
		String recordingPath = prefs.getString("recording_path", ThemeHelper.defaultRecordingPath);
		recordingsPath.setSummary(recordingPath);
		
        Preference aboutScreen = prefManager.findPreference("app_version");
        String versionName = "";
		// The version name stays empty if the package lookup fails.
		try {
			versionName = this.getActivity().getPackageManager().getPackageInfo(
					this.getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		aboutScreen.setSummary(versionName);
		
	}


	/**
	 * Rebuilt on each resume; sensorManager must be set before showShakeDialog or showDelayDialog
	 * registers the detector.
	 */
	public void onResume() {
	       // Shake related stuff
	      sensorManager = (SensorManager) this.getActivity().getSystemService(Context.SENSOR_SERVICE);
	      shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	      shakeDetector = new ShakeDetector(this.getActivity());
	      shakeDetector.setOnShakeListener(new ShakeCallback(this));
	      
	      super.onResume();
	    }
	    @Override
	
    public void onPause() {

	      // Unregisters whatever the dialogs registered, so the accelerometer listener does not
	      // stay attached while paused.
	      sensorManager.unregisterListener(shakeDetector);
	      super.onPause();

	    }


	public void updateSummary(String preference, String value) {

		// Stored codes map to display labels; an unknown code leaves the summary as it was.
		if (preference.equals("file_type")) {
			if (value.equals("0")) {
				prefManager.findPreference("file_type").setSummary("3gp");
			} else if (value.equals("1")) {
				prefManager.findPreference("file_type").setSummary("AMR");
			
			} else if (value.equals("2")) {
				prefManager.findPreference("file_type").setSummary("WAV");
			} else if (value.equals("3")) {
				prefManager.findPreference("file_type").setSummary("AAC");
			}
		}

		if (preference.equals("audio_source")) {

			// The labels follow the MediaRecorder.AudioSource numbering: 1 mic, 2 uplink, 3
			// downlink, 4 voice call, 5 camcorder, 6 recognition, 7 communication.
			if (value.equals("1")) {
				prefManager.findPreference("audio_source").setSummary("Mic");
			} else if (value.equals("4")) {
				prefManager.findPreference("audio_source").setSummary("Voice Call");
				
			} else if (value.equals("2")) {
				prefManager.findPreference("audio_source").setSummary("Voice Uplink");
			} else if (value.equals("3")) {
				prefManager.findPreference("audio_source").setSummary("Voice Downlink");
			} else if (value.equals("5")) {
				prefManager.findPreference("audio_source").setSummary("Camcorder");
			} else if (value.equals("6")) {
				prefManager.findPreference("audio_source").setSummary("Voice Recognition");
			} else if (value.equals("7")) {
				prefManager.findPreference("audio_source").setSummary("Voice Communication");
			}
		}

		// The value indexes DefaultOperationModes for the summary. "0" enables only
		// contacts_to_ignore, while "1" and "2" enable only contacts_to_record.
		if (preference.equals("default_mode")) {
			String[] modeStrings = getResources().getStringArray(
					R.array.DefaultOperationModes);
			if (value.equals("0")) {
				prefManager.findPreference("contacts_to_record").setEnabled(
						false);
				prefManager.findPreference("contacts_to_ignore").setEnabled(
						true);
				prefManager.findPreference("default_mode").setSummary(
						modeStrings[0]);
			} else if (value.equals("1")) {
				prefManager.findPreference("contacts_to_record").setEnabled(
						true);
				prefManager.findPreference("contacts_to_ignore").setEnabled(
						false);
				prefManager.findPreference("default_mode").setSummary(
						modeStrings[1]);
			} else if (value.equals("2")) {
				prefManager.findPreference("contacts_to_record").setEnabled(
						true);
				prefManager.findPreference("contacts_to_ignore").setEnabled(
						false);
				prefManager.findPreference("default_mode").setSummary(
						modeStrings[2]);
			}
		}
		
		if (preference.equals("inbox_max_rec_limit")) {
			boolean found = false;
			
			for (int i = 0; i < inboxLimitValues.length; i++) {
				if (value.equals(inboxLimitValues[i])) {
					found = true;
					break;
				}
			}
			
			// Example: for a non-pro user the value "1000" keeps the previous summary, since
			// onPreferenceChange refuses it. "100", or any value in pro, is shown as is.
			if (PrefsUtil.isProVersion(this.getActivity()) || !found) {
				prefManager.findPreference("inbox_max_rec_limit").setSummary(value);
			} 
		}
	}

	/**
	 * Static so it can run from any Context. Builds a plain send intent whose body contains the
	 * store URL for this app id, with pro or free wording chosen by PrefsUtil.proMode.
	 */
	public static void shareApp(Context context) {
		Resources resources = context.getResources();
		String fileType = "txt";
		String shareRecordingText;
		String shareSubjectText = "My Android app"; // will be overridden
		
		Intent shareIntent;
		
		// The MIME type is looked up from the "txt" extension.
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				fileType);

		String appId = PrefsUtil.getAppId(context);
		
		String url = "http://market.android.com/details?id=" + appId;
		shareIntent = new Intent("android.intent.action.SEND");

		if (PrefsUtil.proMode) {
			shareRecordingText = String.format(resources.getString(
					R.string.share_app_msg_body_pro), url);
			shareSubjectText = resources.getString(R.string.share_app_msg_subject_pro);
		}
		else{
			shareRecordingText = String.format(resources.getString(
					R.string.share_app_msg_body), url);
			shareSubjectText = resources.getString(R.string.share_app_msg_subject);
		}

		shareIntent.setType(mime);
		// Subject and text are attached only when they are non-empty.
		if (shareSubjectText != null && shareSubjectText.equals("") == false) {
			shareIntent
					.putExtra(Intent.EXTRA_SUBJECT, shareSubjectText);
		}
		if (shareRecordingText != null
				&& shareRecordingText.equals("") == false) {
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					shareRecordingText);
		}
		// If the chooser cannot be started, a long toast suggests using another program.
		try {
			context.startActivity(Intent.createChooser(
					shareIntent, resources.getString(R.string.share_recording)));
		} catch (Exception e) {

			Toast.makeText(
					context,
					resources
							.getString(R.string.failed_to_share)
							+ "!\n"
							+ resources
									.getString(R.string.please_use_external_program),
					Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Shows a non-cancelable yes/cancel dialog whose message depends on promptType; an unlisted
	 * type leaves the message empty. ConfirmClickListener receives the prompt type and prefs, and
	 * CancelClickListener receives the prompt type.
	 */
	public  void confirmAction(final PromptType promptType) {

		Resources res = getResources();

		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		String msg = "";
		Resources resources = this.getResources();

	
		
		SharedPreferences prefs = prefManager.getSharedPreferences();

		switch (promptType) {
		case recordingnotification:
			msg = String
					.format(resources
							.getString(R.string.are_you_sure)
							+ " \n" + resources.getString(R.string.acr_service_to_be_killed));

			break;
		case servicerun:
			msg = res
					.getString(R.string.are_you_sure_turn_off_automatic_recording);
			break;

		case bluetoothdisable:
			msg = res
					.getString(R.string.are_you_sure_turn_off_bluetooth_disable);
			break;

		case external_player:
			msg = res.getString(R.string.are_you_sure_external_player);
			break;

		case voice_call_warning:
			msg = res
					.getString(R.string.are_you_sure_try_again_voice_call);
			break;
			
		case resetrecordingspath:
			msg = res.getString(R.string.are_you_sure_reset_recordings_path);
			break;
			
		default:
			break;
		}
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(res.getString(R.string.yes),
						new ConfirmClickListener(this, promptType, prefs))
				.setNegativeButton(res.getString(R.string.cancel),
						new CancelClickListener(this, promptType));
		final AlertDialog alert = builder.create();
		alert.show();

	}
	
	
	
	
	 public void showShakeDialog(Context context){
	    	
	    	SharedPreferences prefs = prefManager.getSharedPreferences();
	    	
	    	// The shake detector is registered while the dialog is open, so shaking can be tried
	    	// during adjustment.
	    	sensorManager.registerListener(shakeDetector, shakeSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
	    
     		builder.setTitle(R.string.shake_sensitivity);
     		LinearLayout linear=new LinearLayout(context);
     	    // 1 is LinearLayout.VERTICAL.
     	    linear.setOrientation(1);
	    
     	    final SeekBar seek = new SeekBar(context);
     	   // The stored shake_value range 3 to 40 is mapped inversely onto 0 to 100: 3 gives 100,
     	   // 40 gives 0, and 22 gives 100 minus round(51.35), which is 49.
     	   seek.setProgress(
     			   100-	Math.round(100.0f*((prefs.getInt("shake_value", PrefsUtil.defaultShakeValue)-3)/37.0f)));
     	    seek.setOnSeekBarChangeListener(new ShakeSeekBarListener(this,prefs));
	    
     	    linear.addView(seek); 
     	    
     	    TextView text= new TextView(context);
     	   text.setText("\n");
     	   text.setWidth(240);
     	  text.setPadding(4,0,4,5);
     	   
     	    linear.addView(text);
     	    
     	   Button close=new Button(context);
     	close.setText(this.getActivity().getString(R.string.close));
     	close.setOnClickListener(new ShakeCloseListener(this)); 

     	 linear.addView(close);
     	
     	    builder.setView(linear);
     	   
     	    // Stored in the field dialog, with ShakeDismissListener attached to it.
     	    dialog=builder.create();
     	  dialog.setOnDismissListener(new ShakeDismissListener(this));
     	    dialog.show();
	     
	    }	 
	    
	  private void showDelayDialog(Context context) {

			// Like the shake dialog, this registers the detector while the dialog is open.
			sensorManager.registerListener(shakeDetector, shakeSensor, SensorManager.SENSOR_DELAY_NORMAL);
			LayoutInflater inflater = (LayoutInflater) this.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.my_seekbar,
					(ViewGroup) this.getActivity().findViewById(R.id.my_seekbar_id));
			
			
			AlertDialog.Builder alert = new AlertDialog.Builder(context).setView(layout)
					.setPositiveButton(getResources().getString(R.string.close),
							new DelayCloseListener(this));

			// Stored delays default to 0; setupSeekBar shows each one as "N Sec".
			int seekbar_value_in = PrefsUtil.getInt(this.getActivity(), "seekbar_value_in", 0);
			int seekbar_value_out = PrefsUtil.getInt(this.getActivity(), "seekbar_value_out", 0);

			setupSeekBar(layout, R.id.seekBar1, R.id.textSec1, seekbar_value_in, "in");
			setupSeekBar(layout, R.id.seekBar2, R.id.textSec2, seekbar_value_out, "out");

			AlertDialog dialog = alert.create();

			dialog.show();

		}

	    /**
	     * The suffix "in" or "out" tells DelaySeekBarListener which delay the bar edits.
	     */
	    private void setupSeekBar(final View layout, int seekBarRes, int textViewRes, int value, String suffix) {
			SeekBar seek = (SeekBar) layout.findViewById(seekBarRes);
			seek.setProgress(value);
			final TextView seekText = (TextView) layout.findViewById(textViewRes);
			seekText.setText(String.format("%d %s", value, "Sec"));
			seek.setOnSeekBarChangeListener(new DelaySeekBarListener(this, seekText, suffix));
		}
	
	    /**
	     * Reached through the static setters of RecordingPreferencesActivity, so the switches can
	     * follow state changed outside this screen.
	     */
	    public void setServiceRunChecked(boolean isChecked) {
            ((TwoStatePreference) prefManager
                    .findPreference("service_run")).setChecked(isChecked);
	    }
	    
	    public void setBoostVolumeChecked(boolean isChecked) {
            ((TwoStatePreference) prefManager.findPreference("boostvolume"))
                    .setChecked(isChecked); 
	    }
	    
	    /**
	     * Updates the summary, then commits the path synchronously to the shared preferences.
	     */
	    public void setRecordingPath(String recordingPath) {
            SharedPreferences prefs = this.prefManager.getSharedPreferences();
            this.prefManager.findPreference("recording_path").setSummary(
                    recordingPath);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("recording_path", recordingPath);
            editor.commit();
	    }
}
