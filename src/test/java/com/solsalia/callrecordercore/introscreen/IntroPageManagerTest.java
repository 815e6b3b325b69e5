package com.solsalia.callrecordercore.introscreen;

import static com.solsalia.callrecordercore.ScreenLayoutSelector.IntroScreen.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.PowerManager;

import com.solsalia.callrecordercore.ScreenLayoutSelector.IntroScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.recordings.AudioSupport;

@RunWith(RobolectricTestRunner.class)
public class IntroPageManagerTest {

    private static List<IntroScreen> pages(int introType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroductionActivity.class).putExtra("intro_set_type", introType);
        return Robolectric.buildActivity(IntroductionActivity.class, intent).create().get().introPageManager.pageTypes;
    }

    /** The pages of each intro type (Android 15, accessibility off, no backup). */
    @Test
    public void pageListPerIntroType() {
        assertEquals(Arrays.asList(USER_AGREEMENT_INTRO, PERMISSIONS_INTRO, ANDROID_10_CONFIGURATION_INTRO,
                OPTIMIZATIONS_INTRO, THEME_INTRO), pages(0));
        assertEquals(AudioSupport.supportsCallRecording() ? Collections.emptyList()
                : Collections.singletonList(CALL_LOG_PERMISSION_INTRO), pages(1));
        assertEquals(Collections.singletonList(ANDROID_10_CONFIGURATION_INTRO), pages(2));
        assertEquals(Collections.singletonList(ANDROID_10_CONFIGURATION_INTRO), pages(3));
        assertEquals(Arrays.asList(TRANSCRIPT_GUIDE_INTRO, TRANSCRIPT_ACCESSIBILITY_UI_INTRO, TRANSCRIPT_OVERLAY_UI_INTRO), pages(4));
        // with battery optimisation already off, the first-run intro skips the optimisations page
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
        assertEquals(Arrays.asList(USER_AGREEMENT_INTRO, PERMISSIONS_INTRO, ANDROID_10_CONFIGURATION_INTRO, THEME_INTRO), pages(0));
    }
}
