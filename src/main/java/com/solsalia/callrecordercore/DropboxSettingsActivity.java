package com.solsalia.callrecordercore;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;

import com.solsalia.callrecorderpro.R;
import com.google.ads.AdView;

public class DropboxSettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener {

	/**
	 * Helper for Dropbox login and sync actions.
	 */
	DropboxHelper dropboxManager;

	/**
	 * Provides access to network management
	 */
	NetworkManager networkManager;

	/**
	 * Provides access to local recordings manager
	 */
	RecordingManager recordingManager;

	ProgressDialog progressDialog;

	/**
	 * A reference to sync dialog message (initialized during creation)
	 */
	Dialog syncDialog;

	private static SharedPreferences sharedPrefs;
	PreferenceManager preferenceManager = null;
	Resources appRes = null;

	private AdView adView;

	/**
	 * Sync service connection receives a message from sync service when
	 * finishing synchronizing so that a UI message can be shown to the user.
	 */
	public final Messenger messenger = new Messenger(new SettingsMessageHandler(
			this));

	/**
	 * Binds sync service in order to receive sync finished message.
	 */
	ServiceConnection serviceConnection = new SyncServiceConnection(this);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the resources handler
		appRes = this.getResources();

		preferenceManager = this.getPreferenceManager();
		// This is static, so every instance of this activity shares the preferences of the latest
		// one created.
		sharedPrefs = preferenceManager.getSharedPreferences();

		setContentView(R.layout.preferences_ad);

		// Load the preference resources
		if (AppConfig.isPro) {
			// Pro and free builds load different preference XML, so the auto-save key registered
			// below must match the loaded file.
			addPreferencesFromResource(R.xml.dropbox_prefs_pro);
		} else {
			addPreferencesFromResource(R.xml.dropbox_prefs);
		}
		networkManager = new NetworkManager(this);

		// Set the listeners
		preferenceManager.findPreference("dropbox_login")
				.setOnPreferenceClickListener(this);
		preferenceManager.findPreference("dropbox_sync")
				.setOnPreferenceClickListener(this);
		// The listener is attached to whichever auto-save key the loaded XML defines.
		if (AppConfig.isPro) {
			preferenceManager.findPreference("auto_save_to_cloud_pro")
					.setOnPreferenceClickListener(this);
		} else {
			preferenceManager.findPreference("auto_save_to_cloud")
					.setOnPreferenceClickListener(this);
		}
		preferenceManager.findPreference("sync_cloud_wifi_only")
				.setOnPreferenceClickListener(this);

		// Create the sync dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(appRes
				.getString(R.string.drop_box_would_you_like_to_sync));
		builder.setPositiveButton(appRes.getString(R.string.yes),
				new SyncDialogPositiveListener(this));
		builder.setNegativeButton(appRes.getString(R.string.no),
				new SyncDialogNegativeListener(this));
		syncDialog = builder.create();

		// Create sync helper objects
		recordingManager = new RecordingManager(this);
		dropboxManager = new DropboxHelper(this);

		// The helper must be initialised here, because onResume queries the login and link state.
		dropboxManager.init();

		// Init progress dialog
		progressDialog = new ProgressDialog(this);
		// The dialog cannot be dismissed with back, so whatever shows it must also dismiss it.
		progressDialog.setCancelable(false);
	}

	/**
	 * Runs a sync by binding a new instance of sync service.
	 */
	final void runSync() {
		// Lock screen rotation while sync is running
		android.support.v4.a.a_2.lockScreenRotation(this);

		Intent serviceIntent = new Intent(this, SyncService.class);
		// Action 5 is a full sync: pending records, then download, then upload, with the
		// Wi-Fi-only setting ignored.
		serviceIntent.putExtra("action", 5);
		// The service is started as well as bound, so the sync keeps running after this activity
		// unbinds. The binding is only there to receive the finished message.
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Enables or disables sync connectivity monitoring.
	 *
	 * @param enable
	 *            Whether to enable or disable or not.
	 */
	final void setConnectivityMonitor(boolean enable) {
		PackageManager pm = getApplicationContext().getPackageManager();
		ComponentName receiver = new ComponentName(this,
				ConnectivityBroadcastReceiver.class);
		int newState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		// DONT_KILL_APP changes the receiver's state without the system stopping this app's
		// process.
		pm.setComponentEnabledSetting(receiver, newState,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onResume() {

		super.onResume();

		// The action bar exists only from API 11 onward.
		if (Integer.valueOf(Build.VERSION.SDK) >= 11) {
			// UI: Set the title
			ActionBar ab = getActionBar();
			ab.setTitle(R.string.drop_box);
		}

		// Add the ad view if needed
		if (AppConfig.isPro && !sharedPrefs.getBoolean(new String(AppConfig.adsPrefKey), false)) {
			// Pro version and the preference is not set => don't add the ad view
		} else if (adView == null) {
			RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.ics_linear_layout_preferences);

			adView = new AdView(this, com.google.ads.f.b, "YOUR_AD_UNIT_ID");

			// Add the adView to it
			adContainer.addView(adView);

			// Initiate a generic request to load it with an ad
			com.google.ads.AdRequest adRequest = new com.google.ads.AdRequest();
			adView.loadAd(adRequest);

		}

		// If we're not logged in, show the login button, otherwise show a
		// logout button.
		if (dropboxManager.isLoggedIn()) {
			// show logout
			Preference loginPref = preferenceManager
					.findPreference("dropbox_login");
			loginPref.setTitle(appRes.getString(R.string.drop_box_logout));
			loginPref
					.setSummary(appRes.getString(R.string.drop_box_logout_summary));
			preferenceManager.findPreference("dropbox_sync")
					.setEnabled(true);
		} else if (dropboxManager.isLinked()) {
			Preference loginPref = preferenceManager
					.findPreference("dropbox_login");
			loginPref.setTitle(appRes.getString(R.string.drop_box_logout));
			loginPref
					.setSummary(appRes.getString(R.string.drop_box_logout_summary));
			preferenceManager.findPreference("dropbox_sync")
					.setEnabled(true);
			setConnectivityMonitor(true);
			runOnUiThread(new UiThreadSyncStatusTask(this));
		} else {
			// show login
			Preference loginPref = preferenceManager
					.findPreference("dropbox_login");
			loginPref.setTitle(appRes.getString(R.string.login));
			loginPref
					.setSummary(appRes.getString(R.string.drop_box_login_summary));
			// disable the sync button when logged out
			preferenceManager.findPreference("dropbox_sync")
					.setEnabled(false);
		}
	}

	/**
	 * UI actions handler, update UI accordingly to the preference updated by
	 * user input.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {

		String key = preference.getKey();
		if (key.equals("dropbox_login")) {
			// click the login button
			if (!dropboxManager.isLoggedIn()) {
				// Not logged in, so this starts the login flow. Otherwise the else branch logs
				// out.
				dropboxManager.startLogin();
			} else {
				// display a progress dialog
				progressDialog.setMessage("");
				progressDialog.show();
				// The progress dialog cannot be cancelled, so it stays up until the login task
				// ends it.
				new DropboxLoginTask(DropboxSettingsActivity.this).execute();
			}
		} else if (key.equals("dropbox_sync")) {
			// click the sync button when a user has successfully logged in
			if (dropboxManager.isLoggedIn()) {
				// The sync is deferred until a network connection exists.
				networkManager.whenConnected(new SyncNowCallback(this));
			}
		} else if (key.equals("auto_save_to_cloud") || key.equals("auto_save_to_cloud_pro")) {
			// The checkbox has already toggled when this listener runs, so getBoolean reads the
			// new value.
			AppConfig.setAutoSaveToCloud(this, sharedPrefs.getBoolean(
					key, false));
		} else if (key.equals("sync_cloud_wifi_only")) {
			boolean sync_wifi_only = sharedPrefs.getBoolean(key, false);
			AppConfig.setSyncWifiOnly(this, sync_wifi_only);
			// Once the Wi-Fi-only limit is lifted, action 1 runs straight away to process pending
			// records and download remote changes.
			if (!sync_wifi_only) {
				Intent serviceIntent = new Intent(this, SyncService.class);
				serviceIntent.putExtra("action", 1);
				startService(serviceIntent);
			}
		}
		return false;
	}
}
