/*
 * Resolves a recording name whose part before the last "-" equals a contact's display name with
 * punctuation and spaces removed. A LIKE query built from that text finds candidate names, each is
 * stripped to letters, digits and non-ASCII characters, and the first exact match supplies the
 * contact id. parseNumber then reads that contact's first phone number, reduced to digits.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

public class NameLikeNumberResolver extends ContactUtils {
    public NameLikeNumberResolver(Context context) {
        super(context);
    }

    /**
     * Rejects every ASCII character that is not a letter or digit, DEL included; anything above
     * U+007F passes.
     */
    private boolean isWordChar(char c) {
        if (c <= '/') {
            return false;
        }
        if (c >= ':' && c <= '@') {
            return false;
        }
        if (c >= '[' && c <= '`') {
            return false;
        }
        if (c >= '{' && c <= '\177') {
            return false;
        }
        return true;
    }

    private String stripNonWordChars(String filename) {
        int length = filename.length();
        String name = "";

        for (int idx = 0; idx < length; idx++) {
            char c = filename.charAt(idx);

            if (isWordChar(c)) {
                name = String.format("%s%c", name, c);
            }
        }
        return name;
    }

    private String findContactIdByDisplayName(String filename) {
        String contactId = null;
        String likeClause = toLikePattern(filename);

        Cursor cursor = this.context.getContentResolver().query(
                Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.CONTACT_ID},
                Phone.DISPLAY_NAME + " LIKE ? ",
                new String[]{likeClause}, null
        );

        // LIKE only narrows the rows; the stripped name must still equal the text exactly and
        // case-sensitively, so "JohnSmith" matches "John Smith" but not "john smith".
        while (cursor.moveToNext()) {
            String contactName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            String contactText = stripNonWordChars(contactName);

            if (filename.equals(contactText)) {
                contactId = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
                break;
            }
        }
        cursor.close();

        return contactId;
    }

    /**
     * Puts "%" before every character and at the end, so "Ann" becomes "%A%n%n%", matching any
     * name that contains those characters in order; a "%" or "_" in the input also acts as a
     * wildcard.
     */
    private String toLikePattern(String s) {
        int length = s.length();
        String searchSpec = "";

        for (int idx = 0; idx < length; idx++) {
            char c = s.charAt(idx);
            searchSpec = String.format("%s%%%c", searchSpec, c);
        }
        searchSpec = String.format("%s%%", searchSpec);
        return searchSpec;
    }

    private String extractBaseAndId(String filename, StringBuilder foundContactId) {
        // Without a "-", dash is -1 and substring throws; "JohnSmith-0501" gives "JohnSmith".
        int dash = filename.lastIndexOf("-");
        filename = filename.substring(0, dash);

        String contactId = findContactIdByDisplayName(filename);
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
        String base = extractBaseAndId(filename, foundContactId);

        if (isPhoneNumber(base)) {
            return base;
        }
        setResolved(true);

        // When no contact matched, the id queried is an empty string.
        String contactId = foundContactId.toString();
        ArrayList<String> phoneNumbers = new ArrayList<>();
        Cursor cursor = this.context.getContentResolver().query(
                Phone.CONTENT_URI,
                null,
                Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null
        );

        if (cursor.moveToNext()) {
            // Non-digits, "+" included, are removed before extractNumber, so "+1 (555) 123-4567"
            // becomes "15551234567".
            phoneNumbers.add(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)).replaceAll("[^0-9]+", ""));
        }

        cursor.close();
        if (phoneNumbers.size() > 0) {
            return extractNumber(phoneNumbers.get(0));
        }
        return null;
    }
}
