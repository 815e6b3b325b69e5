/*
 * Android activity that stores itself in a static field when constructed, starts its startup work
 * on a new thread plus a follow-up task placed by RecorderUtils, and stores a boolean pro flag in
 * the default preferences.
 */
package com.solsalia.callrecorderpro;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.solsalia.callrecordercore.BaseTabbedActivity;
import com.solsalia.callrecordercore.RecorderUtils;
import com.solsalia.callrecordercore.StartupRunnable;

public class TabbedActivity extends BaseTabbedActivity implements View.OnClickListener {

    /**
     * Holds the most recently constructed activity; nothing here clears it.
     */
    public static TabbedActivity instance = null;
    SharedPreferences prefs = null;

    public TabbedActivity() {
        super();
        instance = this;
    }

    @Override
    public void startBackgroundTasks() {

        // This thread starts in both branches below, so startup work may overlap the follow-up
        // task.
        new Thread(new StartupRunnable(this)).start();

        // The follow-up task runs either on the UI thread or on its own worker thread
        if (RecorderUtils.shouldRunOnUiThread(this)) {
            runOnUiThread(new TabbedUiRunnable(this));
        } else {
            new Thread(new TabbedBackgroundRunnable(this)).start();
        }
    }

    @Override
    public void markProVersion() {
        SharedPreferences sharedPref = null;
        try {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        } catch (Exception e) {
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
            editor.putBoolean("pro_version_flag", true);
            // commit writes synchronously, blocking the caller until the flag is saved.
            editor.commit();
        }
    }

    /**
     * Clicks routed to this listener do nothing.
     */
    @Override
    public void onClick(View v) {
    }
}
