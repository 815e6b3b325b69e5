/*
 * Resets both call-recording delays to their defaults when the delay dialog's Reset button is
 * pressed, reaching the fragment, slider view and app context through the DelayDialogShowListener
 * that created it.
 */
package com.solsalia.callrecordercore.preferences;

import android.view.View;

import com.solsalia.callrecordercore.AppSettings;

class DelayDialogClickListener implements View.OnClickListener {
    final DelayDialogShowListener showListener;

    DelayDialogClickListener(DelayDialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        // The sliders are moved first, and setupSeekBar also reinstalls their drag listeners; only
        // then are the defaults for modes 0 and 1 stored.
        showListener.fragment.setupSeekBar(showListener.view, AppSettings.getDelayCallDefault(showListener.fragment.appContext, 0), 0);
        showListener.fragment.setupSeekBar(showListener.view, AppSettings.getDelayCallDefault(showListener.fragment.appContext, 1), 1);
        AppSettings.setDelayCallSetting(showListener.fragment.appContext, 0, AppSettings.getDelayCallDefault(showListener.fragment.appContext, 0));
        AppSettings.setDelayCallSetting(showListener.fragment.appContext, 1, AppSettings.getDelayCallDefault(showListener.fragment.appContext, 1));
    }
}
