/*
 * Manages the list of contacts kept by IgnoreContactsStore. The constructor sets prefKey to
 * "contacts_to_ignore". onCreate reloads the store only when getCurrent returns non-null, then
 * takes the store's contacts map. getContacts also reads from the same store, and the shared
 * handleResult receives the results of successful requests.
 */
package com.solsalia.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.solsalia.callrecorderpro.R;

import java.util.HashMap;

public class Contacts2IgnoreActivity extends BaseContactsActivity {

	public Contacts2IgnoreActivity() {
		super();
		prefKey = "contacts_to_ignore";
	}

	@Override
	protected HashMap<Long, ContactEntry> getContacts() {
		return IgnoreContactsStore.getInstance(this).getContacts();
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Forwarded only for request code 0 with RESULT_OK, so a cancelled request leaves the list
		// unchanged here.
		if ((reqCode == 0) && (resultCode == RESULT_OK))
			handleResult(data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// load contact entries, if already initialized
		if (IgnoreContactsStore.getCurrent() != null)
			IgnoreContactsStore.getInstance(this).load(this);

		// Read after the optional load, so the field holds whatever map the store has once loading
		// is done.
		contacts = IgnoreContactsStore.getInstance(this).contacts;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setTitle(R.string.ignoreContactsTitle);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contacts_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

}
