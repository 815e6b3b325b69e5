/*
 * Brings the contact names stored with recordings in line with the device's contacts. In
 * updateContactNames, collectNameUpdates first indexes each recording's note by lookup key and
 * scans provider phone rows for names that differ. The pending names, or names from the external
 * map, are then set on the entries and pushed to the data source through applyContactName. On API
 * 18 and later only contacts changed since the last check time, saved per sourceTag, are scanned.
 */
package app.recordings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import device.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactSync {
    private HashMap<String, String> knownNames;
    private Map<String, String> externalNames;
    private String sourceTag;
    private static final Object stateLock = new Object();
    /**
     * Shared by every instance and guarded by stateLock. updateContactNames sets it to 1 whenever
     * it pushes a name, and finishUpdate moves 1 or 2 to 3.
     */
    private static int updateState = 0;

    public ContactSync(String sourceTag) {
        knownNames = null;
        this.sourceTag = sourceTag;
    }

    private void collectNameUpdates(Context context, RecordingListFragment.RecordingDataSource dataSource, HashMap<String, String> pendingUpdates, List<RecordingEntry> recordings) {
        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {"display_name", "data1"};

        Cursor cursor;
        if (supportsContactQuery()) {
            long lastCheckTime;
            // The time is read under RecordSettings.lock, the same lock saveLastCheckTime writes
            // under, so the read and the write of the per-sourceTag preference do not interleave.
            synchronized (RecordSettings.lock) {
                lastCheckTime = AppSettings.getLongPref(context.getApplicationContext(), "lastContactsCheckTime" + sourceTag, 0L);
            }
            String[] selectionArgs = {lastCheckTime + ""};
            cursor = context.getApplicationContext().getContentResolver().query(
                    contactUri,
                    projection,
                    "has_phone_number = 1 AND contact_last_updated_timestamp > ?",
                    selectionArgs, null);
        } else {
            // The full scan adds the has_phone_number filter only above API 10.
            String selection = DeviceInfo.getSdkVersion() > 10 ? "has_phone_number = 1" : "";
            cursor = context.getApplicationContext().getContentResolver().query(contactUri, projection, selection, null, null);
        }

        // Rebuilt on every call. For each lookup key the first entry wins, and the key maps to
        // that entry's current note.
        knownNames = new HashMap<>();
        for (RecordingEntry entry : recordings) {
            String lookup = entry.getLookupKey();
            if (!knownNames.containsKey(lookup)) {
                String name = entry.getNote();
                knownNames.put(lookup, name);
            }
        }

        if (cursor != null && cursor.getCount() != 0) {
            int nameIdx = cursor.getColumnIndex("display_name");
            int numberIdx = cursor.getColumnIndex("data1");
            cursor.moveToFirst();

            do {
                // Separators are stripped so that 555-1234 from the provider matches a key stored
                // as 5551234. A number is queued only when it is a known key, has a non-null name
                // that differs from the stored note, and is not already queued, so the first
                // matching row wins.
                String number = PhoneNumberUtils.stripSeparators(cursor.getString(numberIdx));
                String contactName = cursor.getString(nameIdx);
                if (knownNames.containsKey(number) && contactName != null
                        && !contactName.equals(knownNames.get(number))
                        && !pendingUpdates.containsKey(number)) {
                    pendingUpdates.put(number, contactName);
                }
            } while (cursor.moveToNext());

            cursor.close();
            Log.d("ContactInfoTracker", String.format("Contact in need for update: %d", pendingUpdates.size()));
        }

        // The check time moves forward even when the query found nothing, so the next call on API
        // 18 and later sees only later changes.
        saveLastCheckTime(context, System.currentTimeMillis());
    }

    private void saveLastCheckTime(Context context, long timestamp) {
        if (supportsContactQuery()) {
            synchronized (RecordSettings.lock) {
                AppSettings.putLongPref(context.getApplicationContext(), "lastContactsCheckTime" + sourceTag, timestamp);
            }
        }
    }

    public static void applyContactName(RecordingListFragment.RecordingDataSource dataSource, String phoneNumber, String displayName) {
        if (dataSource != null) {
            dataSource.updateName(phoneNumber, displayName);
        } else {
            AppLog.logDebug("ContactInfoTracker", "Failed to update contact name dataSource = null");
        }
    }

    public void updateContactNames(Context context, RecordingListFragment.RecordingDataSource dataSource, List<RecordingEntry> items, Map<String, String> external) {
        externalNames = external;
        HashMap<String, String> pendingUpdates = new HashMap<>();
        collectNameUpdates(context, dataSource, pendingUpdates, items);
        for (RecordingEntry entry : items) {
            String lookup = entry.getLookupKey();
            if (pendingUpdates.containsKey(lookup)) {
                // For a key with a pending contact name, an external name wins, but only for
                // entries whose name still equals their lookup key; otherwise the contact name
                // becomes the note. Keys with no pending update take an external name under the
                // same condition.
                if (external != null && external.containsKey(lookup)) {
                    if (entry.getName().equals(entry.getLookupKey())) {
                        entry.setNote(external.get(lookup));
                    }
                } else {
                    entry.setNote(pendingUpdates.get(lookup));
                }
            } else if (external != null && external.containsKey(lookup) && entry.getName().equals(entry.getLookupKey())) {
                entry.setNote(external.get(lookup));
            }
        }
        if (!pendingUpdates.isEmpty()) {
            for (Map.Entry<String, String> pair : pendingUpdates.entrySet()) {
                setUpdateState(1);
                applyContactName(dataSource, pair.getKey(), pair.getValue());
            }
        }
        // Lookup keys whose stored note is empty get the key itself written as their name. An
        // SQLiteException from that write is logged and the loop goes on.
        // Keys given a contact name above keep that name.
        if (!knownNames.isEmpty()) {
            for (Map.Entry<String, String> pair : knownNames.entrySet()) {
                if (pair.getValue().equals("") && !pendingUpdates.containsKey(pair.getKey())) {
                    setUpdateState(1);
                    try {
                        applyContactName(dataSource, pair.getKey(), !pair.getKey().equals("") ? pair.getKey() : "");
                    } catch (SQLiteException exc) {
                        Log.e("RecordingAdapter", "Failed to update contact name", exc);
                    }
                }
            }
        }
    }

    /**
     * Only an active state of 1 or 2 becomes 3; any other value is left as it is.
     */
    public void finishUpdate() {
        synchronized (stateLock) {
            if (updateState == 1 || updateState == 2) {
                updateState = 3;
            }
        }
    }

    public void setUpdateState(int state) {
        synchronized (stateLock) {
            updateState = state;
        }
    }

    public boolean isEnabled() {
        return true;
    }

    public void reset() {
    }

    /**
     * From API 18 the scan filters on contact_last_updated_timestamp; below it every scan covers
     * all contacts.
     */
    private boolean supportsContactQuery() {
        return DeviceInfo.getSdkVersion() >= 18;
    }
}
