package com.solsalia.callrecordercore;

import android.view.View;

import cloud.CloudUtils;

/**
 * The cloud button of the welcome dialog: opens the cloud settings.
 */
class CloudButtonListener implements View.OnClickListener {

    private final WelcomeDialog dialog;

    CloudButtonListener(WelcomeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        CloudUtils.openCloudSettings(dialog.getActivity());
    }
}
