/*
 * Reads the number after the last "(" that comes before the final underscore, also dropping the
 * character just before that underscore.
 */
package app.contacts;

import android.content.Context;

public class ParenthesisNumberResolver extends ContactUtils {
    @Override
    public String parseNumber(String filename) {
        int underscore = filename.lastIndexOf("_");

        if (underscore <= 0) {
            return null;
        }
        // For example, "Call (+15551234)_0501" loses ")" here and yields "+15551234".
        String record = filename.substring(0, underscore - 1);

        // Keep only the text after the opening parenthesis.
        int paren = record.lastIndexOf("(");
        // A "(" at index 0 also gives null.
        if (paren <= 0) {
            return null;
        }
        return extractNumber(record.substring(paren + 1));
    }

    public ParenthesisNumberResolver(Context context) {
        super(context);
    }
}
