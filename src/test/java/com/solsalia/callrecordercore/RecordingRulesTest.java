package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private RecordingRules rules(int recordingMode, boolean allContacts) {
        AppSettings.putIntPref(app, "recording_mode", recordingMode);
        AppSettings.putBooleanPref(app, "record_contacts_switch", allContacts);
        return new RecordingRules(app, new CallDatabase(app));
    }

    @Test
    public void recordingModeSettingGivesManualOrAutomaticAndTheContactMode() {
        RecordingRules manual = rules(0, true);
        assertTrue(manual.getModeState().isManualRecordingMode());
        assertEquals(1, manual.getModeState().getDefaultMode());
        assertEquals("1", AppSettings.getStringSetting(app, "default_mode", ""));
        RecordingRules everyone = rules(1, true);
        assertFalse(everyone.getModeState().isManualRecordingMode());
        assertEquals(0, everyone.getModeState().getDefaultMode());
        assertEquals(2, rules(1, false).getModeState().getDefaultMode());
        RecordingRules builtIn = rules(2, true);
        assertFalse(builtIn.getModeState().isManualRecordingMode());
        assertEquals(0, builtIn.getModeState().getDefaultMode());
    }

    @Test
    public void ignoreListRulesAutomaticModeAndRecordListTheOthers() {
        FakeContacts.install(1L, "Ann", "5550001", 2L, "Bob", "5550002");
        CallDatabase db = new CallDatabase(app);
        ContactList.addContact(app, db, "contacts_to_ignore", "key-1", 1L);
        ContactList.addContact(app, db, "contacts_to_record", "key-2", 2L);

        RecordingRules everyone = rules(1, true);
        assertFalse(everyone.shouldRecord(0, "5550001"));
        assertTrue(everyone.shouldRecord(0, "5550002"));
        assertTrue(everyone.shouldRecord(0, "5559999"));
        assertTrue(everyone.shouldRecord(0, ""));

        for (RecordingRules listed : new RecordingRules[]{rules(0, true), rules(1, false)}) {
            assertTrue(listed.shouldRecord(0, "5550002"));
            assertFalse(listed.shouldRecord(0, "5550001"));
            assertFalse(listed.shouldRecord(0, "5559999"));
            assertTrue(listed.shouldRecord(1, "5559999")); // started by hand
        }
    }
}
