/*
 * Marks this build as the pro version in the default shared preferences and starts post-create
 * work on a worker thread, plus a second task on the UI thread or another thread as configured.
 */
package com.solsalia.callrecorderpro;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solsalia.callrecordercore.AppConfig;
import com.solsalia.callrecordercore.TabbedActivity;

public class TabbedActivityNewLook extends TabbedActivity {
	/**
	 * Assigned in the constructor, so it refers to the most recently constructed instance.
	 */
	public static TabbedActivityNewLook tabbedActivityNewLook = null;

	SharedPreferences sharedPrefs = null;

	public TabbedActivityNewLook() {
		tabbedActivityNewLook = this;
	}

	@Override
	public void afterOnCreate() {
		new Thread(new StartupWorker(this)).start();

		// The remaining startup work runs either on the UI thread or on a separate thread
		if (AppConfig.shouldStartOnUiThread(this)) {
			runOnUiThread(new UiThreadStartupTask(this));
		} else {
			new Thread(new BackgroundStartupTask(this)).start();
		}
	}

	@Override
	public void setProversionFlag() {
		// This local shadows the field, which stays null.
		SharedPreferences sharedPrefs = null;

		try {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		} catch (Exception e) {
		}

		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor != null) {
			editor.putBoolean("pro_version_flag", true);
			// commit writes synchronously.
			editor.commit();
		}
	}
}
