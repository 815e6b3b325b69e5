/*
 * Contact lookups and the contact-picker flow for recording entries. launchContactPicker chooses
 * one of three screens: a device contacts screen, the system phone picker or a
 * ContactSetPopActivity popup. Each is started through startPicker with request code 11.
 * handlePickResult later reads the returned intent and passes a contact id to
 * RecordingController.handleNewRecording. The query helpers read the Contacts provider by lookup
 * key, contact id or number, and they give 0, an empty string or an empty list when contacts
 * permission is missing or nothing matches. Several helpers also fill StringBuilders that the
 * caller passes in.
 */
package app.recordings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ContactList;
import com.solsalia.callrecordercore.ContactSetPopActivity;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.devicecontacts.DeviceContactsActivity;
import device.DeviceInfo;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class CallRecord {
    private static Contact emptyContact = new Contact();

    private static ReentrantLock lock = new ReentrantLock();

    /**
     * With no contacts, opens a picker: DeviceContactsActivity when the manufacturer matches the
     * value from AppSettings.parseRot13Prefix, otherwise the system phone picker. With contacts,
     * the popup opens only for a non-null item and never from inside ContactSetPopActivity.
     */
    public static void launchContactPicker(Activity fragmentactivity, RecordingListFragment recordingListFragment, RecordingEntry mRecordingListItem, ContactList contactList, int activity_type) {
        if (contactList == null || contactList.getCount() == 0) {
            DeviceInfo deviceInfo = new DeviceInfo(fragmentactivity);
            // The manufacturer is compared without regard to case. handlePickResult runs the same
            // test to decide how to read the picker's result, so the two places must stay in step.
            if (deviceInfo.getManufacturer().equalsIgnoreCase(AppSettings.parseRot13Prefix("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6)))
                launchDeviceContacts(fragmentactivity, recordingListFragment);
            else
                launchPhonePicker(fragmentactivity, recordingListFragment);
        } else if (mRecordingListItem != null && !(fragmentactivity instanceof ContactSetPopActivity)) {
            launchContactSetPopup(fragmentactivity, recordingListFragment, mRecordingListItem, activity_type);
        }
    }

    public static void launchDeviceContacts(Activity fragmentActivity, Fragment fragment) {
        Intent intent = new Intent(fragmentActivity, DeviceContactsActivity.class);
        startPicker(fragmentActivity, fragment, intent);
    }

    public static void launchPhonePicker(Activity fragmentActivity, RecordingListFragment fragment) {
        // This is a standard ACTION_PICK over the phone-number directory type, so the result data
        // is a URI to one phone row; handlePickResult queries that row for contact_id.
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setType("vnd.android.cursor.dir/phone_v2");
        startPicker(fragmentActivity,fragment, intent);
    }

    private static void launchContactSetPopup(Activity fragmentActivity, RecordingListFragment fragment, RecordingEntry mRecordingListItem, int activity_type) {
        Intent intent = new Intent(fragmentActivity, ContactSetPopActivity.class);
        // Stores the path from resolvePath on the entry, or getName when that path is empty.
        // resolvePath is called twice: once for the test and once for the value.
        mRecordingListItem.setResolvedName(mRecordingListItem.resolvePath(fragmentActivity).isEmpty() ? mRecordingListItem.getName() : mRecordingListItem.resolvePath(fragmentActivity));
        // Only activity_type travels in the intent; the entry itself is not put into it.
        intent.putExtra("activity_type", activity_type);
        startPicker(fragmentActivity,fragment, intent);
    }

    /**
     * Resolves a lookup key to a Contact. The id from getContactIdByLookup is appended to idText
     * and parsed back, and the name is gathered in nameHolder. It returns null without permission
     * or when the id is 0. The key is passed as the constructor's number argument. Example: a key
     * that matches id 42 and name Ann returns Contact(key, 42, "Ann").
     */
    public static Contact loadContactInfo(Context context, String lookupKey, StringBuilder idText) {
        long newLookupId = 0L;
        if(!AudioSupport.hasContactsPermission(context)) return null;
        StringBuilder nameHolder = new StringBuilder();
        try {
            idText.append(CallRecord.getContactIdByLookup(context, lookupKey, nameHolder));
            // The whole builder is parsed, so idText must be empty on entry; any earlier text
            // would be parsed together with the id.
            newLookupId = Long.parseLong(idText.toString());
            if (newLookupId == 0L) return null;
        } catch (NumberFormatException nfe) {
            // When parsing fails, the id stays 0 but a Contact is still returned.
            Log.e("RecordingSettings", "String to Long NumberFormatException", nfe);
        }
        return new Contact(lookupKey, newLookupId, nameHolder.toString());
    }

    /**
     * Queries CONTENT_LOOKUP_URI plus the key for _id and display_name, using the first row only.
     * It appends the name to nameBuilder when one is given and returns the id. It returns 0 when
     * permission is missing, the query throws, the cursor is null or no row comes back.
     */
    public static long getContactIdByLookup(
            Context context, String lookupKey,
            StringBuilder nameBuilder) {
        if(!AudioSupport.hasContactsPermission(context)) return 0L;
        long l = 0L;
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        String[] projection = new String[2];
        projection[0] = "_id";
        int i = DeviceInfo.getSdkVersion();
        if (i <= 10)
            projection[1] = "display_name";
        else
            projection[1] = "display_name";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    projection, null, null, null);
        } catch (SQLiteException e) {
            Log.e("ContactsUtils", "Can't query getContentResolver", e);
            return l;
        } catch (IllegalStateException e2) {
            Log.e("ContactsUtils", "Can't query getContentResolver", e2);
            return l;
        }

        if (cursor == null) return l;

        if (!cursor.moveToNext()) {
            cursor.close();
            return l;
        }

        l = Long.parseLong(cursor.getString(0));
        String str = cursor.getString(1);
        if (nameBuilder != null)
            nameBuilder.append(str);
        cursor.close();
        return l;
    }

    /**
     * Maps the number to a lookup key with getLookupByNumber and appends that key to name when
     * name is given. It returns the contact id for the key, or 0 when no key was found.
     */
    public static long getContactIdByNumber(Context context, String number, StringBuilder name) {
        String lookupKey = getLookupByNumber(context, number);
        if (name != null) {
            name.append(lookupKey);
        }
        if (lookupKey.isEmpty()) {
            return 0;
        }
        return getContactIdByLookup(context, lookupKey, null);
    }

    /**
     * Appends the id to CONTENT_URI and reads the lookup column of the first row. It returns an
     * empty string without permission or when no row matches.
     */
    public static String getLookupKeyById(Context context, String contactId) {
        String lookupKey = "";
        if (!AudioSupport.hasContactsPermission(context)) return lookupKey;
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor.moveToNext()) {
            lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
        }
        cursor.close();
        return lookupKey;

    }

    /**
     * Keeps only the lookup key that queryPhoneLookup appends and drops the display name it
     * returns.
     */
    public static String getLookupByNumber(Context context, String number) {
        String lookupKey = "";
        if(!AudioSupport.hasContactsPermission(context)) return lookupKey;
        StringBuilder lprim = new StringBuilder();
        queryPhoneLookup(context, number, lprim, null);
        return lprim.toString();
    }

    /**
     * Looks the number up through PhoneLookup.CONTENT_FILTER_URI. From the first match it appends
     * the lookup key and the contact id to whichever builders are non-null, then returns the
     * display name. A null or empty number, no permission, a query that throws one of the caught
     * exceptions, or no match all give an empty string and leave the builders untouched.
     */
    public static String queryPhoneLookup(Context context,
                                          String phoneNumber, StringBuilder lookupBuilder,
                                          StringBuilder idBuilder) {
        if(!AudioSupport.hasContactsPermission(context)) return "";
        if (phoneNumber == null)
            return "";
        if (phoneNumber.length() == 0)
            return "";
        String str = "";
        ContentResolver resolver = context
                .getContentResolver();
        Cursor cursor = null;
        if (resolver != null) {
            // The number is URI-encoded because it becomes a path segment, where characters such
            // as # would otherwise change the URI.
            String number = Uri.encode(phoneNumber);
            Uri phoneLookup = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
            String[] projection = {"display_name", "_id", "lookup"};
            try {
                cursor = resolver.query(phoneLookup, projection, null, null, null);
            } catch (IllegalArgumentException e) {
                Log.e("ContactsUtils", "Can't query LocalContentResolver", e);
            } catch (SecurityException e) {
                Log.e("ContactsUtils", "Can't query LocalContentResolver", e);
            } catch (SQLiteException e) {
                Log.e("ContactsUtils", "Can't query LocalContentResolver", e);
            }
        }
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    if (lookupBuilder != null) {
                        String lookupStr = cursor.getString(cursor.getColumnIndexOrThrow("lookup"));
                        lookupBuilder.append(lookupStr);
                    }
                    long l;
                    try {
                        String idString = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                        // A non-numeric _id is logged and recorded as 0 instead of ending the
                        // lookup.
                        l = Long.parseLong(idString);
                    } catch (NumberFormatException e) {
                        Log.e("ContactsUtils", "String to Long  NumberFormatException", e);
                        l = 0L;
                    }
                    if (idBuilder != null) {
                        idBuilder.append(l);
                    }
                    str = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                }
            } finally {
                // The finally block closes the cursor even when getColumnIndexOrThrow throws for a
                // missing column.
                cursor.close();
            }
        }

        // display_name can be null in the row; this turns it into an empty string so callers
        // always get a non-null result.
        return str != null ? str : "";
    }

    /**
     * Falls back in order: the contact name, then the number itself, then the direction label for
     * type when the number is empty. Example: an unknown 5551234 returns "5551234", and an unknown
     * empty number returns getDirectionLabel(context, type).
     */
    public static String getDisplayNameOrDefault(Context context, String number, int type) {
        String name = CallRecord.queryPhoneLookup(context, number, null, null);
        if (name.length() == 0) {
            if (number.length() == 0) {
                String directionLabel = AppSettings.getDirectionLabel(context, type);
                return directionLabel;
            }
            return number;
        }
        return name;
    }

    public static String getFirstPhoneNumber(Context context, String lookupKey) {
        if(!AudioSupport.hasContactsPermission(context)) return "";
        ArrayList<String> numbers = getPhoneNumbers(context, lookupKey, true);
        if (!numbers.isEmpty()) {
            return numbers.get(0);
        }
        return "";
    }

    /**
     * Reads data1 from the first phone row whose CONTACT_ID matches and removes its spaces. It
     * returns an empty string without permission, with a null cursor or when no row matches.
     */
    public static String getPhoneNumberForContactId(Context ctx, long contactId) {
        ArrayList<String> phNumbers = new ArrayList<>();
        if (!AudioSupport.hasContactsPermission(ctx)) return "";
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
                if (phoneNumber != null && phoneNumber.contains(" ")) {
                    phoneNumber = phoneNumber.replace(" ", "");
                }
                phNumbers.add(phoneNumber);
                cursor.close();
                return phNumbers.get(0);
            }
            cursor.close();
        }
        if (phNumbers.size() >= 1)
            return phNumbers.get(0);
        else
            return "";
    }

    /**
     * Collects data1 from each phone row of the contact with this lookup key, in provider order,
     * with spaces removed; "555 12 34" comes back as "5551234". With firstOnly it stops after the
     * first row. Without permission or a match the list is empty, never null.
     */
    public static ArrayList<String> getPhoneNumbers(Context ctx, String lookupKey, boolean firstOnly) {
        ArrayList<String> phNumbers = new ArrayList<>();
        if (!AudioSupport.hasContactsPermission(ctx)) return phNumbers;
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, "lookup = ?", new String[]{lookupKey}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
                if (phoneNumber != null && phoneNumber.contains(" ")) {
                    phoneNumber = phoneNumber.replace(" ", "");
                }
                phNumbers.add(phoneNumber);
                if (firstOnly) {
                    cursor.close();
                    return phNumbers;
                }
            }
            cursor.close();
        }
        return phNumbers;
    }

    /**
     * Only request code 11 with RESULT_OK and a non-null listItem is acted on. The int extra
     * "result" then picks the branch: 0 reads the picked contact, 12 plays the recording, 14 takes
     * contact_id from the intent, and 15 passes the entry's duration as the first argument with
     * the flag set to true. Any other value does nothing.
     */
    public static void handlePickResult(Activity pickingActivity, int requestCode, int resultCode, Intent data, RecordingEntry listItem, RecordingController controller) {
        Long contactId = null;
        DeviceInfo deviceInfo = new DeviceInfo(pickingActivity);
        if (listItem != null) {
            if (requestCode == 11) {
                if (resultCode == Activity.RESULT_OK) {
                    int result = data.getIntExtra("result", 0);
                    if (result == 0) {
                        // On a matching manufacturer the id arrives as a long extra. Otherwise the
                        // returned URI is a phone row, which is queried for its contact_id.
                        if (deviceInfo.getManufacturer().equalsIgnoreCase(AppSettings.parseRot13Prefix("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6)))
                            contactId = data.getLongExtra("contactID", 0L);
                        else {
                            contactId = null;
                            Uri uri = data.getData();

                            ContentResolver cr = pickingActivity.getContentResolver();
                            Cursor cur = cr.query(uri, null, null, null, null);
                            if (cur.getCount() > 0 && cur.moveToNext()) {
                                contactId = Long.valueOf(cur.getString(cur.getColumnIndex("contact_id")));
                            }
                        }
                        // When no contact is found the id is null and the controller call is
                        // skipped, but the refresh below runs either way.
                        if (contactId != null) {
                            controller.handleNewRecording(contactId, listItem.getRecordingNumber(), listItem.isCallTypeOne(), listItem.isPositionSet());
                        }
                        refreshRecordingNotification(pickingActivity, listItem);
                    } else if (result == 12) {
                        AppSettings.playRecordingItem(pickingActivity, listItem);
                    } else if (result == 14) {
                        contactId = data.getLongExtra("contact_id", 0L);
                        // An id of 0, the extra's default, means nothing was chosen, so nothing is
                        // passed on.
                        if (contactId > 0) {
                            controller.handleNewRecording(contactId, listItem.getRecordingNumber(), listItem.isCallTypeOne(), listItem.isPositionSet());

                        }
                    } else if (result == 15) {
                        controller.handleNewRecording(listItem.getDuration(), listItem.getRecordingNumber(), true, listItem.isPositionSet());
                        refreshRecordingNotification(pickingActivity, listItem);

                    }

                }
            }
        }
    }

    /**
     * A non-null fragment is preferred, so the result arrives in that fragment's onActivityResult.
     * When both are null the intent is dropped without notice.
     */
    private static void startPicker(Activity fragmentActivity, Fragment fragment, Intent intent) {
        if (fragment != null)
            fragment.startActivityForResult(intent, 11);
        else if (fragmentActivity != null)
            fragmentActivity.startActivityForResult(intent, 11);

    }

    /**
     * True only when the number resolves to a non-empty contact name that differs from the number
     * itself. It is false without permission.
     */
    public static boolean hasDistinctDisplayName(Context context, String number) {
        if (!AudioSupport.hasContactsPermission(context)) return false;

        String name = queryPhoneLookup(context, number, null, null);
        return name != null && name.length() > 0 && !name.equals(number);
    }

    /**
     * Returns at once for an entry with an empty origin; otherwise it opens a CallDatabase and
     * calls RecordSettings.renameRecording with the entry's number and origin.
     */
    private static void refreshRecordingNotification(Context context, RecordingEntry entry) {
        if (entry.getOrigin().isEmpty()) return;
        CallDatabase callDatabase = new CallDatabase(context);
        RecordSettings.renameRecording(context, callDatabase, entry.getRecordingNumber(), entry.getOrigin());
    }
}
