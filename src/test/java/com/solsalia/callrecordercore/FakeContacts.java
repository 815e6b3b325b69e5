package com.solsalia.callrecordercore;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts for the tests: a provider under the contacts authority that answers the queries the app makes
 * (contacts by id, name and lookup key, phone rows, phone lookup by number, one data row). Contact n has lookup key "key-n";
 * phone row ids start at 100.
 */
public class FakeContacts extends ContentProvider {
    private static final List<Object[]> rows = new ArrayList<>(); // data id, contact id, lookup, name, number

    /** Grants the contacts permission and installs the contacts: id, name, number, id, name, number ... */
    public static void install(Object... contacts) {
        rows.clear();
        for (int i = 0; i < contacts.length; i += 3)
            rows.add(new Object[]{100L + rows.size(), contacts[i], "key-" + contacts[i], contacts[i + 1], contacts[i + 2]});
        Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    public static Uri dataUri(long contactId) {
        for (Object[] row : rows)
            if (row[1].equals(contactId))
                return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(row[0]));
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        String[] columns = projection != null ? projection
                : new String[]{"_id", "contact_id", "lookup", "display_name", "data1", "photo_uri"};
        MatrixCursor cursor = new MatrixCursor(columns);
        String kind = path.get(0) + "/" + (path.size() > 2 ? path.get(1) + "/" : "") + path.size();
        for (Object[] row : rows) {
            boolean match;
            switch (kind) {
                case "contacts/1": match = selection.startsWith("display_name") && row[3].equals(args[0]); break;
                case "contacts/lookup/3": match = row[2].equals(path.get(2)); break;
                case "contacts/2": match = String.valueOf(row[1]).equals(path.get(1)); break;
                case "phone_lookup/2": match = row[4].equals(path.get(1)); break;
                case "data/2": match = path.get(1).equals("phones") ? args == null || selection.contains("LIKE")
                        || args[0].equals(String.valueOf(row[selection.startsWith("lookup") ? 2 : 1]))
                        : String.valueOf(row[0]).equals(path.get(1)); break;
                default: match = false;
            }
            if (!match)
                continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case "_id": values[i] = path.get(0).equals("data") ? row[0] : row[1]; break;
                    case "contact_id": values[i] = row[1]; break;
                    case "lookup": values[i] = row[2]; break;
                    case "display_name": values[i] = row[3]; break;
                    case "data1": case "number": values[i] = row[4]; break;
                }
            }
            cursor.addRow(values);
            if (!path.get(0).equals("data"))
                break;
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
