/*
 * Hooks into the core tabbed activity: after creation it posts a ProFlagResetRunnable to the UI
 * thread when AppConfig.needsProFlagReset says so, and setProversionFlag stores false under
 * pro_version_flag in default preferences.
 */
package com.solsalia.callrecorder;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solsalia.callrecordercore.AppConfig;

public class TabbedActivityNewLook extends com.solsalia.callrecordercore.TabbedActivity {

    @Override
    public void afterOnCreate() {
        if (AppConfig.needsProFlagReset(this)) {
            runOnUiThread(new ProFlagResetRunnable(this));
        }
    }

    @Override
    public void setProversionFlag() {

        SharedPreferences prefs = null;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        } catch (Exception e) {
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("pro_version_flag", false);
            // commit() writes synchronously, so the flag is saved before the method returns.
            editor.commit();
        }
    }
}
