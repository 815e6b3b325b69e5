package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recordings.CallRecord;

import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecorderpro.StartApp;
import com.solsalia.callrecordercore.devicecontacts.DeviceContactsActivity;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The contact rule lists as the settings open them, on the phone's contacts (FakeContacts). */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FakeContacts.install(1L, "Ann", "+15550001", 2L, "Bob", "+15550002", 3L, "Carol", "+15550003");
    }

    /** Opens the settings, follows the preference keys and returns the activity the last one starts. */
    private static Intent fromSettings(String... keys) {
        MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
        for (String key : keys) {
            PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                    .findFragmentById(R.id.settings_container);
            screen.findPreference(key).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static List<String> shown(Activity activity) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return StartApp.visibleTexts(activity.getWindow().getDecorView());
    }

    private static List<String> shown(Activity activity, View part) {
        shown(activity);
        return StartApp.visibleTexts(part);
    }

    /** Taps "Add" and answers the phone picker with the contact's phone row. */
    private static void add(ContactActivity list, long contactId) {
        Shadows.shadowOf(list).clickMenuItem(R.id.contact_add);
        Intent picker = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FakeContacts.dataUri(contactId)));
    }

    private static View row(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (StartApp.visibleTexts(rows.getChildAt(i)).contains(text))
                return rows.getChildAt(i);
        throw new AssertionError(text + " not listed");
    }

    private static ContactActivity open(Intent intent) {
        return Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
    }

    @Test
    public void recordListAddsTwoRemovesOneAndTheRecordingRulesReadIt() {
        Intent intent = fromSettings("contact_filter_screen", "contacts_to_record");
        assertEquals(ContactActivity.class.getName(), intent.getComponent().getClassName());
        ContactActivity list = open(intent);
        add(list, 1L);
        add(list, 2L);
        assertTrue(shown(list).containsAll(List.of("Ann", "Bob")));

        row(list.findViewById(R.id.contact_list), "Bob").performLongClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.contact_remove).performClick();
        List<String> texts = shown(list);
        assertTrue(texts.contains("Ann"));
        assertFalse(texts.contains("Bob"));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("record_contacts_switch", false).commit();
        RecordingRules rules = new RecordingRules(context, new CallDatabase(context));
        assertTrue(rules.shouldRecord(0, "+15550001"));
        assertFalse(rules.shouldRecord(0, "+15550002"));
    }

    @Test
    public void addingToTheIgnoreListTakesTheContactOffTheRecordList() {
        add(open(fromSettings("contact_filter_screen", "contacts_to_record")), 1L);
        ContactActivity ignore = open(fromSettings("contact_filter_screen", "contacts_to_ignore"));
        add(ignore, 1L);
        assertTrue(shown(ignore).contains("Ann"));
        assertFalse(shown(open(fromSettings("contact_filter_screen", "contacts_to_record"))).contains("Ann"));

        RecordingRules rules = new RecordingRules(context, new CallDatabase(context));
        assertFalse(rules.shouldRecord(0, "+15550001"));
        assertTrue(rules.shouldRecord(0, "+15550002"));
    }

    private static Dialog pickForAlertList(ContactActivity list, long contactId) {
        add(list, contactId);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void save(Dialog dialog, int typeButton, String note) {
        ((RadioGroup) dialog.findViewById(R.id.typeRadioGroup)).check(typeButton);
        ((EditText) dialog.findViewById(R.id.callerNameText)).setText(note);
        dialog.findViewById(R.id.okButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spamEntryWithNoteIsStoredEditedAndListed() {
        ContactActivity spam = open(fromSettings("contact_filter_screen", "contacts_list_spam"));
        save(pickForAlertList(spam, 2L), R.id.spamRadioButton, "Sells windows");
        assertTrue(shown(spam).containsAll(List.of("Bob", "Sells windows")));

        row(spam.findViewById(R.id.contact_list), "Bob").performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Sells windows", ((EditText) edit.findViewById(R.id.callerNameText)).getText().toString());
        save(edit, R.id.spamRadioButton, "Sells doors");
        List<String> texts = shown(spam);
        assertTrue(texts.contains("Sells doors"));
        assertFalse(texts.contains("Sells windows"));

        CallDatabase db = new CallDatabase(context);
        db.openWritable();
        assertEquals("Sells doors", db.getAlerts().findContact(context, "+15550002").getName());
        assertEquals(List.of("+15550002"), db.getAlerts().getPhoneNumbers(1)); // the More tab's spam recordings
        db.close();
    }

    @Test
    public void devicePickerListsPhoneContactsFiltersAndReturnsThePickedOneToTheAutoSaveList() {
        FakeContacts.install(1L, "Ann", "+15550001", 2L, "Bob", "+15550002", 3L, "Joanna", "+15550003", 3L, "Joanna", "+15550004");
        ContactActivity autosave = open(fromSettings("more_options_screen", "contacts_to_autosave"));
        // The app's own picker, as CallRecord.launchContactPicker opens it on the phones that get it.
        CallRecord.launchDeviceContacts(autosave, null);
        Intent pick = Shadows.shadowOf(autosave).getNextStartedActivityForResult().intent;
        DeviceContactsActivity picker = Robolectric.buildActivity(DeviceContactsActivity.class, pick).setup().get();
        RecyclerView rows = picker.findViewById(R.id.device_contacts_list);
        assertEquals(List.of("Ann", "+15550001", "Bob", "+15550002", "Joanna", "+15550003"), shown(picker, rows));

        MenuItem search = ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("AN", false);
        assertEquals(List.of("Ann", "+15550001", "Joanna", "+15550003"), shown(picker, rows));
        row(rows, "Joanna").performClick();
        assertTrue(picker.isFinishing());
        Shadows.shadowOf(autosave).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        assertTrue(shown(autosave).contains("Joanna"));
        CallDatabase db = new CallDatabase(context);
        assertEquals(0, ContactList.openList(context, "contacts_to_record", db).getCount()
                + ContactList.openList(context, "contacts_to_ignore", db).getCount());
    }

    @Test
    public void alertEntriesGoToTheAlertListAndANoteOfOneLetterIsRefused() {
        ContactActivity alerts = open(fromSettings("contact_filter_screen", "contacts_list_alert"));
        Dialog dialog = pickForAlertList(alerts, 3L);
        save(dialog, R.id.alertRadioButton, "x");
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorMsg).getVisibility());
        save(dialog, R.id.alertRadioButton, "Call back about the lease");
        assertTrue(shown(alerts).containsAll(List.of("Carol", "Call back about the lease")));

        CallDatabase db = new CallDatabase(context);
        assertEquals(0, ContactList.openList(context, "contacts_list_spam", db).getCount());
        db.openWritable();
        assertEquals(List.of("+15550003"), db.getAlerts().getPhoneNumbers(0));
        assertTrue(db.getAlerts().getPhoneNumbers(1).isEmpty());
        db.close();
    }

    @Test
    public void toggleKeepsRecordAndIgnoreComplementaryAndAsksFirstWhereTheListSays() {
        CallDatabase db = new CallDatabase(context);
        assertEquals(ContactList.ContactListResult.DONE, ContactList.toggleContact(context, db, "contacts_to_record", "key-1", 1L));
        assertEquals(ContactList.ContactListResult.SHOULD_ASK_REMOVE, ContactList.toggleContact(context, db, "contacts_to_record", "key-1", 1L));
        assertEquals(ContactList.ContactListResult.SHOULD_ASK_ADD, ContactList.toggleContact(context, db, "contacts_to_ignore", "key-1", 1L));
        assertTrue(ContactList.openList(context, "contacts_to_record", db).containsId(1L));
        assertEquals(0, ContactList.openList(context, "contacts_to_ignore", db).getCount());

        ContactList.moveContact(context, db, "contacts_to_record", "key-1", 1L);
        assertTrue(ContactList.openList(context, "contacts_to_ignore", db).containsId(1L));
        assertEquals(ContactList.ContactListResult.DONE, ContactList.toggleContact(context, db, "contacts_to_ignore", "key-1", 1L));
        assertTrue(ContactList.openList(context, "contacts_to_record", db).containsId(1L));
        assertEquals(0, ContactList.openList(context, "contacts_to_ignore", db).getCount());
    }
}
