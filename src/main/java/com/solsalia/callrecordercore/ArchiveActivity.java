/*
 * Archive tab listing saved recordings, built on the shared recording list activity. getRecordings
 * reads the saved entries from the recording manager and then clears the archive dirty mark, which
 * isDirty exposes. The scroll position is kept in the static SettingsKeys.savedPosition, so it
 * survives a new instance of this activity.
 */
package com.solsalia.callrecordercore;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.viewpagerindicator.R;

import java.util.ArrayList;

public class ArchiveActivity extends AbstractRecordingListActivity {

	@Override
	protected ArrayList<RecordingEntry> getRecordings() {
		ArrayList<RecordingEntry> rv = recordingManager.getSaved();
		recordingManager.clearArchiveDirty();
		return rv;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.inbox_menu_classic_look, menu);
		return true;
	}

	@Override
	protected void setListContentView() {
		setContentView(R.layout.inbox);
	}

	@Override
	public void SavePostion(int currentPosition) {
		SettingsKeys.savedPosition = currentPosition;

	}

	@Override
	public void setPosition() {
		getListView().setSelection(SettingsKeys.savedPosition);

	}

	@Override
	public void setPositionAfterPause() {
		SettingsKeys.savedPosition = getListView().getFirstVisiblePosition();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(this, SearchCallsActivity.class);
		// Tells the search screen which list opened it. Menu items other than search and delete
		// still launch the screen, but without an Option extra.
		intent.putExtra("SearchCalledFrom", "saved");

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

	protected boolean isDirty() {
		return recordingManager.isArchiveDirty();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
}
