/*
 * Resolves a recording name that carries a date beginning with the current or previous year. The
 * text before that year, minus one separator character, is tried as an exact contact display name
 * and as a phone number. parseNumber returns null when neither year appears and returns a
 * phone-number base directly. Otherwise it reads the matched contact's first phone number and
 * marks the instance resolved.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.time.Year;
import java.util.ArrayList;

public class YearPrefixNumberResolver extends ContactUtils {

    public YearPrefixNumberResolver(Context context) {
        super(context);
    }


    private String findContactIdByName(String filename) {
        String contactId = null;

        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + " = ? ",
                new String[]{filename}, null);

        if (cursor.moveToNext()) {
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursor.close();

        return contactId;
    }

    private String stripYearPrefix(String filename, StringBuilder foundContactId) {
        // The year comes from the system clock at call time, so names dated two or more years back
        // are not matched.
        int year = Year.now().getValue();
        String yearPrefix = String.format("%d%s", year, "-");
        // lastIndexOf takes the last occurrence, so a year-like run inside the name is passed over
        // when the date follows it.
        int yidx = filename.lastIndexOf(yearPrefix);

        // Fall back to the previous year's prefix.
        if (yidx <= 0) {
            yearPrefix = String.format("%d%s", year - 1, "-");
            yidx = filename.lastIndexOf(yearPrefix);
        }
        // An index of 0 also counts as absent, since no text would precede the year.
        if (yidx <= 0) {
            return null;
        }
        // yidx - 1 also drops the separator before the year. For example, in 2024 "John Smith
        // 2024-05-01" gives "John Smith". If neither year occurs, null is returned above.
        filename = filename.substring(0, yidx - 1);

        String contactId = findContactIdByName(filename);
        if (contactId != null) {
            foundContactId.append(contactId);
        } else {
            isPhoneNumber(filename).booleanValue();
        }
        return filename;
    }

    @Override
    public String parseNumber(String filename) {
        StringBuilder foundContactId = new StringBuilder();
        String base = stripYearPrefix(filename, foundContactId);
        if (base == null) {
            return null;
        }

        // For example, "+15551234 2024-05-01" gives base "+15551234", which is returned as is.
        if (isPhoneNumber(base)) {
            return base;
        }

        setResolved(true);
        // Empty when no contact name matched.
        String contactId = foundContactId.toString();

        ArrayList<String> phoneNumbers = new ArrayList<>();
        String phoneNumber;
        Cursor cursor = this.context.getContentResolver().query(
                Phone.CONTENT_URI,
                null,
                Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null);

        if (cursor.moveToNext()) {
            phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            phoneNumbers.add(phoneNumber);
        }

        cursor.close();
        if (phoneNumbers.size() > 0) {
            return extractNumber(phoneNumbers.get(0));
        }
        return null;
    }
}
