/*
 * Inbox tab listing unsaved recordings, mirroring the archive tab. getRecordings reads the unsaved
 * entries from the recording manager and clears the inbox dirty mark that isDirty exposes. The
 * scroll position is kept in the static SettingsKeys.inboxPosition. onCreate publishes the
 * instance through a static field. The menu opens the search screen tagged as coming from the
 * inbox, and a helper can show a notice about the inbox size limit that the user may switch off.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.viewpagerindicator.R;

import java.util.ArrayList;

public class InboxActivity extends AbstractRecordingListActivity {

	/**
	 * Static handle to the most recently created inbox; it is assigned in onCreate and this class
	 * never resets it.
	 */
	public static InboxActivity InboxActivityPtr = null;

	private SharedPreferences sharedPrefs;

	public void SavePostion(int currentPosition) {
		SettingsKeys.inboxPosition = currentPosition;

	}

	public void setPosition() {
		getListView().setSelection(SettingsKeys.inboxPosition);
	}

	public void setPositionAfterPause() {
		SettingsKeys.inboxPosition = getListView().getFirstVisiblePosition();
	}

	@Override
	protected void setListContentView() {
		setContentView(R.layout.inbox);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		InboxActivityPtr = this;
	}

	@Override
	protected ArrayList<RecordingEntry> getRecordings() {
		ArrayList<RecordingEntry> rv = recordingManager.getUnsaved();
		recordingManager.clearInboxDirty();
		return rv;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.inbox_menu_classic_look, menu);
		return true;
	}

	protected boolean isDirty() {
		return recordingManager.isInboxDirty();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(this, SearchCallsActivity.class);

		intent.putExtra("SearchCalledFrom", "inbox");
		switch (item.getItemId()) {
			case R.id.search_search:
				intent.putExtra("Option", "search");
				break;
			case R.id.search_delete:
				intent.putExtra("Option", "delete");
				break;

			default:
				break;
		}
		startActivity(intent);
		return super.onOptionsItemSelected(item);
	}

	private void createDialog() {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The limit is stored as a string preference and inserted into the message unchanged; "10"
		// is used when it is unset.
		String sizeLimit = sharedPrefs.getString("inbox_max_rec_limit", "10");
		// Defaults to true, so the notice keeps appearing until the user picks the negative
		// button.
		boolean showMsg = sharedPrefs.getBoolean("inbox_limit_message", true);
		if (showMsg) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			String msg = String
					.format("In this version we limit the size of the inbox of incomming calls so you won't have to bother yourself with deleting old recordings. Currently your inbox size is %s. You may change the inbox size in the settings tab.",
							sizeLimit);
			// The dialog is not cancelable, so it closes only through one of its two buttons; Ok
			// stores nothing, so the notice appears again on the next call.
			builder.setMessage(msg).setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Fetches the preferences again inside the listener and commits false,
							// so later calls skip building the dialog.
							sharedPrefs = PreferenceManager.getDefaultSharedPreferences(InboxActivity.this);
							SharedPreferences.Editor ed = sharedPrefs.edit();
							ed.putBoolean("inbox_limit_message", false);
							ed.commit();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

}
