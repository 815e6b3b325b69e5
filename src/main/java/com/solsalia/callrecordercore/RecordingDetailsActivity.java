package com.solsalia.callrecordercore;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.solsalia.callrecorderpro.R;

import app.recordings.RecordingDetailsFragment;
import ui.player.ContactPhotoFragment;

/**
 * Details of one recording: contact, number, date and duration, with Play. Opened with the
 * recording's "id" (from the list, or right after a call), or with "load-last" for the latest
 * recording (the new-call notification). The views are RecordingDetailsFragment's, which asks for
 * refreshDetails when it starts.
 */
public class RecordingDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new RecordingDetailsFragment())
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        RecordingDetailsFragment fragment = getDetailsFragment();
        if (fragment != null && fragment.getView() != null) {
            refreshDetails();
        }
    }

    private RecordingDetailsFragment getDetailsFragment() {
        return (RecordingDetailsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private RecordingEntry loadRecording() {
        Intent intent = getIntent();
        CallDatabase database = CallDatabase.get(this);
        database.openReadable();
        try {
            if (intent.getBooleanExtra("load-last", false)) {
                return database.getLatestRecording();
            }
            return database.getById(intent.getIntExtra("id", -1));
        } finally {
            database.close();
        }
    }

    public void refreshDetails() {
        RecordingDetailsFragment fragment = getDetailsFragment();
        final RecordingEntry entry = loadRecording();
        if (fragment == null || entry == null) {
            return;
        }
        entry.resolveDisplayName(this);

        ImageView photoView = (ImageView) fragment.findViewInLayout(R.id.detailsContactPhoto);
        String contactKey = entry.getPrefix();
        Bitmap photo = contactKey == null || contactKey.isEmpty() ? null
                : RecordingEntry.loadContactPhoto(contactKey, this, getResources().getDisplayMetrics().widthPixels / 3);
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(ContactPhotoFragment.getContactIconId(this));
        }
        ((TextView) fragment.findViewInLayout(R.id.detailsName)).setText(RecordingEntry.getListName(this, entry));
        ((TextView) fragment.findViewInLayout(R.id.detailsNumber)).setText(entry.getLookupKey());
        ((TextView) fragment.findViewInLayout(R.id.detailsDate)).setText(entry.getFullDateTime());
        ((TextView) fragment.findViewInLayout(R.id.detailsDuration)).setText(entry.getKindLabel());
        fragment.findViewInLayout(R.id.detailsPlayButton).setOnClickListener(v -> AppSettings.playRecordingItem(this, entry));
    }

    /**
     * Tells that another recording is being converted, so this one can't be cut now.
     */
    public static class PlayErrorDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.convert_already_in_progress)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }
    }
}
