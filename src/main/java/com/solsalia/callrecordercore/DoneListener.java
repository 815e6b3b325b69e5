package com.solsalia.callrecordercore;

import android.view.View;

/**
 * The done button of the welcome dialog: closes it.
 */
class DoneListener implements View.OnClickListener {

    private final WelcomeDialog dialog;

    DoneListener(WelcomeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
