package app.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecordercore.MainActivityTest;
import com.solsalia.callrecordercore.cloud.CloudSettingsActivity;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.solsalia.callrecorderpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainOptionsFragmentTest {

    /** Job 3: each item of the More tab opens what it names. */
    @Test
    public void moreTabItemsOpenWhatTheyName() {
        MainActivity main = MainActivityTest.startAgreed();
        main.findViewById(R.id.bottom_menu_more).performClick();
        ShadowLooper.idleMainLooper();
        Menu items = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        ShadowActivity screen = Shadows.shadowOf(main);

        items.performIdentifierAction(R.id.drawer_settings, 0);
        assertEquals(MainPreferencesActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        int[] lists = {R.id.drawer_trash, R.id.drawer_spam, R.id.drawer_alert};
        String[] actions = {"trash", "spam", "alert"};
        for (int i = 0; i < lists.length; i++) {
            items.performIdentifierAction(lists[i], 0);
            Intent list = screen.getNextStartedActivity();
            assertEquals(RecordingListActivity2.class.getName(), list.getComponent().getClassName());
            assertEquals(actions[i], list.getAction());
        }

        items.performIdentifierAction(R.id.drawer_share, 0);
        Intent share = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        items.performIdentifierAction(R.id.drawer_cloud_settings, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent cloud = screen.getNextStartedActivity();
        assertEquals(CloudSettingsActivity.class.getName(), cloud.getComponent().getClassName());
        assertEquals("com.solsalia.audiorecorder.cloud.DROPBOX", cloud.getAction());

        // the important notice is intro type 3; its OK returns to the main screen without starting another
        items.performIdentifierAction(R.id.important_notice, 0);
        Intent notice = screen.getNextStartedActivity();
        assertEquals(3, notice.getIntExtra("intro_set_type", -1));
        Activity intro = Robolectric.buildActivity(IntroductionActivity.class, notice).setup().get();
        intro.findViewById(R.id.intro_button).performClick();
        assertTrue(intro.isFinishing());
        for (Intent started; (started = Shadows.shadowOf(intro).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(intro, MainActivity.class), started.getComponent());
        }
    }
}
