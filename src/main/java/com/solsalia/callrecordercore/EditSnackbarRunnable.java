/*
 * Shows, on the thread that runs it, a snackbar inviting the user to edit one recording's call
 * details. Its action is an EditSnackbarClickListener that reads the activity, fragment and
 * recording fields from this object when clicked.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.view.View;

import com.solsalia.callrecorderpro.R;
import com.google.android.material.snackbar.Snackbar;

import app.recordings.RecordingListFragment;

@SuppressWarnings("synthetic-access")
class EditSnackbarRunnable implements Runnable
{
    final View view;
    final Activity activity;
    final RecordingListFragment fragment;
    final RecordingEntry recording;

    @Override
    public void run()
    {
        // Snackbar accepts a custom length in milliseconds, so the bar stays up for ten seconds.
        final int LUNG = 10000;
        Snackbar snacbar = Snackbar.make(view, activity.getString(R.string.edit_call_details),
                LUNG);
        snacbar.setAction(R.string.edit, new EditSnackbarClickListener(this));

        snacbar.show();
    }

    EditSnackbarRunnable(View view, Activity activity, RecordingListFragment fragment,
                         RecordingEntry recording)
    {
        this.view = view;
        this.activity = activity;
        this.fragment = fragment;
        this.recording = recording;
    }
}
