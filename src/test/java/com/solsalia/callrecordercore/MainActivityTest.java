package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solsalia.audioservice.MediaService;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecorderpro.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric hands bindService a null binder unless told which service answers: MediaService's own. */
    static void bindMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                Robolectric.buildService(MediaService.class).create().get().onBind(new Intent(app, MediaService.class)));
    }

    /** RecordSettings caches the switch for the whole run. */
    @After
    public void recordingOn() {
        RecordSettings.setServiceRun(app, true);
    }

    public static MainActivity startAgreed() {
        bindMediaService();
        AppSettings.putBooleanPref(RuntimeEnvironment.getApplication(), "user_agree_to_terms", true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> texts(Activity activity) {
        ShadowLooper.idleMainLooper();
        return StartApp.visibleTexts(activity.getWindow().getDecorView());
    }

    /** Job 1: the first start creates the database and shows the agreement; agreeing leads through the intro to the main screen, and the next start goes straight there. */
    @Test
    public void firstStartGoesThroughIntroductionToMainScreen() throws Exception {
        bindMediaService();
        Activity intro = StartApp.startLauncher();
        assertTrue(intro instanceof IntroductionActivity);
        assertTrue(app.getDatabasePath("recordings.db").exists());
        Button button = intro.findViewById(R.id.intro_button);
        assertEquals("Agree", button.getText().toString());
        for (int page = 0; page < 10 && !intro.isFinishing(); page++) {
            button.performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(AppSettings.getBooleanSetting(app, "user_agree_to_terms", false));
        Intent next = Shadows.shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(MainActivity.class, next).setup().get().isFinishing());
        assertTrue(StartApp.startLauncher() instanceof MainActivity);
    }

    /** Job 2: the bottom tabs follow the flavour, switch pages, and each list shows its empty state. */
    @Test
    public void tabsSwitchPagesAndEmptyListsSaySo() {
        MainActivity main = startAgreed();
        ViewPager pager = main.findViewById(R.id.viewPager);
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        int expected = 3 + (RecordSettings.hasVoiceTab() ? 1 : 0) + (RecordSettings.hasClipsTab() ? 1 : 0);
        assertEquals(expected, pager.getAdapter().getCount());
        assertEquals(expected, tabs.getMenu().size());
        for (int i = expected - 1; i >= 0; i--) {
            tabs.findViewById(tabs.getMenu().getItem(i).getItemId()).performClick();
            assertEquals(i, pager.getCurrentItem());
            String title = tabs.getMenu().getItem(i).getTitle().toString();
            if (i < expected - 1) {
                assertTrue(title, texts(main).contains("No recordings in " + title));
            }
        }
    }

    /** Job 2: turning the recording switch off puts "recording is off" on the strip; its button turns recording back on. */
    @Test
    public void recordingOffMessageAndItsEnableButton() {
        bindMediaService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        AppSettings.putBooleanPref(app, "user_agree_to_terms", true);
        MainActivity main = controller.setup().get();
        assertFalse(texts(main).contains("Call recording is off"));
        RecordSettings.setServiceRun(main, false);
        controller.pause().resume();
        assertTrue(texts(main).contains("Call recording is off"));
        main.findViewById(R.id.welcomHeaderReadMore).performClick();
        assertTrue(RecordSettings.isServiceRun(main));
        assertFalse(texts(main).contains("Call recording is off"));
    }

    /** Strip priorities: the lowest order wins; a strip message shows only when it outranks the list headers' queue (message 40). */
    @Test
    public void messageStripPriorities() {
        Shadows.shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        AppSettings.putBooleanPref(app, "bluetooth_message_flag", true);
        AppSettings.putBooleanPref(app, "zero_samples_test", false);
        // Off Wi-Fi, but no cloud account is linked: no Wi-Fi wait
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        MainActivity main = startAgreed();
        ViewGroup strip = main.findViewById(R.id.msgContainer);
        assertEquals(0, strip.getChildCount());
        assertEquals(40, main.peekMessageQueue(0).getOrder());
        RecordSettings.setServiceRun(main, false);
        main.refreshMessages();
        assertTrue(texts(main).contains("Call recording is off"));
        assertNull(main.peekMessageQueue(0));
        assertNull(main.peekMessageQueue(1));
    }
}
