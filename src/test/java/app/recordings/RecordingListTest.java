package app.recordings;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.solsalia.audioservice.MediaService;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ContactSetFragment;
import com.solsalia.callrecordercore.ContactSetPopActivity;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecordercore.RecordingDetailsActivity;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecorderpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recording lists as a user meets them: MainActivity's Inbox / Saved pages and RecordingListActivity2 opened by the
 * More tab and the trash snackbar, with recordings inserted through CallDatabase as the recorder does.
 * (A tall, wide screen so that every row and the multi-select actions are laid out.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class RecordingListTest {

    static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void agreedAndMediaServiceBound() throws Exception {
        // Material's snackbar queue is a process-wide singleton that Robolectric doesn't reset: a snackbar left
        // current by an earlier test would hold this test's one back.
        java.lang.reflect.Field queue = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        queue.setAccessible(true);
        queue.set(null, null);
        AppSettings.putBooleanPref(app, "user_agree_to_terms", true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                Robolectric.buildService(MediaService.class).create().get().onBind(new Intent(app, MediaService.class)));
    }

    /** The recorder's insert (AudioRecorder: insertNow = insertWithDate at "now"), with the audio file on disk. */
    public static int record(String number, String contactName, long daysAgo) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "rec-" + number + "-" + daysAgo + ".m4a");
        file.createNewFile();
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        try {
            return db.insertWithDate("", file.getPath(), number, System.currentTimeMillis() - daysAgo * DAY, 0, contactName, 0);
        } finally {
            db.close();
        }
    }

    static void trash(int id) {
        CallDatabase db = new CallDatabase(RuntimeEnvironment.getApplication());
        db.openWritable();
        db.markTrashed(db.getById(id));
        db.close();
    }

    static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The screens a test brought up; paused after it, so their list receivers don't outlive it. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    MainActivity main(Intent intent) {
        return show(MainActivity.class, intent);
    }

    static RecordingListFragment page(MainActivity main, int position) {
        return (RecordingListFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    static RecordingListFragment list(FragmentActivity activity) {
        return (RecordingListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static RecyclerView rows(Fragment list) {
        return list.getView().findViewById(R.id.recordingList);
    }

    /** The names the list shows, top to bottom. */
    static List<String> names(Fragment list) {
        List<String> names = new ArrayList<>();
        RecyclerView rows = rows(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.nameText)).getText().toString());
        }
        return names;
    }

    static String emptyText(Fragment list) {
        TextView empty = list.getView().findViewById(R.id.emptyText);
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
    }

    /** Taps the row's "more" button and picks the action from its menu. */
    static void rowAction(Fragment list, int row, int action) {
        rows(list).getChildAt(row).findViewById(R.id.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(action).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        idle();
    }

    /** Follows the list screen the screen started, as Android would. */
    Activity follow(Activity from) {
        return show(RecordingListActivity2.class, shadowOf(from).getNextStartedActivity());
    }

    static String status(int id) {
        CallDatabase db = new CallDatabase(RuntimeEnvironment.getApplication());
        db.openReadable();
        RecordingEntry entry = db.getById(id);
        db.close();
        return entry == null ? "gone" : String.valueOf(entry.getCallType());
    }

    @Test
    public void inboxListsRecordingsNewestFirstUnderDaySections() throws Exception {
        record("5550101", "Alice", 3);
        record("5550102", "Bob", 1);
        record("5550103", "Carol", 0);
        RecordingListFragment inbox = page(main(new Intent()), 0);
        assertEquals(Arrays.asList("Carol", "Bob", "Alice"), names(inbox));
        RecyclerView rows = rows(inbox);
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.sectionHeader).getVisibility());
        assertEquals("Yesterday", ((TextView) rows.getChildAt(1).findViewById(R.id.sectionHeader)).getText().toString());
        TextView older = rows.getChildAt(2).findViewById(R.id.sectionHeader);
        assertEquals(View.VISIBLE, older.getVisibility());
        assertNotEquals("Yesterday", older.getText().toString());
    }

    @Test
    public void emptyListShowsItsEmptyState() {
        MainActivity main = main(new Intent());
        assertEquals("No recordings in Inbox", emptyText(page(main, 0)));
        assertEquals("No recordings in Saved", emptyText(page(main, 1)));
    }

    @Test
    public void savingMovesRecordingToSaved() throws Exception {
        record("5550101", "Alice", 1);
        int bob = record("5550102", "Bob", 0);
        MainActivity main = main(new Intent());
        rowAction(page(main, 0), 0, R.id.action_save);
        assertEquals(Arrays.asList("Alice"), names(page(main, 0)));
        assertEquals(Arrays.asList("Bob"), names(page(main, 1)));
        assertEquals("1", status(bob));
    }

    @Test
    public void trashingMovesRecordingToTrashListThatSnackbarOpens() throws Exception {
        record("5550101", "Alice", 1);
        int bob = record("5550102", "Bob", 0);
        MainActivity main = main(new Intent());
        rowAction(page(main, 0), 0, R.id.action_trash);
        assertEquals(Arrays.asList("Alice"), names(page(main, 0)));
        assertEquals("2", status(bob));
        main.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        Activity trashList = follow(main);
        assertEquals("trash", trashList.getIntent().getAction());
        assertEquals(Arrays.asList("Bob"), names(list((FragmentActivity) trashList)));
    }

    @Test
    public void trashedNewestRecordingIsNotTheLatestAnyMore() throws Exception {
        int alice = record("5550101", "Alice", 1);
        record("5550102", "Bob", 0);
        rowAction(page(main(new Intent()), 0), 0, R.id.action_trash);
        Activity details = show(RecordingDetailsActivity.class, new Intent().putExtra("load-last", true));
        assertEquals("Alice", ((TextView) details.findViewById(R.id.detailsName)).getText().toString());
        AppSettings.putBooleanPref(app, "immediate_action", true);
        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        AppSettings.openRecordingDetailsImmediately(app, db);
        db.close();
        assertEquals(alice, shadowOf(app).getNextStartedActivity().getIntExtra("id", -1));
    }

    /** The trash list as the More tab opens it (bottom bar "More", then its Trash entry). */
    FragmentActivity trashFromMoreTab() {
        MainActivity main = main(new Intent());
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_menu_more);
        idle();
        Fragment more = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":4");
        assertTrue(more instanceof MainOptionsFragment);
        ((NavigationView) more.getView().findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_trash, 0);
        return (FragmentActivity) follow(main);
    }

    @Test
    public void restoringFromTrashBringsRecordingBack() throws Exception {
        int bob = record("5550102", "Bob", 0);
        trash(bob);
        FragmentActivity trashList = trashFromMoreTab();
        assertEquals("Trash", ((Toolbar) trashList.findViewById(R.id.toolbar)).getTitle().toString());
        rowAction(list(trashList), 0, R.id.action_restore);
        assertEquals("No recordings in Trash", emptyText(list(trashList)));
        assertEquals(Arrays.asList("Bob"), names(page(main(new Intent()), 1)));
    }

    @Test
    public void deletingForGoodRemovesRowAndFile() throws Exception {
        int bob = record("5550102", "Bob", 0);
        trash(bob);
        File file = new File(app.getFilesDir(), "rec-5550102-0.m4a");
        FragmentActivity trashList = trashFromMoreTab();
        rowAction(list(trashList), 0, R.id.action_delete);
        assertEquals("No recordings in Trash", emptyText(list(trashList)));
        assertEquals("gone", status(bob));
        assertFalse(file.exists());
    }

    @Test
    public void multiSelectTrashesSeveralAtOnce() throws Exception {
        record("5550101", "Alice", 2);
        int bob = record("5550102", "Bob", 1);
        int carol = record("5550103", "Carol", 0);
        MainActivity main = main(new Intent());
        RecyclerView rows = rows(page(main, 0));
        rows.getChildAt(0).performLongClick();
        idle();
        rows.getChildAt(1).performClick();
        idle();
        clickActionBarItem(main, R.id.action_trash);
        assertEquals(Arrays.asList("Alice"), names(page(main, 0)));
        assertEquals("2", status(bob));
        assertEquals("2", status(carol));
    }

    @Test
    public void selectAllAfterTheMenusSelectActsOnEveryRow() throws Exception {
        int alice = record("5550101", "Alice", 1);
        int bob = record("5550102", "Bob", 0);
        MainActivity main = main(new Intent());
        RecordingListFragment page = page(main, 0);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_select));
        idle();
        // The action bar hands select all the selection it has: none yet
        assertTrue(page.applyAction(R.id.action_select_all, new ArrayList<RecordingEntry>()));
        idle();
        clickActionBarItem(main, R.id.action_trash);
        assertEquals(Arrays.asList(), names(page(main, 0)));
        assertEquals("2", status(alice));
        assertEquals("2", status(bob));
    }

    static void clickActionBarItem(Activity activity, int id) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (View view : all) {
            if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
                view.performClick();
            }
        }
        idle();
    }

    static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The phone's contacts: one contact, Dana, 5550199, without photo (answers every query the app makes). */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (projection != null && Arrays.asList(projection).contains("data15")) {
                return new MatrixCursor(projection);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "contact_id", "data1", "display_name", "lookup"});
            cursor.addRow(new Object[]{"7", "7", "5550199", "Dana", "dana-key"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Runs the contact link that the pick hands to SyncService, as Android runs the started service. */
    void runStartedSyncService() {
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (SyncService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(SyncService.class, service).create().handleIntent();
            }
        }
        idle();
    }

    @After
    public void closeScreensAndContactSet() {
        for (ActivityController<?> screen : screens) {
            screen.pause();
        }
        ContactSetFragment.contactList = null;
    }

    @Test
    public void editingContactUpdatesNameInList() throws Exception {
        record("5550101", "Alice", 1);
        record("", "", 0);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        MainActivity main = main(new Intent());
        rowAction(page(main, 0), 0, R.id.action_edit_contact);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        idle();
        runStartedSyncService();
        assertEquals(Arrays.asList("Dana", "Alice"), names(page(main, 0)));
    }

    @Test
    public void editingContactWithContactSetOffersItsContacts() throws Exception {
        record("5550199", "Dana", 1);
        record("", "", 0);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Robolectric.buildIntentService(SyncService.class, new Intent(app, SyncService.class).putExtra("action", 13)).create().handleIntent();
        MainActivity main = main(new Intent());
        rowAction(page(main, 0), 0, R.id.action_edit_contact);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        ContactSetPopActivity popup = show(ContactSetPopActivity.class, pick.intent);
        RecyclerView contacts = popup.findViewById(R.id.contactSetList);
        assertEquals("Dana", ((TextView) contacts.getChildAt(0).findViewById(R.id.bottomtext)).getText().toString());
        contacts.getChildAt(0).performClick();
        assertTrue(popup.isFinishing());
        shadowOf(main).receiveResult(pick.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        idle();
        runStartedSyncService();
        assertEquals(Arrays.asList("Dana", "Dana"), names(page(main, 0)));
    }

    @Test
    public void widgetSearchOpensSavedSearchThatFiltersByNameOrNumber() throws Exception {
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        db.markSaved(db.getById(record("5550101", "Alice", 1)));
        db.markSaved(db.getById(record("5550102", "Bob", 0)));
        db.close();
        MainActivity main = main(new Intent("com.callrecorder.widget.search.saved"));
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        RecordingListFragment saved = page(main, 1);
        EditText search = saved.getView().findViewById(R.id.searchText);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.GONE, page(main, 0).getView().findViewById(R.id.searchText).getVisibility());
        search.setText("ali");
        idle();
        assertEquals(Arrays.asList("Alice"), names(saved));
        search.setText("0102");
        idle();
        assertEquals(Arrays.asList("Bob"), names(saved));
        search.setText("zzz");
        idle();
        assertEquals("No recordings match the search", emptyText(saved));
    }
}
