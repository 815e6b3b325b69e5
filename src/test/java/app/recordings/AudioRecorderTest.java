package app.recordings;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solsalia.callrecordercore.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    @Test
    public void callFilesAreNamedByDayTimeDirectionAndCallerInTheChosenType() {
        Application app = RuntimeEnvironment.getApplication();
        String files = app.getFilesDir().getPath();
        Date date = new GregorianCalendar(2024, 2, 5, 7, 8, 9).getTime();
        assertEquals(files + "/2024-03-05/call_07-08-09_IN_12x34.amr", AudioRecorder.formatFilePath(app, "12*34", 0, "", date, false, false));
        AppSettings.putStringPref(app, "file_type", "3");
        assertEquals(files + "/2024-03-05/call_07-08-09_OUT_Ann.aac", AudioRecorder.formatFilePath(app, "Ann", 1, "", date, false, false));
        assertEquals(files + "/edited/2024-03-05/call_07-08-09_OUT_Ann.wav", AudioRecorder.formatFilePath(app, "Ann", 1, "wav", date, true, false));
        AppSettings.putStringPref(app, "file_type", "9");
        assertEquals(files + "/voice/voice_2024-03-05_07-08-09_IN_.amr", AudioRecorder.formatFilePath(app, "", 0, "", date, false, true));
    }
}
