package com.solsalia.callrecordercore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecorderpro.R;

import app.contact.Alerts;
import app.contact.ContactAlertDialog;
import app.contact.SpamEntry;
import app.recordings.CallRecord;
import app.recordings.ContactInfo;

/**
 * One contact rule list (argument "type": contacts_to_record, contacts_to_ignore,
 * contacts_to_autosave, contacts_list_spam, contacts_list_alert) as ContactList loads it from
 * CallDatabase. "Add" picks a contact; selected entries can be removed; tapping a spam / alert entry
 * edits it in ContactAlertDialog.
 */
public class ContactFragment extends Fragment implements ContactAlertDialog.DialogHost,
        ContactAdapter.SelectionListener {

    public interface OnContactClickListener {
        void onContactClick(ContactInfo contact);
    }

    private String listName;
    private CallDatabase database;
    private ContactList contactList;
    private ContactAdapter adapter;
    private RecyclerView listView;
    private ActionMode actionMode;

    public static ContactFragment newInstance(String listName) {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putString("type", listName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listName = requireArguments().getString("type");
        database = new CallDatabase(requireContext());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        listView = view.findViewById(R.id.contact_list);
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        reload();
        return view;
    }

    /**
     * Reloads the list from the store; the adapter is rebuilt because it sizes its selection once.
     */
    public void reload() {
        contactList = ContactList.openList(requireContext(), listName, database);
        if (contactList == null || listView == null)
            return;
        adapter = new ContactAdapter(requireActivity(), this, contactList.getEntries(), this, null);
        listView.setAdapter(adapter);
    }

    private boolean isAlertList() {
        return "contacts_list_spam".equals(listName) || "contacts_list_alert".equals(listName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.contact_add) {
            // No list and no recording: the picker opens (device contacts or the phone picker),
            // its result comes back to the activity with request code 11.
            CallRecord.launchContactPicker(requireActivity(), null, null, null, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Result of the contact picker: DeviceContactsActivity returns "contactID", the phone picker a
     * phone data row. A rule list stores the contact's lookup key; the spam and alert lists open
     * the entry dialog for the contact's number.
     */
    public void onContactPicked(int requestCode, int resultCode, Intent data) {
        if (requestCode != 11 || resultCode != Activity.RESULT_OK || data == null)
            return;
        Context context = requireContext();
        long contactId = data.getLongExtra("contactID", 0L);
        Uri uri = data.getData();
        if (contactId == 0L && uri != null) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext())
                    contactId = cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"));
                cursor.close();
            }
        }
        if (contactId == 0L)
            return;

        if (isAlertList()) {
            String number = CallRecord.getPhoneNumberForContactId(context, contactId);
            if (number.isEmpty())
                return;
            ContactAlertDialog dialog = new ContactAlertDialog();
            dialog.setHost(this);
            Bundle args = new Bundle();
            args.putString("phone_number", number);
            args.putString("contact_name", CallRecord.queryPhoneLookup(context, number, null, null));
            dialog.setArguments(args);
            dialog.show(requireActivity().getFragmentManager(), "filter_contact");
        } else {
            String lookupKey = CallRecord.getLookupKeyById(context, String.valueOf(contactId));
            if (lookupKey.isEmpty())
                return;
            ContactList.addContact(context, database, listName, lookupKey, contactId);
            reload();
        }
    }

    private void removeSelected() {
        Alerts alerts = database.getAlerts();
        for (ContactInfo contact : adapter.getSelectedContacts()) {
            if (contact instanceof SpamEntry) {
                try {
                    alerts.beginTransaction();
                    alerts.deleteContact((SpamEntry) contact);
                } finally {
                    alerts.close();
                }
            } else {
                contactList.removeEntry(contact.getPhoneNumber());
            }
        }
        reload();
    }

    @Override
    public Alerts getDao() {
        return database.getAlerts();
    }

    @Override
    public void onContactSaved(SpamEntry contact) {
        reload();
    }

    @Override
    public void onSelectionStarted() {
        if (actionMode == null)
            actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(actionModeCallback);
    }

    @Override
    public void onSelectionCleared() {
        if (actionMode != null)
            actionMode.finish();
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contact_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.contact_remove) {
                removeSelected();
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            if (adapter != null)
                adapter.clearSelection();
        }
    };

    @Override
    public void onDestroy() {
        database.close();
        super.onDestroy();
    }
}
