package app.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solsalia.callrecordercore.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingsDatabaseHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> columns(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            return Arrays.asList(c.getColumnNames());
        }
    }

    /** A fresh install gets the whole current schema, marks the contact upgrades done and leaves the terms unagreed. */
    @Test
    public void createBuildsCurrentSchema() {
        SQLiteDatabase db = new RecordingsDatabaseHelper(app, "fresh.db", null, 147).getWritableDatabase();
        for (String table : new String[] {"recordings", "clips", "recordings_features_table", "bookmarks", "settings",
                "contacts_to_record", "contacts_to_ignore", "contacts_to_autosave", "contacts_alerts"}) {
            assertFalse(table, columns(db, table).isEmpty());
        }
        assertTrue(columns(db, "recordings").containsAll(Arrays.asList("RecordingMode", "RecordingFileLocation", "Editable", "TrashTime")));
        assertTrue(columns(db, "clips").contains("parentId"));
        assertTrue(AppSettings.getBooleanSetting(app, "db-upgrade-contacts-to-auto-save-flag", false));
        assertFalse(AppSettings.getBooleanSetting(app, "user_agree_to_terms", false));
        db.close();
    }

    /** An old database (version 118) gains the later columns and tables, keeps its rows, and its user skips the agreement but sees the partial intro. */
    @Test
    public void upgradeAddsLaterStepsAndKeepsRows() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db"), null);
        old.execSQL("create table recordings(Id integer PRIMARY KEY, PhoneNumber char(20), ContactName NVARCHAR default '', "
                + "Name char(20), FilePath varchar, Date integer, Status integer default 0, CommentSubject NVARCHAR default '', "
                + "Comment NVARCHAR default '', CallType int default 0, Duration varchar default '', CloudLocation integer default 0, "
                + "CloudPath NVARCHAR default '', CloudMetaPath NVARCHAR default '', RecordingDuration int default -1);");
        for (String table : new String[] {"contacts_to_record", "contacts_to_ignore", "contacts_to_autosave"}) {
            old.execSQL("create table " + table + "(contact_id long default 0, contact_key varchar default '');");
        }
        old.execSQL("insert into recordings(PhoneNumber, FilePath) values (?, ?)", new Object[] {"555", "/a.m4a"});
        old.setVersion(118);
        old.close();

        SQLiteDatabase db = new RecordingsDatabaseHelper(app, "old.db", null, 147).getWritableDatabase();
        assertTrue(columns(db, "recordings").containsAll(Arrays.asList("RecordingMode", "RecordingFileLocation", "Editable", "TrashTime")));
        for (String table : new String[] {"clips", "recordings_features_table", "bookmarks", "contacts_alerts"}) {
            assertFalse(table, columns(db, table).isEmpty());
        }
        try (Cursor c = db.rawQuery("select PhoneNumber, RecordingMode from recordings", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("555", c.getString(0));
            assertEquals(-1, c.getInt(1));
        }
        assertEquals(147, db.getVersion());
        assertTrue(AppSettings.getBooleanSetting(app, "user_agree_to_terms", false));
        assertTrue(AppSettings.getBooleanSetting(app, "show_partial_intro", false));
        db.close();
    }
}
