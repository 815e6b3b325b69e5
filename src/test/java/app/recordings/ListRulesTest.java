package app.recordings;

import android.app.Application;
import android.content.Intent;

import app.contact.Alerts;

import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordingEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static app.recordings.RecordingListTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the lists: HostActivity's data source per list type, the trash states, day sections, contact names. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<RecordingListActivity2> screen = Robolectric.buildActivity(RecordingListActivity2.class, new Intent("inbox")).setup();
    private final HostActivity host = screen.get();

    @After
    public void closeScreen() {
        screen.pause();
    }

    private static List<Integer> ids(List<RecordingEntry> entries) {
        List<Integer> ids = new ArrayList<>();
        for (RecordingEntry entry : entries) {
            ids.add(entry.getRecordingNumber());
        }
        return ids;
    }

    private List<Integer> rows(int listType) {
        return ids(host.createCallback(listType).loadRecordings());
    }

    private RecordingEntry entry(int id) {
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        RecordingEntry entry = db.getById(id);
        db.close();
        return entry;
    }

    @Test
    public void eachListTypeShowsItsRows() throws Exception {
        int inbox = record("5550101", "Ann", 0);
        int saved = record("5550102", "Ben", 1);
        int trashed = record("5550101", "Ann", 2);
        int spam = record("5550104", "Dan", 3);
        int alert = record("5550105", "Eve", 4);
        int older = record("5550101", "Ann", 5);
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        db.markSaved(db.getById(saved));
        db.markTrashed(db.getById(trashed));
        new Alerts(db, "alerts").insertContact("5550104", 1, "Dan");
        new Alerts(db, "alerts").insertContact("5550105", 0, "Eve");
        // MediaHandler's insert of a voice note (recording mode 3)
        int voice = db.insertWithSource("", new File(app.getFilesDir(), "voice.m4a").getPath(), "", System.currentTimeMillis(), 0, 3, "", 0, 0);
        db.close();

        assertEquals(Arrays.asList(inbox, spam, alert, older), rows(0));
        assertEquals(Arrays.asList(saved), rows(1));
        assertEquals(Arrays.asList(inbox, older), ids(host.createCallbackForNumber("5550101").loadRecordings()));
        assertEquals(Arrays.asList(trashed), rows(3));
        assertEquals(Arrays.asList(spam), rows(4));
        assertEquals(Arrays.asList(alert), rows(5));
        assertEquals(Arrays.asList(voice), rows(7));
    }

    @Test
    public void trashRestoreAndDeleteStates() throws Exception {
        int ann = record("5550101", "Ann", 1);
        int ben = record("5550102", "Ben", 0);
        RecordingListFragment.RecordingDataSource inbox = host.createCallback(0);
        inbox.trashRecordings(inbox.loadRecordings(), true, false);
        assertEquals(2, entry(ann).getCallType());
        assertEquals(2, entry(ben).getCallType());
        assertEquals(2, rows(3).size());

        RecordingListFragment.RecordingDataSource trash = host.createCallback(3);
        trash.trashRecordings(Arrays.asList(entry(ben)), false, false);
        assertEquals(1, entry(ben).getCallType());
        assertEquals(Arrays.asList(ben), rows(1));

        assertTrue(trash.deleteRecordings(trash.loadRecordings(), true, false));
        assertNull(entry(ann));
        assertFalse(new File(app.getFilesDir(), "rec-5550101-1.m4a").exists());

        // A recording kept in the cloud, deleted without "for good", goes to the trash instead.
        int cal = record("5550103", "Cal", 0);
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        db.updateCloudLocation(cal, 2);
        db.close();
        assertFalse(inbox.deleteRecordings(inbox.loadRecordings(), false, false));
        assertEquals(2, entry(cal).getCallType());
    }

    @Test
    public void daySectionsLabelTheFirstRowOfEachPastDayOnly() throws Exception {
        record("5550101", "Ann", 0);
        record("5550102", "Ben", 0);
        record("5550103", "Cal", 3);
        record("5550104", "Dan", 3);
        List<RecordingEntry> inbox = host.createCallback(0).loadRecordings();
        DateSectionHelper sections = new DateSectionHelper(app);
        sections.setRecordings(inbox);
        assertNull(sections.getSectionLabel(inbox.get(0).getRecordingNumber()));
        assertNull(sections.getSectionLabel(inbox.get(1).getRecordingNumber()));
        assertNotNull(sections.getSectionLabel(inbox.get(2).getRecordingNumber()));
        assertNull(sections.getSectionLabel(inbox.get(3).getRecordingNumber()));
    }

    @Test
    public void contactSyncKeepsStoredNamesAndNamesTheUnnamedByContactOrNumber() throws Exception {
        int named = record("5550101", "Ann", 0);
        int unnamed = record("5550102", "", 0);
        int contact = record("5550199", "", 0);
        Robolectric.setupContentProvider(RecordingListTest.Contacts.class, "com.android.contacts");
        RecordingListFragment.RecordingDataSource inbox = host.createCallback(0);
        new ContactSync("0").updateContactNames(host, inbox, inbox.loadRecordings(), inbox.loadNameMap());
        assertEquals("Ann", entry(named).getNote());
        assertEquals("5550102", entry(unnamed).getNote());
        assertEquals("Dana", entry(contact).getNote());
    }

    @Test
    public void listScreenWithoutActionOrNumberClosesWithoutList() {
        for (Intent intent : Arrays.asList(new Intent(), new Intent("history"))) {
            RecordingListActivity2 closed = Robolectric.buildActivity(RecordingListActivity2.class, intent).create().get();
            assertTrue(closed.isFinishing());
            assertNull(closed.getSupportFragmentManager().findFragmentById(com.solsalia.callrecorderpro.R.id.fragmentContainer));
        }
    }

    @Test
    public void rotatingTheListScreenKeepsASingleList() {
        screen.recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof RecordingListFragment).count());
    }
}
