package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecordercore.player.PlayerActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The details screen as a finished call opens it when "immediate_action" is on
 * (AppSettings.openRecordingDetailsImmediately, called by the recording service).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingDetailsActivityTest {

    @Test
    public void showsDateDurationNumberAndContactOfTheRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int id = PlayerActivityTest.record(app, "5551234", "Alice", 65000);
        AppSettings.putBooleanPref(app, "immediate_action", true);
        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        RecordingEntry entry = db.getById(id);
        AppSettings.openRecordingDetailsImmediately(app, db);
        db.close();

        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(RecordingDetailsActivity.class, intent).setup().get();
        assertEquals(entry.getFullDateTime(), text(details, R.id.detailsDate));
        assertEquals("01:05", text(details, R.id.detailsDuration));
        assertEquals("5551234", text(details, R.id.detailsNumber));
        assertEquals("Alice", text(details, R.id.detailsName));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
