/*
 * Stores phone numbers, each with a name and an integer type, in one SQLite table named after a
 * suffix, reached through a shared CallDatabase helper. Callers open the helper with
 * beginTransaction, run inserts, updates, deletes or lookups, then call close. Each lookup turns
 * rows into SpamEntry objects. When a number is present, it also adds the number and name that
 * CallRecord.queryPhoneLookup finds for it. Type 0 is treated apart: getNumberToNameMap leaves
 * those rows out, while getContactsByType and getPhoneNumbers select one exact type.
 */
package app.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solsalia.callrecordercore.CallDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.recordings.CallRecord;
import app.recordings.ContactInfo;

public class Alerts {

    private CallDatabase dbHelper;
    private String tableSuffix;
    private String tableName;

    public Alerts(CallDatabase dbHelper, String tableSuffix) {
        this.dbHelper = dbHelper;
        this.tableSuffix = tableSuffix;
        // Built once from the suffix, so a suffix "pro" gives the table "contacts_pro"; every
        // query below uses this name.
        this.tableName = String.format("contacts_%s", tableSuffix);
    }

    public static void createTable(SQLiteDatabase db, String tableSuffix) {
        try {
            // Because phoneNumber is unique, each number can appear in at most one row. Any
            // failure, such as the table already existing, is logged and not thrown.
            String cmd = String.format("create table contacts_%s(%s integer primary key default 0, %s char(20) unique, %s varchar default '', %s integer default 0);",
                    tableSuffix, "id", "phoneNumber", "name", "type");

            db.execSQL(cmd);
        }
        catch (Exception e) {
            Log.e("DatabaseHelper", "Failed to create contacts table", e);
        }
    }

    public void deleteContact(SpamEntry contact) {
        SQLiteDatabase db = dbHelper.getDatabase();
        // Deletes by row id only, so the entry must come from a lookup that read its id.
        db.execSQL(String.format(Locale.US, "DELETE FROM %s WHERE id=%s", tableName, contact.getId()));
    }

    public SpamEntry findContact(Context ctx, String filePath) {
        SpamEntry res = null;
        SQLiteDatabase db = dbHelper.getDatabase();
        // The argument is a phone number despite its name. sqlEscapeString wraps it in single
        // quotes and doubles any inner quote, so it can sit directly in the WHERE clause.
        String phoneNo = DatabaseUtils.sqlEscapeString(filePath);
        String cmd = String.format(Locale.US, "SELECT %s, %s, %s FROM %s WHERE %s=%s;",
                "id", "name", "type", tableName, "phoneNumber", phoneNo);
        Cursor cursor = db.rawQuery(cmd, null);
        cursor.moveToFirst();
        // Only the first row is read; the unique phoneNumber column allows no more than one match.
        if (!cursor.isAfterLast()) {

            long id = cursor.getInt(0);
            String name = cursor.getString(1);
            int type = cursor.getInt(2);

            String phoneNumber = null;
            String comment = null;
            // The phone lookup runs only when a Context is given and the number is non-empty.
            // Otherwise the entry carries just the stored id, name and type.
            if (ctx != null) {
                if (filePath != null && !filePath.isEmpty()) {
                    StringBuilder nameBuilder = new StringBuilder();
                    phoneNumber = CallRecord.queryPhoneLookup(ctx, filePath, nameBuilder, null);
                    // An empty lookup result is turned into null, so SpamEntry.getComment falls
                    // back to the raw number.
                    if (phoneNumber != null && phoneNumber.isEmpty())
                        phoneNumber = null;
                    comment = nameBuilder.length() > 0 ? nameBuilder.toString() : null;
                }
            }

            // The looked-up name is passed as the fifth argument and the formatted number as the
            // sixth, matching SpamEntry's displayLabel and formattedNumber fields.
            res = new SpamEntry(id, type, name, filePath, comment, phoneNumber);
        }
        cursor.close();
        return res;
    }

    /**
     * Returns every row of the given type, keyed by id. Each row gets the same phone lookup as
     * findContact, but only when its stored number is non-empty.
     */
    public Map<Long, ContactInfo> getContactsByType(Context ctx, int type) {
        SQLiteDatabase db = dbHelper.getDatabase();
        Map<Long, ContactInfo> res = new HashMap<>();
        String cmd = String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s WHERE %s=%d;",
                "id", "name", "type", "phoneNumber", tableName, "type", type);
        Cursor cursor = db.rawQuery(cmd, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String name = cursor.getString(1);
            int c_type = cursor.getInt(2);
            String phoneNo = cursor.getString(3);

            String phoneNumber = null;
            String comment = null;
            if (phoneNo != null && !phoneNo.isEmpty()) {
                StringBuilder userName = new StringBuilder();
                phoneNumber = CallRecord.queryPhoneLookup(ctx, phoneNo, userName, null);
                if (phoneNumber != null && phoneNumber.isEmpty())
                    phoneNumber = null;
                comment = userName.length() > 0 ? userName.toString() : null;
            }

            res.put(id, new SpamEntry(id, c_type, name, phoneNo, comment, phoneNumber));
            cursor.moveToNext();
        }
        cursor.close();
        return res;
    }

    public void insertContact(String phoneNumber, int type, String name) {
        SQLiteDatabase db = dbHelper.getDatabase();
        try {
            // The type is placed into the SQL text, while number and name are bound as arguments.
            // A repeated number breaks the unique constraint, so that insert is logged and
            // skipped.
            String cmd = String.format("INSERT INTO %s(%s, %s, %s) VALUES(?, ?, %s)",
                    tableName, "phoneNumber", "name", "type", type);
            db.execSQL(cmd, new Object[]{phoneNumber, name});
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Failed insert", e);
        }
    }

    /**
     * Returns only the phoneNumber column, in cursor order, for rows of exactly this type.
     */
    public List<String> getPhoneNumbers(int type) {
        SQLiteDatabase db = dbHelper.getDatabase();
        List<String> result = new ArrayList<>();
        String cmd = String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s WHERE %s=%d;",
                "id", "name", "type", "phoneNumber", tableName, "type", type);
        Cursor cursor = db.rawQuery(cmd, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursor.getString(3));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public Map<String, String> getNumberToNameMap() {
        SQLiteDatabase db = dbHelper.getDatabase();
        Map<String, String> result = new HashMap<>();
        // Rows with type 0 are left out. Numbers are unique, so no map key is overwritten.
        String cmd = String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s where %s<>%d;",
                "id", "name", "type", "phoneNumber", tableName, "type", 0);
        Cursor cursor = db.rawQuery(cmd, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.put(cursor.getString(3), cursor.getString(1));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public void updateContact(SpamEntry contact) {
        SQLiteDatabase db = dbHelper.getDatabase();
        // Only name and type change; the row is matched by the entry's id, and the number is left
        // as stored.
        String cmd = String.format(Locale.US, "UPDATE %s SET %s=?, %s=%d where %s=%s",
                tableName, "name", "type", contact.getType(), "id", contact.getId());
        db.execSQL(cmd, new Object[]{contact.getName()});
    }

    public void close() {
        // Ends the session opened by beginTransaction; the helper is shared, so this closes it for
        // every user.
        dbHelper.close();
    }

    /**
     * Opens the shared helper for writing (not an SQL transaction); close() ends it.
     */
    public void beginTransaction() {
        dbHelper.openWritable();
    }
}
