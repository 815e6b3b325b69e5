package com.solsalia.callrecordercore;

import android.view.View;

import app.recordings.CallRecord;

/**
 * Opens the contact picker for the snackbar's recording in mode 2; the contact set is read at click
 * time, not when the listener is built.
 */
@SuppressWarnings("synthetic-access")
class EditSnackbarClickListener implements View.OnClickListener {
    final EditSnackbarRunnable runnable;

    @Override
    public void onClick(View view)
    {
        CallRecord.launchContactPicker(runnable.activity, runnable.fragment,
                runnable.recording, ContactSetFragment.contactList, 2);
    }

    EditSnackbarClickListener(EditSnackbarRunnable runnable)
    {

        this.runnable = runnable;
    }
}
