/*
 * Gets a phone number from a recording name: the text before the last underscore, after the last
 * "@", filtered to dial characters.
 */
package app.contacts;

import android.content.Context;

public class AtPrefixNumberResolver extends ContactUtils {
    @Override
    public String parseNumber(String filename) {
        int underscore = filename.lastIndexOf("_");

        if (underscore <= 0) {
            return null;
        }

        String record = filename.substring(0, underscore);

        // Keep only the text after the @ symbol.
        int atIndex = record.lastIndexOf("@");

        if (atIndex > 0) {
            record = record.substring(atIndex + 1);
        }

        // For example, "Ann@+15551234_0001" gives "+15551234".
        return extractNumber(record);
    }

    public AtPrefixNumberResolver(Context context) {
        super(context);
    }
}
