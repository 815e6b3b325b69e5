/*
 * Manages the list of contacts kept by RecordContactsStore. The constructor sets prefKey to
 * "contacts_to_record". onCreate reloads the store only when getCurrent returns non-null, then
 * binds the inherited contacts field to the store's map. Results from the request with code 0 that
 * return RESULT_OK go to the shared handleResult.
 */
package com.solsalia.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.solsalia.callrecorderpro.R;

import java.util.HashMap;

public class Contacts2RecordActivity extends BaseContactsActivity {

	public Contacts2RecordActivity() {
		super();
		prefKey = "contacts_to_record";
	}

	@Override
	protected HashMap<Long, ContactEntry> getContacts() {
		return RecordContactsStore.getInstance(this).getContacts();
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Any other request code, or a result other than RESULT_OK, gets only the superclass
		// handling.
		if ((reqCode == 0) && (resultCode == RESULT_OK))
			handleResult(data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// load contact entries, if already initialized
		if (RecordContactsStore.getCurrent() != null)
			RecordContactsStore.getInstance(this).load(this);

		contacts = RecordContactsStore.getInstance(this).contacts;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title is set each time the menu is built, before the shared contacts_menu layout is
		// inflated into it.
		getSupportActionBar().setTitle(R.string.recordContactsTitle);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contacts_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

}
