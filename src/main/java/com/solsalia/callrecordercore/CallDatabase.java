/*
 * Stores call recordings and clips in SQLite, along with their bookmarks, per-recording feature
 * rows and contact lists, and keeps a home-screen widget showing inbox and saved counts. Each
 * instance points at either the recordings or the clips table through tableName, and every query
 * builds its SQL from that name. Copies made by the copy constructor or forClips share the same
 * SQLiteDatabase. A new instance has no open database until openWritable or openReadable runs, so
 * callers must open it before any query. Row state lives in Status (0 inbox, 1 saved, 2 trashed)
 * and in CloudLocation codes, and the list readers return rows newest first, which trimming and
 * paging depend on.
 */
package com.solsalia.callrecordercore;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.builtinrecorder.BuiltInRecorderPaths;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecorderpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import app.contact.Alerts;
import ui.player.Bookmark;
import device.DeviceInfo;
import app.recordings.AppLog;
import app.recordings.CallRecord;
import app.recordings.Contact;
import app.recordings.ContactInfo;
import app.recordings.RecordingsDatabaseHelper;

/**
 * Database access for the recordings and clips tables. A single instance handles one of the two
 * tables at a time, chosen with {@link #setTableName(String)} or via the factory helpers.
 */
public class CallDatabase {

    /**
     * Always one of the two literals "recordings" or "clips"; setTableName keeps it that way, and
     * several methods compare it with == against those literals.
     */
    private String tableName = "recordings";
    /**
     * Static, so a path set through setBuiltInPath on any instance is seen by deleteFile on every
     * instance.
     */
    private static String builtInPath = "";

    /**
     * Null until openMode opens it; shared with copies made by the copy constructor.
     */
    private SQLiteDatabase database;
    private RecordingsDatabaseHelper databaseHelper;
    private Context context;
    private Resources resources = null;

    /**
     * Per-instance lock held by addContactsFromCursor and resolveContacts while they walk a
     * cursor; it does not serialize calls made through different instances.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * True for copies that borrow another instance's database, so finalize leaves closing to the
     * owner.
     */
    private boolean sharesDatabase = false;


    // Constructors

    public CallDatabase(Context context, int openMode) {
        // openMode treats 0 as close, 1 as writable and 2 as readable.
        initialize(context, openMode);
    }

    public CallDatabase(Context context) {
        // Mode 0 only calls close(), which does nothing on a fresh instance, so the database stays
        // null until openWritable or openReadable runs.
        initialize(context, 0);
    }

    /**
     * Reuses the other instance's helper and open database; tableName is not copied and starts as
     * "recordings".
     */
    public CallDatabase(CallDatabase other) {
        context = other.context;
        resources = context.getResources();
        databaseHelper = other.databaseHelper;
        database = other.database;
        sharesDatabase = true;
    }

    private void initialize(Context context, int mode) {
        this.context = context;
        resources = context.getResources();
        // Each owning instance creates its own helper for the file recordings.db.
        databaseHelper = new RecordingsDatabaseHelper(context, "recordings.db", null, 147);
        openMode(mode);
    }

    public static CallDatabase get(Context context) {
        // Returns a recordings-table instance whose database is not open yet.
        return open(context, false);
    }

    public static CallDatabase forClips(CallDatabase other) {
        // Shares the other instance's open database, so no open call is needed, and it becomes
        // unusable once the owner closes.
        CallDatabase clipsDatabase = new CallDatabase(other);
        clipsDatabase.setTableName("clips");
        return clipsDatabase;
    }

    // Factory and settings helpers

    public void setBuiltInPath(String path) {
        // Writes the static field, so it changes the deleteFile check for every instance.
        builtInPath = path;
    }

    public static CallDatabase open(Context context, boolean isClip) {
        // The database is left closed here; the caller must open it.
        CallDatabase database = new CallDatabase(context);
        database.setTableName(isClip ? "clips" : "recordings");

        return database;
    }

    public Alerts getAlerts() {
        // The Alerts object receives this instance and the table name "alerts".
        return new Alerts(this, "alerts");
    }

    // Utility methods

    String normalizePhone(String phone) {
        // Blank numbers and the localized incoming and outgoing labels become "", so rows stored
        // with such a placeholder read back with no number. phone must be non-null because equals
        // is called on it, and the non-short-circuit | runs all three tests.
        if (phone.equals("") | phone.equals(resources.getString(R.string.incoming)) | phone.equals(resources.getString(R.string.outgoing))) {
            phone = "";
        }
        return phone;
    }

    /**
     * Delegates to updateComments on this instance's table.
     */
    public void refreshComments(Context context, int recordingId, String commentSubject, String comment) {
        updateComments(recordingId, commentSubject, comment);
    }

    /**
     * Column order matters: readers fetch indexes 0 to 16 for both tables, and index 17 is
     * parentId only for clips, so new columns belong at the end.
     */
    private String selectColumns() {
        switch (tableName) {
            case "clips":
                return "select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation, parentId";
            case "recordings":
            default:
                return "select Id, Name, FilePath, PhoneNumber, Date, Status, CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath, CloudMetaPath, ContactName, Editable, RecordingMode, RecordingFileLocation";
        }
    }

    /**
     * Used by every list reader, which appends its WHERE clause directly after the table name.
     */
    private String selectFromTable() {
        switch (tableName) {
            case "clips":
                return selectColumns() + " from clips";
            case "recordings":
            default:
                return selectColumns() + " from recordings";
        }
    }

    // Generic recording operations

    public void updateRecordingFileLocations() {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        String sharedStoragePath = BuiltInRecorderPaths.getStoragePath(deviceInfo);
        // An empty storage path skips the update entirely.
        if (sharedStoragePath.length() > 0) {
            try {
                // Sets RecordingFileLocation 0 on every row of the recordings table, whatever
                // tableName is, whose FilePath does not start with the shared path. The %% becomes
                // a literal %, so for path /sdcard/Rec the clause reads NOT FilePath LIKE
                // '/sdcard/Rec%'. getPendingLocal later selects those rows.
                database.execSQL(String.format("UPDATE recordings SET RecordingFileLocation=%d WHERE NOT FilePath LIKE '%s%%'", 0, sharedStoragePath));
            } catch (SQLException exception) {
                Log.e("RecordingsManager", "Failed to update file location", exception);
            }
        }
    }

    public RecordingEntry getById(int recordingId) {
        RecordingEntry recording = null;

        // Returns null when no row has this id; on the clips table, parentId arrives at index 17.
        Cursor cursor = database.rawQuery(selectFromTable() + " where id=" + recordingId, null);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            String phoneNumber = normalizePhone(cursor.getString(3));
            recording = new RecordingEntry(context,
                    cursor.getInt(0),//Id
                    cursor.getString(1), //Name
                    cursor.getString(2), //FilePath
                    phoneNumber,
                    cursor.getLong(4),  // Date
                    cursor.getInt(5), //Status
                    cursor.getInt(6), //CallType
                    cursor.getInt(7),//RecordingDuration
                    cursor.getString(8),//Comment Subject
                    cursor.getString(9),//Comment
                    cursor.getInt(10),//CloudLocation
                    cursor.getString(11),//CloudPath
                    cursor.getString(12),//Cloud Meta Path
                    cursor.getInt(14),//Editable
                    cursor.getInt(15),//Recording Mode
                    cursor.getInt(16));//Recording File Location
            // ContactName (index 13) is set apart from the constructor, through setNote.
            recording.setNote(cursor.getString(13));//Contact Name
            if (tableName.equals("clips")) {
                // The clips parentId becomes the entry's position, and other methods test
                // isPositionSet to choose recording_type 1.
                recording.setPosition(cursor.getInt(17));//Parent id
            }
        }

        return recording;
    }

    public String getComment(int recordingId) {
        // Returns "" when no row matches, but null when the row exists and its Comment column is
        // NULL.
        Cursor cursor = database.rawQuery(String.format(Locale.US, "SELECT Comment FROM " + tableName + " WHERE Id=%s;", recordingId), null);
        cursor.moveToFirst();
        String comment = "";
        if (!cursor.isAfterLast()) {
            comment = cursor.getString(0);
        }
        cursor.close();
        return comment;
    }

    public String getCommentSubject(int recordingId) {
        // Same contract as getComment, for the CommentSubject column.
        Cursor cursor = database.rawQuery(String.format(Locale.US, "SELECT CommentSubject FROM " + tableName + " WHERE Id=%s;", recordingId), null);
        cursor.moveToFirst();
        String commentSubject = "";
        if (!cursor.isAfterLast()) {
            commentSubject = cursor.getString(0);
        }
        cursor.close();
        return commentSubject;
    }

    public int insertNow(String outputPath, String phoneNumber, String phoneType, int callType, String contactInfo) {
        // Stamps the row with the current time in milliseconds and passes Editable 0, which
        // insertRow turns into 1 when the number is empty.
        java.util.Date today = new java.util.Date();
        return insertWithDate(outputPath, phoneNumber, phoneType, today.getTime(), callType, contactInfo, 0);
    }

    public int insertWithCallDate(String name, String filePath, String phoneNumber, int callType, String contactName, int editable,
                                  Date date, int recordingMode, int fileLocation) {
        // The three strings are stored as Name, FilePath and PhoneNumber in that order, with no
        // parent id.
        return insertRow(name, filePath, phoneNumber, date.getTime(), callType, contactName, editable, recordingMode, fileLocation, null);
    }

    public int insertWithDate(String outputPath, String phoneNumber, String phoneType, long timestamp, int callType, String contactInfo, int canEditPhoneNumber) {
        // Recording mode -1 and file location 2 are fixed here, and no parent id is given.
        return insertRow(outputPath, phoneNumber, phoneType, timestamp, callType, contactInfo, canEditPhoneNumber, -1, 2, null);
    }

    public int insertWithSource(String outputPath, String phoneNumber, String phoneType, long timestamp, int callType, int recordingMode, String contactInfo, int canEditPhoneNumber,
                                int sharedStorage) {
        // sharedStorage goes into insertRow's parentId slot, so it is stored as parentId only when
        // this instance uses the clips table and is dropped otherwise; file location is fixed at
        // 2.
        return insertRow(outputPath, phoneNumber, phoneType, timestamp, callType, contactInfo,
                canEditPhoneNumber, recordingMode, 2, sharedStorage);
    }

    public void saveEntry(RecordingEntry recordingEntry) {
        saveEntry(recordingEntry, true);
    }

    public void saveEntry(RecordingEntry recordingEntry, boolean doMarkSaved) {
        // The entry's getMediaType value is stored as Editable.
        int canEditPhoneNumber = recordingEntry.getMediaType();
        // The entry's getters map to Name, FilePath, PhoneNumber (getLookupKey), CallType
        // (getCategory), ContactName (getName again), RecordingMode (getSource) and
        // RecordingFileLocation (getFlags). The position becomes parentId on clips.
        int recordingId = insertRow(recordingEntry.getName(), recordingEntry.getFilePath(), recordingEntry.getLookupKey(), recordingEntry.getDate().getTime(), recordingEntry.getCategory(),
                recordingEntry.getName(), canEditPhoneNumber, recordingEntry.getSource(),
                recordingEntry.getFlags(),
                recordingEntry.isPositionSet() ? recordingEntry.getPosition() : null);
        // The new row id is written back before the follow-up updates, which all key on it; a
        // failed insert gives -1, and those updates then match no row.
        recordingEntry.setRecordingNumber(recordingId);
        // With doMarkSaved the status becomes 1 and the widget is redrawn; otherwise insertRow's
        // status stays (1 for clips or mode 3, else 0).
        if (doMarkSaved) {
            markSaved(recordingEntry);
        }
        // insertRow writes only the core columns, so duration, cloud state and comments are filled
        // in by separate UPDATE statements.
        updateDuration(recordingId, recordingEntry.getKind());
        updateCloudFields(recordingId, recordingEntry.getState(), recordingEntry.getRelativePath(), recordingEntry.getLabel());
        updateComments(recordingId, recordingEntry.getOrigin(), recordingEntry.getKey());
        // Bookmarks are added as new rows, so saving the same entry twice duplicates them.
        saveBookmarks(recordingEntry);
    }

    public void updateComments(int recordingId, String commentSubject, String comment) {
        // sqlEscapeString adds quotes and doubles inner quotes, so the subject O'Neil becomes
        // 'O''Neil' in the SQL.
        String escapedSubject = DatabaseUtils.sqlEscapeString(commentSubject);
        String escapedComment = DatabaseUtils.sqlEscapeString(comment);

        try {
            // A failed update is logged, not thrown.
            database.execSQL(String.format("UPDATE " + tableName + " SET CommentSubject=%s,Comment = %s WHERE ID=%s;", escapedSubject, escapedComment, recordingId));
        } catch (Exception exception) {
            Log.e("RecordingsManager", "Failed to update comments", exception);
        }
    }

    public void updateSubject(int recordingId, String commentSubject) {
        // Leaves Comment unchanged, unlike updateComments.
        String escapedSubject = DatabaseUtils.sqlEscapeString(commentSubject);

        try {
            database.execSQL(String.format("UPDATE " + tableName + " SET CommentSubject=%s WHERE ID=%s;", escapedSubject, recordingId));
        } catch (Exception exception) {
            Log.e("RecordingsManager", "Failed to update comments", exception);
        }
    }

    // Delete recordings

    public void resetCloudStates() {
        // Trashed rows are read without trimming, so reading them deletes or re-marks nothing.
        // Saved rows of mode 3 are not in this list.
        ArrayList<RecordingEntry> allrecordings = getSavedStandard();
        allrecordings.addAll(getTrashed(false));

        for (RecordingEntry recordingEntry : allrecordings) {
            // Only entries with CloudLocation 1, 4 or 7 lose their local file and bookmarks here;
            // their rows are deleted at the end of this method.
            if (isDeletable(recordingEntry)) {
                deleteFile(recordingEntry, recordingEntry.getFilePath());
                deleteBookmarks(recordingEntry.getRecordingNumber(), recordingEntry.isPositionSet() ? 1 : 0);
            }
        }
        // On saved or trashed rows, CloudLocation 2, 5 and 3 are reset to 0 and both cloud paths
        // are cleared.
        database.execSQL(String.format(Locale.US, "UPDATE " + tableName
                        + " SET cloudlocation=%d,CloudPath='',CloudMetaPath='' WHERE (status=1 or status=2) AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",
                0, 2, 5, 3));
        // Saved or trashed rows with CloudLocation 8 become 6, also with cloud paths cleared.
        database.execSQL(String.format(Locale.US, "UPDATE " + tableName
                        + " SET cloudlocation=%d,CloudPath='',CloudMetaPath='' WHERE (status=1 or status=2) AND cloudlocation=%d",
                6, 8));
        // Ids are read before the DELETE below so that their feature rows can be removed first;
        // readIds reverses the order, which does not matter here.
        Cursor cursor = database.rawQuery(String.format(Locale.US, "select Id from " + tableName
                        + " WHERE (status=1 or status=2) AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",
                1, 7, 4),
                null);
        ArrayList<Integer> recordingIds = readIds(cursor);
        cursor.close();

        // Feature rows use recording_type 1 for clips and 0 for recordings.
        deleteFeaturesByIds(recordingIds, tableName == "clips");

        // Finally delete the entries
        database.execSQL(String.format(Locale.US, "DELETE FROM " + tableName
                        + " WHERE (status=1 or status=2) AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",
                1, 7, 4));
        // The widget counts may have changed, so the widget is redrawn.
        updateWidget();
    }

    public void cleanupRecording(RecordingEntry recordingEntry) {
        // The stored path goes through AppSettings.resolveStoragePath before deletion, while
        // deleteFile's built-in check still uses the raw path from the entry.
        String filePath = AppSettings.resolveStoragePath(recordingEntry.getFilePath());
        deleteFile(recordingEntry, filePath);

        int cloudLocation = recordingEntry.getState();

        // Removes only the local copy. The row stays, and its CloudLocation moves from 2 to 1, 5
        // to 4 and 8 to 1, in both the entry and the table; any other value is left as is.
        if (cloudLocation == 2) {
            recordingEntry.setState(1);
            updateCloudLocation(recordingEntry.getRecordingNumber(), 1);
        } else if (cloudLocation == 5) {
            recordingEntry.setState(4);
            updateCloudLocation(recordingEntry.getRecordingNumber(), 4);
        } else if (cloudLocation == 8) {
            recordingEntry.setState(1);
            updateCloudLocation(recordingEntry.getRecordingNumber(), 1);
        }
        updateWidget();
    }

    public void deleteRecording(RecordingEntry recordingEntry) {
        String filePath = AppSettings.resolveStoragePath(recordingEntry.getFilePath());
        deleteFile(recordingEntry, filePath);
        // Runs on the clips table whatever this instance's table is, so clips whose parentId
        // equals this id are set to -1 before the row goes.
        clearParent(recordingEntry.getRecordingNumber());
        // Bookmarks, the feature row and then the row itself are removed in that order; deleteRow
        // also redraws the widget.
        deleteBookmarks(recordingEntry.getRecordingNumber(), recordingEntry.isPositionSet() ? 1 : 0);
        deleteFeatures(recordingEntry);
        deleteRow(recordingEntry);
    }

    private void deleteFeatures(RecordingEntry recordingEntry) {
        // One feature row per id and type; the type is 1 when the entry has a position, which
        // readers set only for clips rows.
        database.execSQL(String.format(Locale.US, "DELETE FROM recordings_features_table WHERE id=%d and recording_type=%d",
                recordingEntry.getRecordingNumber(), recordingEntry.isPositionSet() ? 1 : 0));
    }

    private void deleteFeaturesByIds(ArrayList<Integer> recordingIds, boolean isClip) {
        // Runs one DELETE per id; an empty list deletes nothing.
        for (Integer recordingId : recordingIds) {
            database.execSQL(String.format(Locale.US, "DELETE FROM recordings_features_table WHERE id=%d and recording_type=%d",
                    recordingId, isClip ? 1 : 0));
        }
    }

    private void deleteRow(RecordingEntry recordingEntry) {
        // Also redraws the widget, so every caller that removes a row gets updated counts.
        database.execSQL(String.format(Locale.US, "DELETE FROM " + tableName + " WHERE id=%s", recordingEntry.getRecordingNumber()));
        updateWidget();
    }

    // Activate + trash + save fields

    private void updateStatus(int recordingId, int status) {
        // Stays empty unless the status is 2, so only trashing records a time. For example, status
        // 2 on id 5 at time 123456 yields "UPDATE recordings SET status=2 ,TrashTime=123456 where
        // id=5", and getTrashed orders by that column.
        String trashTime = "";
        if (status == 2) {
            Date now = new Date();
            trashTime = String.format(Locale.US, ",TrashTime=%d", now.getTime());
        }
        database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET status=%d %s where id=%s", status, trashTime, recordingId));
        updateWidget();
    }

    public void markTrashed(RecordingEntry recordingEntry) {
        // Moves the row to status 2 and stamps TrashTime.
        updateStatus(recordingEntry.getRecordingNumber(), 2);
    }

    private void markSavedById(int recordingId) {
        // Status 1 leaves any earlier TrashTime value in place.
        updateStatus(recordingId, 1);
    }

    public void markSaved(RecordingEntry recordingEntry) {
        markSavedById(recordingEntry.getRecordingNumber());
    }

    // Cloud fields

    private boolean isDeletable(RecordingEntry recordingEntry) {
        // These three CloudLocation values are the ones whose rows resetCloudStates removes
        // entirely.
        int cloudLocation = recordingEntry.getState();
        return cloudLocation == 1 || cloudLocation == 4 || cloudLocation == 7;
    }

    public void markCloudStatus(RecordingEntry recordingEntry, boolean isDeleted, boolean isError) {
        // For active entries, isDeleted wins and sets 7; isError sets 8 only when isDeleted is
        // false. Inactive entries change only on error (6). With neither flag, the current state
        // is written back unchanged.
        if (recordingEntry.isActiveStatus()) {
            if (isDeleted) {
                recordingEntry.setState(7);
            } else if (isError) {
                recordingEntry.setState(8);
            }
        } else {
            if (isError) {
                recordingEntry.setState(6);
            }
        }
        // Writes the whole cloud triple, so the entry's current paths overwrite the stored ones
        // even when only the state changed.
        updateCloudFields(recordingEntry.getRecordingNumber(), recordingEntry.getState(), recordingEntry.getRelativePath(), recordingEntry.getLabel());
    }

    public void updateCloudFields(int recordingId, int cloudLocation, String cloudPath, String cloudMetaPath) {
        try {
            // Any exception, including SQL errors, is logged and swallowed.
            String sql = "UPDATE " + tableName + " SET CloudLocation=%s, CloudPath=%s, CloudMetaPath=%s WHERE ID=%s;";
            database.execSQL(String.format(sql, cloudLocation, DatabaseUtils.sqlEscapeString(cloudPath),
                    DatabaseUtils.sqlEscapeString(cloudMetaPath), recordingId));

        } catch (Exception exception) {
            Log.e("RecordingsManager", "Failed to update cloud", exception);
        }
    }

    /**
     * Same statement as updateCloudFields, with every value taken from the entry.
     */
    public void updateCloud(RecordingEntry recordingEntry) {
        try {
            String sql = "UPDATE " + tableName + " SET CloudLocation=%s, CloudPath=%s, CloudMetaPath=%s WHERE ID=%s;";
            database.execSQL(String.format(sql, recordingEntry.getState(), DatabaseUtils.sqlEscapeString(recordingEntry.getRelativePath()),
                    DatabaseUtils.sqlEscapeString(recordingEntry.getLabel()), recordingEntry.getRecordingNumber()));

        } catch (Exception exception) {
            Log.e("RecordingsManager", "Failed to update cloud", exception);
        }
    }

    public void updateCloudLocation(int recordingId, int cloudLocation) {
        try {
            String sql = "UPDATE " + tableName + " SET CloudLocation=%s WHERE ID=%s;";
            // Changes only CloudLocation and leaves the cloud paths as they are.
            database.execSQL(String.format(Locale.US, sql, cloudLocation, recordingId));
        } catch (Exception exception) {
            Log.e("RecordingsManager", "Failed to update cloud location", exception);
        }
    }

    public void setCloudLocation(RecordingEntry recordingEntry, int cloudLocation) {
        // Updates the entry first, so the stored row and the object agree afterwards.
        recordingEntry.setState(cloudLocation);
        updateCloudFields(recordingEntry.getRecordingNumber(), recordingEntry.getState(), recordingEntry.getRelativePath(), recordingEntry.getLabel());
    }

    // Contacts

    public Map<Long, ContactInfo> getContactsByTable(String contactsTable) {
        // The table name goes in unescaped and must name a contacts table with a contact_key
        // column.
        String query = String.format(Locale.US, "select contact_key from %s", contactsTable);

        Cursor cursor = database.rawQuery(query, null);
        // resolveContacts may rewrite stale keys in that table while reading it.
        return resolveContacts(context, contactsTable, cursor);
    }

    public Map<Long, ContactInfo> getRecentContacts(int max) {
        // Always reads the recordings table, whatever tableName is, with one row per PhoneNumber
        // ordered by its latest Date, so the most recent callers come first.
        String sql = String.format(Locale.US, "select PhoneNumber, max(date) from %s group by PhoneNumber order by max(date) desc", "recordings");

        Cursor cursor = database.rawQuery(sql, null);

        // max limits only how many starred contacts are added, not how many come from call
        // history.
        return collectContacts(context, cursor, max);
    }

    public ArrayList<RecordingEntry> getEntriesForNumber(Context context, String phoneNumber, boolean inboxOnly) {
        // Expands the number into every number stored for the same contact before querying.
        List<String> phoneNumbers = RecordingEntry.getContactNumbers(context, phoneNumber);
        Date inboxLimit = getInboxCutoff(context);
        return queryEntries(phoneNumbers, inboxOnly, inboxLimit);
    }

    public ArrayList<RecordingEntry> getEntriesForNumbers(Context context, List<String> phoneNumbers, boolean inboxOnly) {
        Date inboxLimit = getInboxCutoff(context);
        return queryEntries(phoneNumbers, inboxOnly, inboxLimit);
    }

    public ArrayList<RecordingEntry> queryEntries(List<String> phoneNumbers, boolean inboxOnly, Date inboxLimit) {
        // A null or empty number list returns an empty list without a query.
        if (phoneNumbers == null || phoneNumbers.size() < 1) {
            return new ArrayList<>();
        }

        String mergedNumber = "";
        // Builds " PhoneNumber = 'a' OR PhoneNumber = 'b' OR" with dashes stripped from each
        // number, so 555-1234 matches the stored 5551234.
        for (String number : phoneNumbers) {
            mergedNumber += " PhoneNumber = ";
            mergedNumber += DatabaseUtils.sqlEscapeString(number.replace("-", ""));
            mergedNumber += " OR";
        }

        // Drops the trailing "OR", leaving a space before the closing parenthesis: " PhoneNumber =
        // 'a' OR PhoneNumber = 'b' ".
        mergedNumber = mergedNumber.substring(0, mergedNumber.length() - 2);

        // By default, trashed rows are excluded; inboxOnly limits the result to status 0.
        String activeEntity = "status<>2";
        if (inboxOnly) {
            activeEntity = "status=0";
        }
        // Rows with CloudLocation 6 or 7 are left out. The readers reverse the Date asc order, so
        // entries come back newest first.
        Cursor cursor = database.rawQuery(selectFromTable() + " where " + activeEntity + " and (" + mergedNumber + ") and  CloudLocation <> 6 and CloudLocation <> 7 order by Date asc;", null);

        ArrayList<RecordingEntry> entries;
        // Without a cutoff, every matching row is read; with one, inbox rows dated at or before
        // the cutoff are skipped.
        if (inboxLimit == null) {
            entries = readEntries(cursor);
        } else {
            entries = readEntriesFiltered(cursor, inboxLimit.getTime());
        }

        cursor.close();

        return entries;
    }

    public LinkedHashMap<Long, ContactInfo> collectContacts(Context context, Cursor cursor, int max) {
        // LinkedHashMap keeps insertion order, so history contacts, newest first, come before
        // starred ones. Keys are ids, so a starred contact already present is replaced in place
        // rather than added again.
        LinkedHashMap<Long, ContactInfo> collected = new LinkedHashMap<>();

        addContactsFromCursor(context, cursor, collected);
        // Starred contacts fill only the room left under max; for example, max 10 with 4 contacts
        // from history adds at most 6.
        if (collected.size() < max) {
            addStarredContacts(context, collected, max);
        }
        return collected;
    }

    public void addStarredContacts(Context context, LinkedHashMap<Long, ContactInfo> contacts, int max) {
        // The format calls contain no specifiers and return the column names unchanged.
        String[] PROJECTION = {
                String.format(Locale.US, ContactsContract.Contacts._ID),
                String.format(Locale.US, ContactsContract.Contacts.LOOKUP_KEY),
                String.format(Locale.US, ContactsContract.Contacts.DISPLAY_NAME),
                String.format(Locale.US, ContactsContract.Contacts.STARRED)

        };

        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        // Only starred contacts (STARRED = 1) are queried, in the provider's default order.
        Cursor cursor = cr.query(
                uri,
                PROJECTION,
                ContactsContract.Contacts.STARRED+"=?",
                new String[] {"1"},
                null);
        // The provider may return null, and then nothing is added.
        if ( cursor == null ) {
            return;
        }
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts._ID));
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            Contact contactInfo = new Contact(lookupKey, Long.valueOf(id), name);
            // The contact id string is parsed twice, once for the Contact and once as the map key.
            contacts.put(Long.parseLong(id), contactInfo);
            // Stops once the map holds max entries; a put that replaces an existing id does not
            // raise the size.
            if ( contacts.size() >= max) {
                break;
            }
        }

        cursor.close();
    }

    public void addContactsFromCursor(Context context, Cursor cursor, LinkedHashMap<Long, ContactInfo> collected) {
        // The lock is held for the whole walk and released only after this method closes the
        // caller's cursor.
        lock.lock();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // Column 0 holds a phone number; null values are skipped.
            String type = cursor.getString(0);
            if (type != null) {
                StringBuilder builder = new StringBuilder();
                // Numbers that match no contact yield no lookup key and are skipped.
                String contactInfo = CallRecord.getLookupByNumber(context, type);
                if (contactInfo != null && !contactInfo.isEmpty()) {
                    // loadContactInfo writes a numeric string into builder that becomes the map
                    // key, so numbers resolving to the same key collapse into one entry.
                    Contact found = CallRecord.loadContactInfo(context, contactInfo, builder);
                    if (found != null) {
                        collected.put(Long.parseLong(builder.toString()), found);
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        lock.unlock();
    }

    public HashMap<Long, ContactInfo> resolveContacts(Context context, String contactsTable, Cursor cursor) {
        HashMap<Long, ContactInfo> contacts = new HashMap<>();

        lock.lock();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // Column 0 is the contact key stored in the contacts table row.
            String contactInfo = cursor.getString(0);

            if (contactInfo != null) {
                StringBuilder builder = new StringBuilder();
                Contact found = CallRecord.loadContactInfo(context, contactInfo, builder);

                if (found != null) {
                    // Re-resolves the key through the contact's first phone number, which
                    // refreshes keys that have gone stale.
                    String contactPhoneNumber = CallRecord.getFirstPhoneNumber(context, contactInfo);
                    if ( contactPhoneNumber != null && !contactPhoneNumber.isEmpty() ) {
                        String lookupKey = CallRecord.getLookupByNumber(context, contactPhoneNumber);
                        // When the fresh key differs from the stored one, the table row is
                        // rewritten and the returned contact carries the fresh key; an equal key
                        // leaves both alone.
                        if ( !lookupKey.isEmpty() && updateContactKey(context, contactsTable, lookupKey, contactInfo) ) {
                            found.setLookupKey(lookupKey);
                        }
                    }
                    // The builder value from loadContactInfo is the map key, as in
                    // addContactsFromCursor.
                    contacts.put(Long.parseLong(builder.toString()), found);
                }
            }

            cursor.moveToNext();
        }
        // Closes the caller's cursor before releasing the lock.
        cursor.close();
        lock.unlock();
        return contacts;
    }

    public void removeContact(String contactsTableName, Map<Long, ContactInfo> contacts, String contactKey, long contactId) {
        // Removes the contact from the map by id and from the table by key, so both must describe
        // the same contact.
        contacts.remove(contactId);
        database.execSQL(String.format(Locale.US, "DELETE FROM %s WHERE contact_key=%s", contactsTableName, DatabaseUtils.sqlEscapeString(contactKey)));
    }

    public void insertContact(String tableName, Map<Long, ContactInfo> contactMap, String contactKey) {
        StringBuilder builder = new StringBuilder();
        // Nothing is stored when the key resolves to no contact. Existing rows with the same key
        // are not checked, so repeated calls add duplicate rows.
        Contact contact = CallRecord.loadContactInfo(context, contactKey, builder);

        if (contact != null) {
            contactMap.put(Long.parseLong(builder.toString()), contact);
            database.execSQL(String.format(Locale.US, "INSERT INTO %s(contact_key) VALUES(%s)", tableName, DatabaseUtils.sqlEscapeString(contactKey)));
        }
    }

    public void updatePhoneAndContact(int recordingId, String phoneNumber, String contactInfo) {
        // Sets the number and contact name of one row together.
        database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET PhoneNumber=%s, ContactName=%s WHERE id=%d;",
                DatabaseUtils.sqlEscapeString(phoneNumber), DatabaseUtils.sqlEscapeString(contactInfo), recordingId));
    }

    public void clearContactInfo(int recordingId) {
        // Both columns become empty strings, not NULL.
        database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET PhoneNumber=%s, ContactName=%s WHERE id=%d;",
                DatabaseUtils.sqlEscapeString(""), DatabaseUtils.sqlEscapeString(""), recordingId));
    }

    public void updateContactName(String phoneNumber, String contactInfo) {
        try {
            // Changes every row of this table whose PhoneNumber matches exactly.
            String sql = "UPDATE " + tableName + " SET ContactName=%s WHERE PhoneNumber=%s;";
            database.execSQL(String.format(sql, DatabaseUtils.sqlEscapeString(contactInfo), DatabaseUtils.sqlEscapeString(phoneNumber)));
        } catch (Exception exception) {
            Log.e("RecordingsManager", "Failed to update contact name", exception);
        }
    }


    public boolean updateContactKey(Context context, String tableName, String contactKey, String contactInfo) {
        // Only a different key triggers the UPDATE; the return value tells the caller whether the
        // row was rewritten.
        if (!contactKey.equals(contactInfo)) {
            // SQLite accepts the single-quoted table name as an identifier.
            database.execSQL(String.format(Locale.US, "UPDATE '%s' SET contact_key=%s WHERE contact_key=%s", tableName,
                    DatabaseUtils.sqlEscapeString(contactKey), DatabaseUtils.sqlEscapeString(contactInfo)));
            return true;
        }
        return false;
    }

    // Queries that return entry lists

    public ArrayList<RecordingEntry> getAllWithDuration() {
        // Appends the duration column after the standard list, so it lands at index 17 for
        // recordings and 18 for clips; rows of every status are included.
        Cursor cursor = database.rawQuery(selectColumns() + ", duration from " + tableName
                + " where (CloudLocation <> 6 and CloudLocation <> 7) order by Date asc", null);
        ArrayList<RecordingEntry> recordings = readEntriesWithDuration(cursor);
        cursor.close();
        return recordings;
    }

    public ArrayList<RecordingEntry> getSavedAll() {
        // Saved rows of every recording mode.
        Cursor cursor = database.rawQuery(selectFromTable() + " where status=1 and  CloudLocation <> 6 and CloudLocation <> 7 order by Date asc", null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        return recordings;
    }

    public ArrayList<RecordingEntry> getSavedStandard() {
        // Saved rows except mode 3, which getActiveAlternate covers.
        Cursor cursor = database.rawQuery(selectFromTable() + " where status=1 and RecordingMode<>3 and  CloudLocation <> 6 and CloudLocation <> 7 order by Date asc", null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        return recordings;
    }

    public ArrayList<RecordingEntry> getTrashed(boolean doTrim) {
        // Ordered by TrashTime ascending; readEntries reverses this, so the most recently trashed
        // entry comes first and trimming cuts the earliest trashed.
        Cursor cursor = database.rawQuery(selectFromTable() + " where status=2 and  CloudLocation <> 6 and CloudLocation <> 7 order by TrashTime asc", null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();

        // Trimming has side effects: entries beyond max_trash_limit (default 10) are deleted or
        // marked for cloud deletion by trimToLimit. For example, 13 trashed with a limit of 10
        // removes the 3 trashed earliest.
        if (doTrim) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference is stored as a string; a non-numeric value throws
            // NumberFormatException.
            trimToLimit(recordings, new Integer(preferences.getString("max_trash_limit", "10")));
        }

        return recordings;
    }

    public ArrayList<RecordingEntry> getTrashedTrimmed()
    {
        return getTrashed(true);
    }

    public ArrayList<RecordingEntry> getAllTrashed() {
        // Unlike getTrashed, this includes rows with CloudLocation 6 and 7 and never trims.
        Cursor cursor = database.rawQuery(selectFromTable() + " where status=2 order by TrashTime asc", null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        return recordings;
    }

    public ArrayList<RecordingEntry> getActiveAlternate() {
        // Inbox and saved rows of mode 3.
        Cursor cursor = database.rawQuery(selectFromTable() + " where status<>2 and RecordingMode=3 and  CloudLocation <> 6 and CloudLocation <> 7 order by Date asc", null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        return recordings;
    }

    public ArrayList<RecordingEntry> getInboxOverflow() {
        // Also excludes CloudLocation 8, unlike queryEntries and the saved queries.
        Cursor cursor = database.rawQuery(selectFromTable()
                + " where status=0 and RecordingMode<>3 and  (CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8) order by Date asc;", null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String maxRecordingsStr = preferences.getString("inbox_max_rec_limit", "100");
        int maxRecordings = new Integer(maxRecordingsStr);
        // Both limits are read as strings and parsed, with defaults of 100 and 30.
        int maxTrash = new Integer(preferences.getString("inbox_max_trash_limit", "30"));
        // The list is newest first, so trimming removes the oldest entries beyond limit plus
        // allowance. With 140 rows, limit 100 and allowance 30, the 10 oldest are deleted or
        // marked, leaving 130.
        trimToLimit(recordings, maxRecordings + maxTrash);
        ArrayList<RecordingEntry> toBeTrashed;
        // Returns the entries past the limit; in that example, positions 100 to 129, the 30 oldest
        // that remain.
        if (maxRecordings < recordings.size()) {
            toBeTrashed = new ArrayList<>(recordings.subList(maxRecordings, recordings.size()));
        } else {
            toBeTrashed = new ArrayList<>();
        }
        return toBeTrashed;
    }

    public ArrayList<RecordingEntry> getInboxVisible() {
        // Same query and trimming as getInboxOverflow, with the same side effects.
        Cursor cursor = database.rawQuery(selectFromTable()
                + " where status=0 and RecordingMode<>3 and  (CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8) order by Date asc;", null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String maxRecordingsStr = preferences.getString("inbox_max_rec_limit", "100");
        int maxRecordings = new Integer(maxRecordingsStr);
        int maxTrash = new Integer(preferences.getString("inbox_max_trash_limit", "30"));
        trimToLimit(recordings, maxRecordings + maxTrash);
        ArrayList<RecordingEntry> toKeep;
        // Keeps the newest maxRecordings entries: positions 0 to 99 in the 130-entry example, and
        // the whole list when there are only 80.
        if (maxRecordings < recordings.size()) {
            toKeep = new ArrayList<>(recordings.subList(0, maxRecordings));
        } else {
            toKeep = recordings;
        }
        return toKeep;
    }

    public ArrayList<RecordingEntry> getPendingLocal() {
        // Rows with RecordingFileLocation 0, the value updateRecordingFileLocations writes, in any
        // status.
        Cursor cursor = database.rawQuery(selectFromTable()
                        + " where (status=1 or status=0 or status=2) and  (RecordingFileLocation = 0) order by Date asc;",
                null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        return recordings;
    }

    /**
     * Rows of the phone's built-in recorder (recording mode 2), whatever their status.
     */
    public ArrayList<RecordingEntry> getBuiltinRecordings() {
        Cursor cursor = database.rawQuery(selectFromTable() + " where RecordingMode=2 order by Date asc;", null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        return recordings;
    }

    public ArrayList<RecordingEntry> getCloudPending() {
        // Any status with CloudLocation 6, 7 or 8, the states most other list queries hide.
        Cursor cursor = database.rawQuery(selectFromTable()
                + " where (status=0 or status=1 or status=2) and  (CloudLocation = 6 or CloudLocation = 7 or CloudLocation = 8) order by Date asc;", null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        return recordings;
    }

    /**
     * An empty array returns "", so no id restriction applies; otherwise {3, 7} yields " AND (id=3
     * OR id=7)".
     */
    private String buildIdFilter(int[] recordingIds) {
        String idFilter = " AND (";
        if (recordingIds.length == 0) return "";
        boolean first = true;
        for (int id : recordingIds) {
            if (!first) {
                idFilter += " OR ";
            }
            idFilter += "id=" + id;
            first = false;
        }
        idFilter += ")";
        return idFilter;
    }

    public ArrayList<RecordingEntry> getUploadCandidates(int[] recordingIds) {
        // Saved or trashed rows with CloudLocation 1 or 4, optionally narrowed to the given ids.
        Cursor cursor = database.rawQuery(selectFromTable()
                        + " where (status=1 or status=2) and  (CloudLocation = 1 or CloudLocation = 4)"
                        + buildIdFilter(recordingIds)
                        + " order by Date asc;",
                null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        return recordings;
    }

    public ArrayList<RecordingEntry> getCloudRetry() {
        // Rows of any status with CloudLocation 9 or 10.
        Cursor cursor = database.rawQuery(selectFromTable() + " where  (CloudLocation = 9 OR CloudLocation = 10) order by Date asc;", null);
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        return recordings;
    }

    /**
     * Inserting at index 0 reverses the cursor order, as the entry readers do.
     */
    private ArrayList<Integer> readIds(Cursor cursor) {
        ArrayList<Integer> recordingIds = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            recordingIds.add(0, cursor.getInt(0));
            cursor.moveToNext();
        }

        return recordingIds;
    }

    /**
     * Builds one RecordingEntry per row from the selectColumns layout. Inserting at index 0
     * reverses the SQL order, so Date asc queries come back newest first.
     */
    private ArrayList<RecordingEntry> readEntries(Cursor cursor) {
        ArrayList<RecordingEntry> recordings = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String phoneNumber = normalizePhone(cursor.getString(3));
            RecordingEntry recordingEntry = new RecordingEntry(context,
                    cursor.getInt(0),//Id
                    cursor.getString(1), //Name
                    cursor.getString(2), //FilePath
                    phoneNumber,
                    cursor.getLong(4),  // Date
                    cursor.getInt(5), //Status
                    cursor.getInt(6), //CallType
                    cursor.getInt(7),//RecordingDuration
                    cursor.getString(8),//Comment Subject
                    cursor.getString(9),//Comment
                    cursor.getInt(10),//CloudLocation
                    cursor.getString(11),//CloudPath
                    cursor.getString(12),//Cloud Meta Path
                    cursor.getInt(14),//Editable
                    cursor.getInt(15),//Recording Mode
                    cursor.getInt(16));//Recording File Location
            recordingEntry.setNote(cursor.getString(13));
            // Clips rows carry parentId at index 17, stored as the entry's position.
            if (tableName == "clips") {

                recordingEntry.setPosition(cursor.getInt(17));
            }
            recordings.add(0, recordingEntry);
            cursor.moveToNext();
        }

        return recordings;
    }

    /**
     * Same mapping as readEntries, plus the duration column passed to setSummary.
     */
    private ArrayList<RecordingEntry> readEntriesWithDuration(Cursor cursor) {
        ArrayList<RecordingEntry> recordings = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String phoneNumber = normalizePhone(cursor.getString(3));
            RecordingEntry recordingEntry = new RecordingEntry(context,
                    cursor.getInt(0),//Id
                    cursor.getString(1), //Name
                    cursor.getString(2), //FilePath
                    phoneNumber,
                    cursor.getLong(4),  // Date
                    cursor.getInt(5), //Status
                    cursor.getInt(6), //CallType
                    cursor.getInt(7),//RecordingDuration
                    cursor.getString(8),//Comment Subject
                    cursor.getString(9),//Comment
                    cursor.getInt(10),//CloudLocation
                    cursor.getString(11),//CloudPath
                    cursor.getString(12),//Cloud Meta Path
                    cursor.getInt(14),//Editable
                    cursor.getInt(15),//Recording Mode
                    cursor.getInt(16));//Recording File Location
            recordingEntry.setNote(cursor.getString(13));
            // Duration comes after parentId on clips, so it is at index 18 there and 17 otherwise.
            if (tableName == "clips") {
                recordingEntry.setPosition(cursor.getInt(17));
                recordingEntry.setSummary(cursor.getString(18));
            } else {
                recordingEntry.setSummary(cursor.getString(17));
            }
            recordings.add(0, recordingEntry);
            cursor.moveToNext();
        }

        return recordings;
    }

    /**
     * Same mapping as readEntries, but old inbox rows are skipped.
     */
    private ArrayList<RecordingEntry> readEntriesFiltered(Cursor cursor, long minDate) {
        ArrayList<RecordingEntry> recordings = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // Column 5 is Status and column 4 is Date.
            int status = cursor.getInt(5);
            long date = cursor.getLong(4);

            // Inbox entries are only kept when newer than the given date
            if (status == 0 && date <= minDate) {
                cursor.moveToNext();
                continue;
            }

            String phoneNumber = normalizePhone(cursor.getString(3));
            RecordingEntry recordingEntry = new RecordingEntry(context,
                    cursor.getInt(0),//Id
                    cursor.getString(1), //Name
                    cursor.getString(2), //FilePath
                    phoneNumber,
                    cursor.getLong(4),  // Date
                    cursor.getInt(5), //Status
                    cursor.getInt(6), //CallType
                    cursor.getInt(7),//RecordingDuration
                    cursor.getString(8),//Comment Subject
                    cursor.getString(9),//Comment
                    cursor.getInt(10),//CloudLocation
                    cursor.getString(11),//CloudPath
                    cursor.getString(12),//Cloud Meta Path
                    cursor.getInt(14),//Editable
                    cursor.getInt(15),//Recording Mode
                    cursor.getInt(16));//Recording File Location
            recordingEntry.setNote(cursor.getString(13));
            if (tableName == "clips") {
                recordingEntry.setPosition(cursor.getInt(17));
            }
            recordings.add(0, recordingEntry);
            cursor.moveToNext();
        }

        return recordings;
    }

    // Most recent helpers

    public RecordingEntry getLatestRecording() {
        // Only inbox (status 0) and saved (status 1) rows are considered.
        Cursor cursor = database.rawQuery(selectFromTable()
                        + " where (status=0 or status=1) and  CloudLocation <> 6 and CloudLocation <> 7 order by Date desc limit 1;",
                null);

        // Stays null when there is no inbox or saved row.
        RecordingEntry recording = null;

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String phoneNumber = normalizePhone(cursor.getString(3));
                // The lookup key is resolved from the normalized number, so a placeholder number
                // is looked up as ""; the result is stored with setPrefix.
                String contactKey = CallRecord.getLookupByNumber(context, phoneNumber);
                recording = new RecordingEntry(context,
                        cursor.getInt(0),//Id
                        cursor.getString(1), //Name
                        cursor.getString(2), //FilePath
                        phoneNumber,
                        cursor.getLong(4),  // Date
                        cursor.getInt(5), //Status
                        cursor.getInt(6), //CallType
                        cursor.getInt(7),//RecordingDuration
                        cursor.getString(8),//Comment Subject
                        cursor.getString(9),//Comment
                        cursor.getInt(10),//CloudLocation
                        cursor.getString(11),//CloudPath
                        cursor.getString(12),//Cloud Meta Path
                        cursor.getInt(14),//Editable
                        cursor.getInt(15),//Recording Mode
                        cursor.getInt(16));//Recording File Location
                recording.setPrefix(contactKey);

                if (tableName.equals("clips")) {
                    recording.setPosition(cursor.getInt(17));
                }
                recording.setNote(cursor.getString(13));
            }
        } finally {
            // The finally block closes the cursor even if building the entry throws.
            cursor.close();
        }
        return recording;
    }

    /**
     * Same as getLatestRecording, but skips recording mode 3.
     */
    public RecordingEntry getLatestStandard() {
        Cursor cursor = database.rawQuery(selectFromTable()
                        + " where (status=0 or status=1) and RecordingMode<>3 and  CloudLocation <> 6 and CloudLocation <> 7 order by Date desc limit 1;",
                null);

        RecordingEntry recording = null;

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String phoneNumber = normalizePhone(cursor.getString(3));
                String contactKey = CallRecord.getLookupByNumber(context, phoneNumber);
                recording = new RecordingEntry(context,
                        cursor.getInt(0),//Id
                        cursor.getString(1), //Name
                        cursor.getString(2), //FilePath
                        phoneNumber,
                        cursor.getLong(4),  // Date
                        cursor.getInt(5), //Status
                        cursor.getInt(6), //CallType
                        cursor.getInt(7),//RecordingDuration
                        cursor.getString(8),//Comment Subject
                        cursor.getString(9),//Comment
                        cursor.getInt(10),//CloudLocation
                        cursor.getString(11),//CloudPath
                        cursor.getString(12),//Cloud Meta Path
                        cursor.getInt(14),//Editable
                        cursor.getInt(15),//Recording Mode
                        cursor.getInt(16));//Recording File Location
                recording.setPrefix(contactKey);

                if (tableName.equals("clips")) {
                    recording.setPosition(cursor.getInt(17));
                }
                recording.setNote(cursor.getString(13));
            }
        } finally {
            cursor.close();
        }
        return recording;
    }

    /**
     * Same as getLatestRecording, but only recording mode 3.
     */
    public RecordingEntry getLatestAlternate() {
        Cursor cursor = database.rawQuery(selectFromTable()
                        + " where (status=0 or status=1) and RecordingMode=3 and  CloudLocation <> 6 and CloudLocation <> 7 order by Date desc limit 1;",
                null);

        RecordingEntry recording = null;

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String phoneNumber = normalizePhone(cursor.getString(3));
                String contactKey = CallRecord.getLookupByNumber(context, phoneNumber);
                recording = new RecordingEntry(context,
                        cursor.getInt(0),//Id
                        cursor.getString(1), //Name
                        cursor.getString(2), //FilePath
                        phoneNumber,
                        cursor.getLong(4),  // Date
                        cursor.getInt(5), //Status
                        cursor.getInt(6), //CallType
                        cursor.getInt(7),//RecordingDuration
                        cursor.getString(8),//Comment Subject
                        cursor.getString(9),//Comment
                        cursor.getInt(10),//CloudLocation
                        cursor.getString(11),//CloudPath
                        cursor.getString(12),//Cloud Meta Path
                        cursor.getInt(14),//Editable
                        cursor.getInt(15),//Recording Mode
                        cursor.getInt(16));//Recording File Location
                recording.setPrefix(contactKey);

                if (tableName.equals("clips")) {
                    recording.setPosition(cursor.getInt(17));
                }
                recording.setNote(cursor.getString(13));
            }
        } finally {
            cursor.close();
        }
        return recording;
    }

    public int getMaxId() {
        // The aggregate always yields one row; on an empty table its value is NULL, which getInt
        // reads as 0.
        Cursor cursor = database.rawQuery(String.format(Locale.US, "select Max(id) from " + tableName + ";"), null);

        cursor.moveToFirst();
        int maxId = 0;
        try {
            if (cursor.getCount() > 0) {
                maxId = cursor.getInt(0);
            }
        } catch (Exception e) {

        }
        // Exceptions while reading are swallowed and 0 is returned.
        return maxId;
    }

    // Range + count queries

    public int countUnsavedInbox() {
        Cursor cursor = null;
        int unsavedCount = 0;
        try {
            // Counts inbox rows outside mode 3 that CloudLocation 6 or 7 does not hide.
            cursor = database.rawQuery("select Id from " + tableName
                    + " where status=0 and RecordingMode<>3 and  CloudLocation <> 6 and CloudLocation <> 7", null);
        } catch (IllegalStateException exception) {
            Log.e("RecordingsManager", "IllegalStateException in get unsaved count", exception);
        }
        if (cursor != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String maxRecordingStr = preferences.getString("inbox_max_rec_limit", "100");
            int maxRecordings = new Integer(maxRecordingStr);
            // Capped at the inbox limit, matching what getInboxVisible shows: 130 rows with a
            // limit of 100 report 100.
            unsavedCount = Math.min(cursor.getCount(), maxRecordings);
            cursor.close();
        }
        // Returns 0 when rawQuery threw IllegalStateException, which SQLiteDatabase raises once it
        // is closed.
        return unsavedCount;
    }

    public Date getInboxCutoff(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String maxRecordingsStr = preferences.getString("inbox_max_rec_limit", "100");
        // Parsed only to validate the value before it goes into the query
        new Integer(maxRecordingsStr).intValue();

        // Skips the newest maxRecordingsStr inbox rows of mode 3 and takes the next one; with the
        // default 100, this is the 101st newest, whose Date becomes the cutoff.
        Cursor cursor = database.rawQuery(selectFromTable()
                + " where status=0 and RecordingMode=3 and  (CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8) order by Date desc LIMIT 1 OFFSET "
                + maxRecordingsStr + ";", null);
        // Because of LIMIT 1, the list holds at most one entry.
        ArrayList<RecordingEntry> recordings = readEntries(cursor);
        cursor.close();
        String maxTrashRecordingsStr = preferences.getString("inbox_max_trash_limit", "30");
        int maxTrash = new Integer(maxTrashRecordingsStr);
        // No cutoff is returned when there are no more rows than the limit or the trash allowance
        // is 0 or less; queryEntries then keeps every inbox row.
        if (recordings.size() <= 0 || maxTrash <= 0) {
            return null;
        }
        return recordings.get(0).getDate();
    }

    /**
     * Unlike countUnsavedInbox, this count is not capped.
     */
    public int countSaved() {
        Cursor cursor = null;
        int savedCount = 0;
        try {
            cursor = database.rawQuery("select Id from " + tableName
                    + " where status=1 and RecordingMode<>3 and  CloudLocation <> 6 and CloudLocation <> 7", null);
        } catch (IllegalStateException exception) {
            Log.e("RecordingsManager", "Can't get saved count", exception);
        }
        if (cursor != null) {
            savedCount = cursor.getCount();
            cursor.close();
        }


        return savedCount;
    }

    // Bookmarks

    private void deleteBookmarks(int recordingId, int isClip) {
        // The type is 1 for clips and 0 for recordings, as passed by callers.
        database.execSQL(String.format(Locale.US, "delete from bookmarks where recording_id=%s and recording_type=%s", recordingId, isClip));
    }

    private void deleteFile(RecordingEntry recordingEntry, String filePath) {
        // Files of the built-in recorder are only deleted when it is managed by the app
        if (recordingEntry.getSource() == 2 && recordingEntry.getFilePath().toLowerCase().contains(builtInPath.toLowerCase())) {
            // The managed_built_in_recorder setting defaults to false, so such files are kept
            // unless it is turned on.
            if (!AppSettings.getBooleanSetting(context, "managed_built_in_recorder", false)) {
                return;
            }
        }
        // File.delete reports failure only through its return value, which is ignored here, so a
        // missing file raises no error.
        File file = new File(filePath);
        file.delete();
        // The parent directory is then removed if deleting the file left it empty.
        deleteEmptyParent(file);
    }

    /**
     * A NullPointerException from the directory check is logged rather than propagated.
     */
    private void deleteEmptyParent(File file) {
        try {
            removeEmptyDir(file);
        } catch (NullPointerException exception) {
            AppLog.logErrorWithThrowable("RecordingsManager", "Can't delete empty parent dir", exception);
        }
    }

    /**
     * Works on the parent of the given file, one level only.
     */
    private void removeEmptyDir(File dir) {
        File filePath = dir;
        if (filePath.getParent() != null) {
            File filePathDirectory = new File(filePath.getParent());
            if (filePathDirectory.isDirectory()) {
                String[] files = filePathDirectory.list();
                // A lone .nomedia marker is removed first, so a directory holding only that marker
                // counts as empty.
                if (files != null && files.length == 1 && files[0] != null && files[0].equals(".nomedia")) {
                    File f = new File(filePathDirectory.getPath() + "/.nomedia");
                    f.delete();
                }
                // The directory is listed again after the marker is removed; an empty listing
                // removes the directory, while any other file keeps it.
                files = filePathDirectory.list();
                if (files == null) {
                    filePathDirectory.delete();
                }
                if (files.length < 1) {
                    filePathDirectory.delete();
                }
            }
        }
    }

    public int addDefaultBookmark(int recordingId, long time, String comment) {
        // Default bookmarks use recording type 0.
        return addBookmark(recordingId, 0, time, comment);
    }

    public int addBookmark(int recordingId, int recordingType, long time) {
        return addBookmark(recordingId, recordingType, time, "");
    }

    public int addBookmark(int recordingId, int recordingType, long time, String comment) {
        ContentValues values = new ContentValues();
        values.put("recording_Id", recordingId);
        values.put("recording_type", recordingType);
        values.put("bookmark_time", time);
        values.put("bookmark_comment", comment);
        // Returns the new bookmark_id, or -1 if the insert fails.
        long bookmarkId = database.insert("bookmarks",null,values);

        return (int) bookmarkId;
    }

    public void deleteBookmark(int bookmarkId) {
        database.execSQL(String.format(Locale.US, "delete from bookmarks where bookmark_id=%s", bookmarkId));
    }

    public ArrayList<Bookmark> getBookmarks(int recordingId, int recordingType) {

        String sql = "select bookmark_id,recording_id,recording_type, bookmark_time, bookmark_comment from bookmarks where recording_id=%d and recording_type=%d order by bookmark_time desc;";
        // Ordered by time descending, then reversed by readBookmarks, so the list runs from
        // earliest to latest time.
        Cursor cursor = database.rawQuery(String.format(Locale.US, sql, recordingId, recordingType), null);

        ArrayList<Bookmark> bookmarks = readBookmarks(cursor);
        cursor.close();

        return bookmarks;
    }

    public ArrayList<Bookmark> getBookmarksExcept(int recordingId, int recordingType, int exceptBookmarkId) {

        String sql = "select bookmark_id,recording_id,recording_type, bookmark_time, bookmark_comment from bookmarks where recording_id=%d and recording_type=%d and bookmark_id<>%d order by bookmark_time desc;";
        // Same order, but without the given bookmark id.
        Cursor cursor = database.rawQuery(String.format(Locale.US, sql, recordingId, recordingType, exceptBookmarkId), null);

        ArrayList<Bookmark> bookmarks = readBookmarks(cursor);
        cursor.close();

        return bookmarks;
    }

    public int countBookmarks(int recordingId, int recordingType) {
        String sql = "select bookmark_id from bookmarks where recording_id=%d and recording_type=%d;";

        Cursor cursor = database.rawQuery(String.format(Locale.US, sql, recordingId, recordingType), null);


        // Only the row count is used.
        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    public boolean hasBookmarkAt(int recordingId, int recordingType, int bookmarkTime) {
        String sql = "select * from bookmarks where recording_id = %d and recording_type = %d and  bookmark_time BETWEEN %d and %d;";

        // Inclusive window from time to time + 999; for time 5000, any bookmark from 5000 to 5999
        // counts.
        Cursor cursor = database.rawQuery(String.format(Locale.US, sql, recordingId, recordingType, bookmarkTime, (bookmarkTime + 999)), null);

        cursor.moveToFirst();

        int bookmarkId = 0;

        if (!cursor.isAfterLast()) {
            bookmarkId = cursor.getInt(0);
        }

        cursor.close();
        // A match shows up as a non-zero bookmark_id in the first column.
        return bookmarkId != 0;
    }


    public void updateBookmarkComment(int bookmarkId, String comment) {
        database.execSQL(String.format(Locale.US, "UPDATE bookmarks SET bookmark_comment=%s WHERE bookmark_id=%d",
                DatabaseUtils.sqlEscapeString(comment), bookmarkId));
    }

    public Bookmark getBookmark(int recordingId, int recordingType) {
        // Highest bookmark_id first, so readBookmark returns the bookmark with the largest id, or
        // null when none exists.
        String sql = "select bookmark_id,recording_id,recording_type, bookmark_time, bookmark_comment from bookmarks where recording_id=%d and recording_type=%d order by bookmark_id desc;";
        Cursor cursor = database.rawQuery(String.format(Locale.US, sql, recordingId, recordingType), null);

        Bookmark bookmark = readBookmark(cursor);
        cursor.close();

        return bookmark;
    }

    private Bookmark readBookmark(Cursor cursor) {
        cursor.moveToFirst();
        Bookmark bookmark;
        if (!cursor.isAfterLast()) {
            bookmark = new Bookmark(cursor.getInt(0),   //Id
                    cursor.getInt(1),   //recording id
                    cursor.getInt(2),   //recording type
                    cursor.getInt(3),   //time
                    cursor.getString(4));   //comment

            return bookmark;
        }
        return null;
    }

    public void saveBookmarks(RecordingEntry recordingEntry) {
        // A null bookmark list is skipped; each item is inserted as a new row, with getDuration as
        // the time and getTitle as the comment.
        List<Bookmark> bookmarks = recordingEntry.getItems();
        if ( bookmarks == null ) return;

        int recordingId = recordingEntry.getRecordingNumber();

        for (Bookmark bookmark : bookmarks) {
            String comment = bookmark.getTitle();
            if (comment == null) comment = "";
            // Always type 0 through addDefaultBookmark, whatever table this instance uses.
            addDefaultBookmark(recordingId, bookmark.getDuration(), comment);
        }
    }

    private ArrayList<Bookmark> readBookmarks(Cursor cursor) {
        ArrayList<Bookmark> entries = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Bookmark bookmark = new Bookmark(cursor.getInt(0),   //Id
                    cursor.getInt(1),   //recording id
                    cursor.getInt(2),   //recording type
                    cursor.getInt(3),   //time
                    cursor.getString(4));   //comment
            // Reverses the cursor order, as the entry readers do.
            entries.add(0, bookmark);
            cursor.moveToNext();
        }

        return entries;
    }

    // Utilities

    public int getCloudLocation(int recordingId) {
        Cursor cursor = database.rawQuery("select cloudlocation from " + tableName + " where id=" + recordingId, null);
        cursor.moveToFirst();
        // -1 means no row has this id.
        int cloudLocation = -1;

        if (!cursor.isAfterLast()) {
            cloudLocation = cursor.getInt(0);
        }

        cursor.close();
        return cloudLocation;
    }

    public void updateDuration(int recordingId, int duration) {
        database.execSQL(String.format(Locale.US, "UPDATE " + tableName + " SET RecordingDuration=%s where id=%s", duration, recordingId));
    }

    public void updateFilePath(String oldFilePath, String newFilePath) {
        // Every row whose path matches the old one exactly moves to the new one.
        String sql = "UPDATE " + tableName + " SET FilePath=%s WHERE FilePath=%s;";
        String sqlOldFilePath = DatabaseUtils.sqlEscapeString(oldFilePath);
        String sqlNewFilePath = DatabaseUtils.sqlEscapeString(newFilePath);
        database.execSQL(String.format(Locale.US, sql, sqlNewFilePath, sqlOldFilePath));
    }

    public void updateFilePathAndLocation(String oldFilePath, String newFilePath, int fileLocation) {
        String sql = "UPDATE " + tableName + " SET FilePath=%s,RecordingFileLocation=%d WHERE FilePath=%s;";
        String sqlOldFilePath = DatabaseUtils.sqlEscapeString(oldFilePath);
        String sqlNewFilePath = DatabaseUtils.sqlEscapeString(newFilePath);
        // Also sets the file location on those rows.
        database.execSQL(String.format(Locale.US, sql, sqlNewFilePath, fileLocation, sqlOldFilePath));
    }

    public void upgradeContactFlags() {
        // Each contacts table is migrated once. Its flag is set only after migrateContacts
        // returns, so an exception leaves the flag unset and the migration runs again on the next
        // call.
        if (!AppSettings.getBooleanSetting(context, "db-upgrade-contacts-to-ignore-flag", false)) {
            migrateContacts(context, "contacts_to_ignore", database);
            AppSettings.putBooleanPref(context, "db-upgrade-contacts-to-ignore-flag", true);
        }
        if (!AppSettings.getBooleanSetting(context, "db-upgrade-contacts-to-record-flag", false)) {
            migrateContacts(context, "contacts_to_record", database);
            AppSettings.putBooleanPref(context, "db-upgrade-contacts-to-record-flag", true);
        }
        if (!AppSettings.getBooleanSetting(context, "db-upgrade-contacts-to-auto-save-flag", false)) {
            migrateContacts(context, "contacts_to_autosave", database);
            AppSettings.putBooleanPref(context, "db-upgrade-contacts-to-auto-save-flag", true);
        }
    }

    public HashMap<Long, Contact> migrateContacts(Context context, String contactsTableName, SQLiteDatabase db) {
        List<String> contacts = new ArrayList<>();
        // Collects the keys already present, so converted ids do not duplicate them.
        String query = String.format(Locale.US, "select contact_key from %s where contact_key <> ''", contactsTableName);
        Cursor cursor;
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        String contactKey = "";
        while (!cursor.isAfterLast()) {
            contactKey = cursor.getString(cursor
                    .getColumnIndex("contact_key"));
            if (contactKey != "")
                contacts.add(contactKey);

            cursor.moveToNext();
        }

        cursor.close();

        // Second pass: rows identified by a non-zero contact_id.
        query = String.format(Locale.US, "select contact_id from %s where contact_id <> 0", contactsTableName);
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            long contactId = cursor.getLong(0);

            if (contactId != 0) {
                try {
                    // Converts the id to a current lookup key through the contacts provider; a
                    // failure is logged for that row and the loop continues.
                    contactKey = CallRecord.getLookupKeyById(context, String.valueOf(contactId));

                    if (!contactKey.isEmpty()) {
                        if (!contacts.contains(contactKey)) {
                            // %S upper-cases the table name, and SQLite matches table names
                            // case-insensitively, so the insert reaches the same table.
                            db.execSQL(String.format("INSERT INTO %S(contact_key) VALUES(%s)", contactsTableName, DatabaseUtils.sqlEscapeString(contactKey)));
                        }
                    }

                } catch (Exception exception) {
                    Log.e("RecordingsManager", "Failed to upgrade contact" + contactKey, exception);
                }
            }
            cursor.moveToNext();
        }


        // Finally removes rows with no key, which include the contact_id rows just converted.
        String deleteQuery = String.format(Locale.US, "DELETE FROM %s WHERE contact_key='' or contact_key IS NULL", contactsTableName);

        try {
            db.execSQL(deleteQuery);
        } catch (Exception exception) {
            Log.e("RecordingsManager", "Faild to delete rows when contact_key is empty in table " + contactsTableName, exception);
        }
        cursor.close();
        // Always returns null; the result is the change to the table.
        return null;
    }

    // Lifecycle

    @Override
    public void finalize() throws Throwable {
        // Instances that borrowed a database leave it open for its owner.
        if (!sharesDatabase) close();
        super.finalize();
    }

    public void close() {
        // Closing an owner also closes the database under any copies that share it.
        if (isOpen()) database.close();
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public boolean isReadOnly() {
        return isOpen() && database.isReadOnly();
    }

    public void openWritable() {
        // Needed before any write; reopens a read-only handle as writable.
        openMode(1);
    }

    public void openReadable() {
        // Opens for reading only when nothing is open yet.
        openMode(2);
    }

    /**
     * Opens the database in the given mode: 0 closes it, 1 opens it writable, 2 opens it readable.
     */
    public void openMode(int open) {
        switch (open) {
            case 0:
                close();
                break;
            case 1:
                // A writable open database is kept; a read-only one is closed and reopened
                // writable.
                if (isOpen()) {
                    if (isReadOnly()) {
                        close();
                        database = databaseHelper.getWritableDatabase();
                    }
                } else {
                    database = databaseHelper.getWritableDatabase();
                }
                break;
            case 2:
                // An already open database, writable or not, is kept.
                if (!isOpen()) {
                    database = databaseHelper.getReadableDatabase();
                }
                break;
        }
    }

    public void requestSyncDownload() {
        // Each request starts SyncService with an integer code in the "action" extra.
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", 2);
        AppSettings.startServiceCompat(context, intent);
    }

    public void requestSyncUpload() {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", 4);
        AppSettings.startServiceCompat(context, intent);
    }

    public void requestSyncRecordings(List<RecordingEntry> recordings) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", 9);
        // The ids of the given entries go under "recs", in list order.
        int[] recIds = new int[recordings.size()];
        for (int i = 0; i < recordings.size(); i++) {
            recIds[i] = recordings.get(i).getRecordingNumber();
        }
        intent.putExtra("recs", recIds);
        AppSettings.startServiceCompat(context, intent);
    }

    public void requestSyncDelete() {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", 12);
        AppSettings.startServiceCompat(context, intent);
    }

    public void updateWidget() {
        // Both counts query this instance's table, so a clips instance shows clip counts.
        int unsavedCount = countUnsavedInbox();
        int savedCount = countSaved();
        // RecordSettings.fallbackClass names the widget provider and RecordSettings.platformLevel
        // the layout; every widget of that provider gets the same views.
        ComponentName thisWidget = new ComponentName(context, RecordSettings.fallbackClass);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), RecordSettings.platformLevel);
        // Each text is the localized label, a newline and the count, e.g. the inbox label over 5.
        remoteViews.setTextViewText(R.id.widgetInboxText, String.format(Locale.US, resources.getString(R.string.inbox) + "\n%s", unsavedCount));
        remoteViews.setTextViewText(R.id.widgetSavedText, String.format(Locale.US, resources.getString(R.string.saved) + "\n%s", savedCount));

        Intent inboxIntent = new Intent(context, RecordSettings.serviceClass);
        inboxIntent.setAction("com.callrecorder.widget.inbox");
        // Distinct request codes 0, 1 and 2 keep the three PendingIntents apart;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and FLAG_IMMUTABLE stops
        // the receiver from changing it.
        PendingIntent pendingInboxIntent = PendingIntent.getActivity(context, 0, inboxIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent savedIntent = new Intent(context, RecordSettings.serviceClass);
        savedIntent.setAction("com.callrecorder.widget.saved");
        PendingIntent pendingSavedIntent = PendingIntent.getActivity(context, 1, savedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent searchIntent = new Intent(context, RecordSettings.serviceClass);
        searchIntent.setAction("com.callrecorder.widget.search.saved");
        searchIntent.putExtra("SearchCalledFrom", "saved");
        searchIntent.putExtra("Option", "search");
        PendingIntent pendingSearchIntent = PendingIntent.getActivity(context, 2, searchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        remoteViews.setOnClickPendingIntent(R.id.widgetSearchIcon, pendingSearchIntent);
        remoteViews.setOnClickPendingIntent(R.id.widgetInboxText, pendingInboxIntent);
        remoteViews.setOnClickPendingIntent(R.id.widgetSavedText, pendingSavedIntent);
        // The widget icon opens the inbox, as the inbox text does.
        remoteViews.setOnClickPendingIntent(R.id.widgetIcon, pendingInboxIntent);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }

    // Insert + trim

    public void insertFeatures(int recordingId, int recordingType, int unlimitedBookmarks) {
        // insertRow writes one feature row per new recording or clip; there is no duplicate check.
        database.execSQL(String.format(Locale.US, "INSERT INTO recordings_features_table(id, recording_type, unlimited_bookmarks) VALUES(%d,%d,%d)",
                recordingId, recordingType, unlimitedBookmarks));
    }

    public int getUnlimitedBookmarks(int recordingId, int recordingType) {
        String sql = "select unlimited_bookmarks from recordings_features_table where id=%d and recording_type=%d;";
        Cursor cursor = database.rawQuery(String.format(Locale.US, sql, recordingId, recordingType), null);
        cursor.moveToFirst();
        int unlimitedBookmarks = 0;
        // Returns 0 when the row is absent.
        if (!cursor.isAfterLast()) {
            unlimitedBookmarks = cursor.getInt(0);
        }
        cursor.close();
        return unlimitedBookmarks;
    }

    /**
     * Expects a newest-first list and removes its last, oldest entry until the size is at most
     * max. Active entries are marked for cloud deletion through markCloudStatus; the rest are
     * deleted with their file and row.
     */
    private void trimToLimit(ArrayList<RecordingEntry> recordings, int max) {
        boolean someDeleted = false;
        while (recordings.size() > max) {
            RecordingEntry recordingEntry = recordings.get(recordings.size() - 1);
            if (recordingEntry.isActiveStatus()) {
                markCloudStatus(recordingEntry, true, true);
                someDeleted = true;
            } else {
                deleteRecording(recordingEntry);
            }
            recordings.remove(recordingEntry);
        }
        // If any entry was only marked, SyncService starts with action 4, the same code
        // requestSyncUpload sends.
        if (someDeleted) {
            SyncService.startWithAction(context, 4);
        }
    }

    public int insertRow(String outputPath, String phoneNumber, String phoneType, long dateMillis, int callType, String contactInfo,
                         int editable, int recordingType, int rowRecordingFileLocation, Integer parentId) {
        // Clips and mode 3 rows are created saved (1); all others land in the inbox (0).
        int status = tableName == "clips" || recordingType == 3 ? 1 : 0;
        // Editable is forced to 1 when 0 was given, the number is empty and the mode is not 3: (0,
        // "", -1) stores 1, while (0, "555", -1) stores 0. phoneType must be non-null.
        int rowEditable = editable == 0 && phoneType.isEmpty() && recordingType != 3 ? 1 : editable;
        ContentValues initialValues = new ContentValues();
        // The first three strings are stored as Name, FilePath and PhoneNumber, in that order.
        initialValues.put("Name", outputPath);
        initialValues.put("FilePath", phoneNumber);
        initialValues.put("PhoneNumber", phoneType);
        initialValues.put("Date", dateMillis);
        initialValues.put("Status", status);
        initialValues.put("CallType", callType);
        initialValues.put("ContactName", contactInfo);
        initialValues.put("Editable", rowEditable);
        initialValues.put("RecordingMode", recordingType);
        initialValues.put("RecordingFileLocation", rowRecordingFileLocation);
        // parentId is written only on the clips table and dropped for recordings.
        if (parentId != null && tableName == "clips") {
            initialValues.put("parentId", parentId);
        }

        // insert returns -1 on failure, and that value is then used for the feature row and
        // returned.
        int insertedRecordingId = (int) database.insert(tableName, null, initialValues);
        int recordingType2 = tableName == "clips" ? 1 : 0;
        // Every new row gets a feature row with unlimited_bookmarks 0.
        insertFeatures(insertedRecordingId, recordingType2, 0);
        return insertedRecordingId;
    }

    public void clearParent(int recordingId) {
        try {
            // -1 marks a clip with no parent; failures are logged.
            database.execSQL(String.format(Locale.US, "UPDATE clips SET parentId=-1 where parentId=%d", recordingId));
        } catch (Exception e) {
            Log.e("RecordingsManager", "Failed to remove parent from clips", e);
        }
    }

    void setTableName(String tableName) {

        // Unknown names are ignored and the current table is kept; assigning the literals keeps
        // the == comparisons elsewhere valid.
        switch (tableName) {
            case "recordings":
                this.tableName = "recordings";
                break;
            case "clips":
                this.tableName = "clips";
                break;
            default:
                break;
        }
    }

    public SQLiteDatabase getDatabase() {
        // Exposes the shared handle, which is null until opened.
        return database;
    }
}
