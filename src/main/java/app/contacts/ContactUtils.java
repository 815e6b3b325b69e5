/*
 * Base for resolvers that turn a recording file name into a phone number: each subclass implements
 * parseNumber and marks the instance resolved when it falls back to a contacts lookup. Static
 * helpers query the contacts provider by exact display name or by contact id, and filter text down
 * to dial characters. An auto-detect flag is kept alongside and is combined with call recorder
 * availability.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

import app.recordings.AudioSupport;

public abstract class ContactUtils {
    protected Context context;
    private boolean resolved = false;
    private boolean autoDetect = false;

    protected ContactUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns the _ID of the first contact whose display name equals name exactly, or null when
     * none match.
     */
    public static String findContactIdByName(Context context, String name) {
        String contactId = null;

        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + " = ? ",
                new String[]{name}, null);

        if (cursor.moveToNext()) {
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursor.close();
        return contactId;
    }

    /**
     * Only the first phone row for the contact is read, then filtered through extractNumber; null
     * when the contact has no number.
     */
    public static String findNumberByContactId(Context context, String contactId) {
        ArrayList<String> phoneNumbers = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(
                Phone.CONTENT_URI,
                null,
                Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null
        );

        if (cursor.moveToNext()) {
            phoneNumbers.add(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        }

        cursor.close();

        if (phoneNumbers.size() > 0) {
            return extractNumber(phoneNumbers.get(0));
        } else {
            return null;
        }
    }

    /**
     * Keeps digits, "+" and a "*" only at index 0, so "*31#+1 (555) 123" becomes "*31+1555123";
     * empty input gives "".
     */
    public static String extractNumber(String text) {
        String s = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((i == 0 && c == '*') || isDialChar(c)) {
                s = String.format("%s%c", s, c);
            }
        }
        return s;
    }

    /**
     * Unlike extractNumber this also allows "-"; an empty string returns true, since no character
     * fails.
     */
    public static Boolean isPhoneNumber(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!isDialChar(c) && c != '+' && c != '-' && !(i == 0 && c == '*')) {
                return false;
            }
        }
        return true;
    }

    public abstract String parseNumber(String filename);

    public boolean getResolved() {
        return resolved;
    }

    protected void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    /**
     * Returns the auto-detect flag; when a call recorder is available it only
     * applies if the caller does not override it.
     */
    public boolean canAutoDetect(boolean overrideAutoDetect) {
        // Equivalent to autoDetect && (!available || !overrideAutoDetect); availability is queried
        // up to twice per call.
        return (AudioSupport.isCallRecorderAvailable() && !overrideAutoDetect && autoDetect) || (!AudioSupport.isCallRecorderAvailable() && autoDetect);
    }

    private static boolean isDialChar(char c) {
        return Character.isDigit(c) || c == '+';
    }
}
