/*
 * Resolves a recording name by cutting at the last "-", then looking up the text as an exact
 * contact display name and dropping its first word after each failed try. A name match hands the
 * contact id out through a StringBuilder. parseNumber returns a remaining phone number directly,
 * or otherwise reads that contact's first number.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

public class SpaceSeparatedNameResolver extends ContactUtils {
    public SpaceSeparatedNameResolver(Context context) {
        super(context);
    }

    private String findContactIdByName(String filename) {
        String contactId = null;

        Cursor cursor = this.context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + " = ? ",
                new String[]{filename}, null
        );

        if (cursor.moveToNext()) {
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursor.close();
        return contactId;
    }

    private String stripLeadingWords(String filename, StringBuilder contactId2) {
        int dash = filename.lastIndexOf("-");
        if (dash >= 0) {
            filename = filename.substring(0, dash);
        }

        // The lookup runs before the word is dropped, so the whole text is tried first; on a match
        // the returned text has already lost one word, e.g. "John Smith-0501" matches "John Smith"
        // and returns "Smith".
        do {
            String contactId = findContactIdByName(filename);

            // Without a space, indexOf gives -1 and the text stays whole, so "+15551234-0501" is
            // looked up once and then returned as a number.
            filename = filename.substring(filename.indexOf(' ') + 1);
            if (contactId != null) {
                contactId2.append(contactId);
                break;
            } else if (isPhoneNumber(filename)) {
                return filename;
            }
        }
        while (filename.indexOf(' ') > 0);
        return filename;
    }

    @Override
    public String parseNumber(String filename) {
        StringBuilder contactId2 = new StringBuilder();
        String base = stripLeadingWords(filename, contactId2);

        if (isPhoneNumber(base)) {
            return base;
        }
        setResolved(true);

        // Empty when no name matched.
        String contactId = contactId2.toString();
        ArrayList<String> phoneNumbers = new ArrayList<>();
        Cursor cursor = this.context.getContentResolver().query(
                Phone.CONTENT_URI,
                null,
                Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null
        );

        if (cursor.moveToNext()) {
            String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            phoneNumbers.add(phoneNumber);
        }
        cursor.close();

        if (phoneNumbers.size() > 0) {
            return extractNumber(phoneNumbers.get(0));
        }
        return null;
    }
}
