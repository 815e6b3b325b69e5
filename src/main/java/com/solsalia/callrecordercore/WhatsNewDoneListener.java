package com.solsalia.callrecordercore;

import android.view.View;

/**
 * The done button of the what's-new screen: stores the flag as the screen's other exits do, and
 * closes the screen.
 */
class WhatsNewDoneListener implements View.OnClickListener {

    private final WhatsNewActivity activity;

    WhatsNewDoneListener(WhatsNewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AppSettings.setWhatsNewSeen(activity, false);
        activity.finish();
    }
}
