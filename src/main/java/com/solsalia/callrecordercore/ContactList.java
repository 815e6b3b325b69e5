/*
 * Reads and edits named contact lists kept in CallDatabase, each loaded into a map from contact id
 * to ContactInfo. openList builds a list for one of six known names and loads its entries at once,
 * and openComplementList gives the paired list for the two names that have one. The static helpers
 * moveContact, toggleContact and addContact keep such a pair in step: inserting a number into one
 * list removes it from the complement, and removing it adds it there. Every write opens the store
 * writable and closes it in a finally block.
 */
package com.solsalia.callrecordercore;

import android.content.Context;

import app.contact.SpamEntry;
import app.recordings.CallRecord;
import app.recordings.Contact;
import app.recordings.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactList
{
	private String listName;
	private CallDatabase store;
	/**
	 * Filled by initialize and keyed by contact id, which containsId and findId rely on.
	 */
	private Map<Long, ContactInfo> entries;

    /**
     * DONE means the change was written, NOT_FOUND that the list name is unknown, and the two
     * SHOULD_ASK values that nothing was written because the caller must confirm first.
     */
    public enum ContactListResult {
        DONE,
        NOT_FOUND,
        SHOULD_ASK_REMOVE,
        SHOULD_ASK_ADD
    }

    private ContactList(String listName, CallDatabase store)
    {
        this.store = store;
        this.listName = listName;
        entries = new HashMap<>();
    }

    /**
     * Removes the number from the source list and, for the ignore and record lists, adds it to the
     * other one; for lists without a complement this is a plain removal, and an unknown list name
     * does nothing.
     */
    public static void moveContact(Context context,
                                   CallDatabase store,
                                   String fromListType,
                                   String phoneNumber,
                                   long contactId)
    {
        ContactList src = openList(context, fromListType, store);
        if (src != null) {
            ContactList dest = openComplementList(context, fromListType, store);
            src.removeEntry(phoneNumber);
            if (dest != null) {
                dest.insertEntry(phoneNumber, contactId);
            }
        }
    }

    public static ContactListResult toggleContact(Context context, CallDatabase store, String listName, String phoneNumber, long contactId)
    {
        ContactList opened = openList(context, listName, store);
        if (opened != null) {
            ContactList comp = openComplementList(context, listName, store);
            // Membership is checked by contact id, while the writes below go by phone number.
            if (opened.containsId(contactId)) {
                // Removing from any list except the ignore and contact-set lists waits for
                // confirmation. Example: toggling a contact that is in "contacts_to_ignore"
                // removes it there and adds it to "contacts_to_record" at once.
                if (needsRemovalConfirm(listName)) {
                    return ContactListResult.SHOULD_ASK_REMOVE;
                }
                opened.removeEntry(phoneNumber);
                if (comp != null) {
                    comp.insertEntry(phoneNumber, contactId);
                }
            } else {
                // Adding to the ignore list waits for confirmation; adding to any other list is
                // written at once, and the number is dropped from the complement if there is one.
                if (isIgnoreList(listName)) {
                    return ContactListResult.SHOULD_ASK_ADD;
                }
                opened.insertEntry(phoneNumber, contactId);
                if (comp != null) {
                    comp.removeEntry(phoneNumber);
                }
            }
            return ContactListResult.DONE;
        }
        return ContactListResult.NOT_FOUND;
    }

    private static boolean isIgnoreList(String listName) {
        switch(listName){
            case "contacts_to_ignore":
                return true;
        }
        return false;
    }

    private static boolean needsRemovalConfirm(String listName) {
        switch(listName){
            case "contacts_to_record":
            case "contacts_to_autosave":
            case "contacts_list_alert":
            case "contacts_list_spam":
                return true;
        }
        return false;
    }


    /**
     * Returns null for any other name, which toggleContact turns into NOT_FOUND and moveContact
     * and addContact into a no-op.
     */
    public static ContactList openList(Context context, String listName, CallDatabase store)
    {
        switch(listName){
        case "contacts_to_ignore":
        case "contacts_to_record":
        case "contacts_list_spam":
        case "contacts_list_alert":
        case "contacts_to_autosave":
        case "contacts_list_contact_set":
            return new ContactList(listName, store).initialize(context);
        }

        return null;
    }

    // Only the ignore and record lists have a complement: each is the other's.
    public static ContactList openComplementList(Context context, String listName, CallDatabase store)
    {
        switch(listName){
        case "contacts_to_ignore":
	    	return new ContactList("contacts_to_record", store).initialize(context);
        case "contacts_to_record":
	    	return new ContactList("contacts_to_ignore", store).initialize(context);
        case "contacts_list_spam":
        case "contacts_list_alert":
		case "contacts_list_contact_set":
        case "contacts_to_autosave":
            return null;
        }

        return null;
    }

	private boolean containsNumber(Context context, String phoneNumber)
	{
		// An id of 0 means the number matched no contact, so it is reported absent without
		// checking the map.
		long id = CallRecord.getContactIdByNumber(context, phoneNumber, new StringBuilder(""));
		if (id == 0)
			return false;

		return entries.containsKey(id);
	}
	
	private void loadEntries(Context context)
	{
		switch(listName) {
        case "contacts_to_ignore":
		case "contacts_to_record":
        case "contacts_to_autosave":
			// The ignore, record and autosave lists each come from the store table of the same
			// name.
			entries = store.getContactsByTable(listName);
			break;
        case "contacts_list_spam":
        case "contacts_list_alert":
            // The spam and alert lists share one alerts source and differ only in the type flag: 1
            // for spam, 0 for alerts.
            int spam = listName.equals("contacts_list_spam") ? 1 : 0;
            entries = store.getAlerts().getContactsByType(context, spam);
            break;
		case "contacts_list_contact_set":
			// The contact-set list is built from the store's recent contacts, with 16 as the
			// argument.
			entries = store.getRecentContacts(16);
			break;
		}
	}
	
	public static void addContact(Context context, CallDatabase store, String listName, String phoneNumber, long id)
	{
        ContactList opened = openList(context, listName, store);
		if (opened != null) {
			ContactList comp = openComplementList(context, listName, store);
			opened.insertEntry(phoneNumber, id);
			if (comp != null) {
				comp.removeEntry(phoneNumber);
			}
		}
	}

	/**
	 * Does nothing for a null number. The id comes from findId, so it is 0 when the number is not
	 * in the loaded map.
	 */
	public void removeEntry(String phoneNumber)
	{
		if (phoneNumber == null)
            return;
		try {
	    	store.openWritable();
    		store.removeContact(listName, entries, phoneNumber, findId(phoneNumber));
		} finally {
			store.close();
		}
	}

	/**
	 * Contact items are inserted by phone number into this list's table; every other item is cast
	 * to SpamEntry and updated in the alerts source, so only those two kinds can be passed.
	 */
	public void updateEntries(List<ContactInfo> entries) {
        try {
            store.openWritable();
            for (ContactInfo ci : entries) {
                String phoneNum = ci.getPhoneNumber();
                long id = ci.getId();
                if (ci instanceof Contact) {
                    store.insertContact(listName, this.entries, phoneNum);
                } else {
                    store.getAlerts().updateContact((SpamEntry) ci);
                }
            }
        } finally {
            store.close();
        }
    }
		
	public void insertEntry(String phoneNumber, long id)
	{
		if (phoneNumber == null)
			return;
		try {
	    	store.openWritable();
    		store.insertContact(listName, entries, phoneNumber);
		} finally {
			store.close();
		}
	}

    /**
     * Copies the map values into a new list in the map's iteration order, so changes to the
     * returned list do not alter the map.
     */
    protected List<ContactInfo> getEntries() {
        List<ContactInfo> infos = new ArrayList<>();
        for(ContactInfo ci : getEntryMap().values()){
            infos.add(ci);
        }
        return infos;
    }
	
	protected Map<Long, ContactInfo> getEntryMap() {return entries;}
	
	/**
	 * Returns 0 when entries is null.
	 */
	public int getCount()
	{
		if (entries != null)
			return entries.size();
	
		return 0;
	}
	
	public boolean containsId(long id)
	{
		return entries.containsKey(id);
	}

	/**
	 * Contact id under which the entry with this key (the entries' phone number is the contact
	 * lookup key) is held, or 0 when there is none.
	 */
	private long findId(String phoneNumber)
	{
		for (Map.Entry<Long, ContactInfo> entry : entries.entrySet()) {
			if (phoneNumber.equals(entry.getValue().getPhoneNumber()))
				return entry.getKey();
		}
		return 0;
	}
	public boolean hasNumber(Context context, String phoneNumber) {return containsNumber(context, phoneNumber);}

	/**
	 * When the store is already open it is used as is and left open, so a caller holding a
	 * connection keeps it; otherwise it is opened for the load and closed again even if loading
	 * throws.
	 */
	protected ContactList initialize(Context context)
	{
		if (store.isOpen()) {
			loadEntries(context);
		} else {
			try {
				store.openWritable();
				loadEntries(context);
			} finally {
				store.close();
			}
		}
		return this;
	}
}
