package com.solsalia.callrecordercore;

import android.widget.CompoundButton;

/**
 * The volume checkbox of the welcome dialog: stores the volume option as checked.
 */
class VolumeCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    private final WelcomeDialog dialog;

    VolumeCheckedChangeListener(WelcomeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.setVolumeOption(dialog.getActivity(), isChecked);
    }
}
