package com.solsalia.callrecordercore.builtinrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.audioservice.MediaService;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.FakeContacts;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecordercore.preferences.RecordingModePreferenceActivity;
import com.solsalia.callrecorderpro.CallRecorderApplication;
import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecorderpro.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.contacts.AtPrefixNumberResolver;
import app.contacts.ContactUtils;
import app.contacts.DoubleUnderscoreNameResolver;
import app.contacts.NameLikeNumberResolver;
import app.contacts.ParenthesisNumberResolver;
import app.contacts.RecordingFileFilter;
import app.contacts.SpaceSeparatedNameResolver;
import app.contacts.YearPrefixNumberResolver;

/**
 * Built-in mode: the phone's own recorder writes its files into the shared Recordings/Call folder (its stand-in: the
 * files a test puts there), and the app brings them into the Inbox. The phone's contacts are FakeContacts.
 */
@RunWith(RobolectricTestRunner.class)
public class BuiltInRecorderTest {
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS), "Call");

    @Before
    public void phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FakeContacts.install(1L, "John Smith", "+15550100", 2L, "Anne-Marie O'Neil", "+1 555-0200");
    }

    private static File recording(File folder, String name, long modified) throws Exception {
        File file = new File(folder, name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    private List<String> inboxFiles() {
        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        List<String> names = new ArrayList<>();
        for (RecordingEntry entry : db.getInboxVisible()) names.add(new File(entry.getFilePath()).getName() + " " + entry.getLookupKey());
        db.close();
        return names;
    }

    @Test
    public void builtInModeBringsTheRecordersNewFilesIntoTheInbox() throws Exception {
        folder.mkdirs();
        long now = System.currentTimeMillis() / 1000 * 1000;
        File number = recording(folder, "Call recording +15550199_250501_153000.m4a", now - 2 * DAY);
        recording(folder, "Call recording John Smith_250502_101500.m4a", now - DAY);
        // The user chooses the built-in recorder in the settings, then opens the app
        Robolectric.buildActivity(RecordingModePreferenceActivity.class).setup().get().findViewById(R.id.recording_mode_built_in).performClick();
        AppSettings.putBooleanPref(app, "user_agree_to_terms", true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                Robolectric.buildService(MediaService.class).create().get().onBind(new Intent(app, MediaService.class)));
        MainActivity main = (MainActivity) StartApp.startLauncher();
        ShadowLooper.idleMainLooper();
        Fragment inbox = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
        RecyclerView rows = inbox.getView().findViewById(R.id.recordingList);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.nameText)).getText().toString());
        assertEquals(Arrays.asList("John Smith", "+15550199"), shown);
        // Later the recorder has a file older than the last one added, and the phone's user deleted one: the sync's
        // built-in action adds nothing again and drops the row of the deleted file
        recording(folder, "Call recording +15550300_250430_090000.m4a", now - 3 * DAY);
        number.delete();
        Intent sync = new Intent(app, SyncService.class).putExtra("action", 12);
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        assertEquals(Arrays.asList("Call recording John Smith_250502_101500.m4a +15550100"), inboxFiles());
    }

    @Test
    public void withoutTheRecorderTheAppFallsBackFromBuiltInModeAndTheSettingsNoLongerOfferIt() {
        AppSettings.putIntPref(app, "recording_mode", 2);
        AppSettings.putBooleanPref(app, "built_in_recorder", true);
        ((CallRecorderApplication) app).helper.init(app); // the app starts again, on a phone without the recorder
        assertEquals(1, AppSettings.getIntPref(app, "recording_mode", 2));
        assertFalse(AppSettings.getBooleanSetting(app, "built_in_recorder", true));
        RecordingModePreferenceActivity settings = Robolectric.buildActivity(RecordingModePreferenceActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.recording_mode_built_in).getVisibility());
        assertTrue(((RadioButton) settings.findViewById(R.id.recording_mode_automatic)).isChecked());
        assertTrue(inboxFiles().isEmpty());
    }

    @Test
    public void upgradeMovesTheRowsOfTheOldCallFolderToTheSharedOne() throws Exception {
        File legacy = new File(Environment.getExternalStorageDirectory(), "Call");
        legacy.mkdirs();
        folder.mkdirs();
        File old = recording(legacy, "Call recording +15550199_250501_153000.m4a", DAY);
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        db.insertWithCallDate("", old.getAbsolutePath(), "+15550199", 0, "", 0, new Date(DAY), 2, 1);
        db.close();
        File moved = recording(folder, old.getName(), DAY);
        BuiltInRecorderPaths.migrateLegacy(app);
        db.openReadable();
        assertEquals(moved.getAbsolutePath(), db.getBuiltinRecordings().get(0).getFilePath());
        db.close();
    }

    @Test
    public void eachFileNameShapeGoesToItsResolver() {
        int year = Year.now().getValue();
        Object[][] shapes = {
                {"Bob@+1 555-0001_1530", AtPrefixNumberResolver.class, "+15550001"},
                {"+15550002_1530", AtPrefixNumberResolver.class, "+15550002"},
                {"Ann (+1 555-0003)_1530", ParenthesisNumberResolver.class, "+15550003"},
                {"Call recording John Smith_250502_101500", DoubleUnderscoreNameResolver.class, "+15550100"},
                {"Call recording +15550004_250502_101500", DoubleUnderscoreNameResolver.class, "+15550004"},
                {"John Smith " + year + "-05-02 10-15-00", YearPrefixNumberResolver.class, "+15550100"},
                {"+15550005 " + (year - 1) + "-12-31 23-59-00", YearPrefixNumberResolver.class, "+15550005"},
                {"Call John Smith-1530", SpaceSeparatedNameResolver.class, "+15550100"},
                {"AnneMarieONeil-1530", NameLikeNumberResolver.class, "15550200"},
                {"5550006-1530", NameLikeNumberResolver.class, "5550006"},
                {"Nobody Known_250502_101500", DoubleUnderscoreNameResolver.class, null},
        };
        for (Object[] shape : shapes) {
            ContactUtils resolver = BuiltInRecorderPaths.resolverFor(app, (String) shape[0]);
            assertEquals((String) shape[0], shape[1], resolver.getClass());
            assertEquals((String) shape[0], shape[2], resolver.parseNumber((String) shape[0]));
        }
        assertNull(BuiltInRecorderPaths.resolverFor(app, "notes"));
    }

    @Test
    public void filterTakesAudioFilesNewerThanTheStoredDate() throws Exception {
        AppSettings.putLongPref(app, "built_in_recorder_last_recording_date", 5000L);
        RecordingFileFilter filter = new RecordingFileFilter(app);
        File dir = app.getFilesDir();
        assertTrue(filter.accept(recording(dir, "a.M4A", 9000)));
        assertTrue(filter.accept(recording(dir, "b.amr", 7000)));
        assertFalse(filter.accept(recording(dir, "c.txt", 9500)));
        assertFalse(filter.accept(recording(dir, "d.mp3", 5000)));
        assertEquals(9000, filter.getLatestDate());
        assertEquals(5000, new RecordingFileFilter(app).getLatestDate());
    }
}
