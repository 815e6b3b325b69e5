/*
 * Hooks the Reset handler onto the delay dialog's negative button when the dialog appears, and
 * keeps the fragment, dialog and slider view for DelayDialogClickListener to use.
 */
package com.solsalia.callrecordercore.preferences;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class DelayDialogShowListener implements DialogInterface.OnShowListener {

    final RecordingPreferenceFragment fragment;
    final AlertDialog dialog;
    final View view;

    DelayDialogShowListener(RecordingPreferenceFragment fragment, AlertDialog dialog, View view) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // getButton is called here because the dialog's buttons exist only once it is shown.
        Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setOnClickListener(new DelayDialogClickListener(this));
    }
}
