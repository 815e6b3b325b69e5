/*
 * Resolves a recording name by cutting its last two underscore parts, then dropping leading words
 * one at a time until the rest is a contact's exact display name or a phone number. A name match
 * is passed out through a StringBuilder, and parseNumber then reads that contact's first phone
 * number and marks the instance resolved.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

public class DoubleUnderscoreNameResolver extends ContactUtils {
    public DoubleUnderscoreNameResolver(Context context) {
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

    /**
     * Needs at least two underscores; with fewer, lastIndexOf returns -1 and substring throws.
     */
    private String stripUnderscoreWords(String filename, StringBuilder contactId2) {
        filename = filename.substring(0, filename.lastIndexOf("_"));
        filename = filename.substring(0, filename.lastIndexOf("_"));
        String contactText = "";

        // Drop characters in the range U+2008..U+2039.
        for (int idx = 0; idx < filename.length(); idx++) {
            if (filename.charAt(idx) < 8200 || filename.charAt(idx) >= 8250) {
                contactText = String.format("%s%c", contactText, filename.charAt(idx));
            }
        }

        filename = contactText;
        // The full text is never looked up, because the first word is dropped before each try, and
        // a space at index 0 ends the loop; for example "Rec John Smith_20240501_1200" tries "John
        // Smith", then "Smith".
        while (filename.indexOf(' ') > 0) {
            filename = filename.substring(filename.indexOf(' ') + 1);

            String contactId = findContactIdByName(filename);
            if (contactId != null) {
                contactId2.append(contactId);
                break;
            } else if (isPhoneNumber(filename)) {
                return filename;
            }
        }
        return filename;
    }

    @Override
    public String parseNumber(String filename) {
        StringBuilder contactId2 = new StringBuilder();
        String base = stripUnderscoreWords(filename, contactId2);

        // A base that passes as a phone number is returned unfiltered, so any "-" in it is kept.
        if (isPhoneNumber(base)) {
            return base;
        }
        setResolved(true);

        // When no name matched, the id queried is an empty string.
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
            // Only the first phone row is used.
            return extractNumber(phoneNumbers.get(0));
        }
        return null;
    }
}
