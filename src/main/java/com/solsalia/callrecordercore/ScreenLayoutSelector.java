/*
 * Picks one of three layout variants for intro and dialog screens from the screen height in
 * density-independent pixels. The constructor reads the display metrics once, converts the height
 * and fixes the size class, and getLayoutResource then maps an IntroScreen to the layout resource
 * for that class. isSmall, isLarge and isMedium use the same stored height and thresholds, so they
 * agree with the class chosen at construction.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.util.DisplayMetrics;

import com.solsalia.callrecorderpro.R;

public class ScreenLayoutSelector
{
    /**
     * Size classes by height: SMALL below 580 dp, MEDIUM from 580 to 679 dp, LARGE from 680 dp.
     */
    public enum ScreenSize {
        SMALL,
        MEDIUM,
        LARGE
    }

    public enum IntroScreen {
        USER_AGREEMENT_INTRO,
        PERMISSIONS_INTRO,
        ANDROID_10_CONFIGURATION_INTRO,
        OPTIMIZATIONS_INTRO,
        ANDROID_10_CONFIGURATION_MSG,
        RESTORE_RECORDING_LIST_INTRO,
        SPAM_ALERT_INTRO,
        CALL_LOG_PERMISSION_INTRO,
        THEME_INTRO,
        CONTACT_SET,
        CALL_INFO,
        DIALOG_BUILT_IN_RECORDER,
        TRANSCRIPT_GUIDE_INTRO,
        TRANSCRIPT_ACCESSIBILITY_UI_INTRO,
        TRANSCRIPT_OVERLAY_UI_INTRO,
        TRANSCRIPT_DOWNLOAD_INTRO
    }

    /**
     * Set once in the constructor from heightDp and never recomputed, so later display changes are
     * not reflected.
     */
    private ScreenSize layoutSize = null;
    private DisplayMetrics metrics = null;
    private int heightDp;
    Context context;

    public ScreenLayoutSelector(Context context)
    {
        this.context = context;
        this.metrics = context.getResources().getDisplayMetrics();
        // Pixel height divided by density, truncated toward zero. Example: 1920 px at density 3.0
        // gives 640 dp (MEDIUM); 800 px at 1.5 gives 533 dp (SMALL).
        heightDp = (int)(metrics.heightPixels / metrics.density);
        this.layoutSize = computeLayoutSize();
    }

    public boolean isSmall()
    {
        return heightDp < 580;
    }
    public boolean isLarge() {return heightDp >= 680;}
    /**
     * True only for 580 to 679 dp; both operands are plain booleans, so & gives the same result as
     * &&.
     */
    public boolean isMedium() {return !isSmall() & !isLarge();}

    /**
     * Each size branch lists every IntroScreen constant, so a constructed selector returns a
     * layout resource; -1 is reached only for a constant that a branch does not list.
     */
    public int getLayoutResource(IntroScreen screen)
    {
        if (layoutSize == ScreenSize.SMALL) {
            switch(screen) {
                case USER_AGREEMENT_INTRO:
                    return R.layout.user_agreement_intro;

                case PERMISSIONS_INTRO:
                    return R.layout.permissions_intro;

                case ANDROID_10_CONFIGURATION_INTRO:
                    return R.layout.android_10_configuration_intro;
                case TRANSCRIPT_GUIDE_INTRO:
                    return R.layout.transcript_guide_intro;

                // The three transcript screens after the guide, and the configuration message,
                // reuse this size's configuration intro layout.
                case TRANSCRIPT_ACCESSIBILITY_UI_INTRO:
                case TRANSCRIPT_OVERLAY_UI_INTRO:
                case TRANSCRIPT_DOWNLOAD_INTRO:
                case ANDROID_10_CONFIGURATION_MSG:
                    return R.layout.android_10_configuration_intro;

                case OPTIMIZATIONS_INTRO:
                    return R.layout.optimizations_intro;

                case RESTORE_RECORDING_LIST_INTRO:
                    return R.layout.restore_recording_list_intro;

                case SPAM_ALERT_INTRO:
                    return R.layout.spam_alert_intro;

                case CALL_LOG_PERMISSION_INTRO:
                    return R.layout.call_log_permission_msg;

                case THEME_INTRO:
                    return R.layout.theme_intro;

                case CONTACT_SET:
                    return R.layout.activity_contact_set;

                case CALL_INFO:
                    return R.layout.activity_add_call_info_pop;

                case DIALOG_BUILT_IN_RECORDER:
                    return R.layout.dialog_built_in_recorder;
            }

        }
        if (layoutSize == ScreenSize.MEDIUM) {
            switch(screen) {
                case USER_AGREEMENT_INTRO:
                    return R.layout.user_agreement_intro_medium;

                case PERMISSIONS_INTRO:
                    return R.layout.permissions_intro_medium;

                case ANDROID_10_CONFIGURATION_INTRO:
                    return R.layout.android_10_configuration_intro_medium;
                case TRANSCRIPT_GUIDE_INTRO:
                    return R.layout.transcript_guide_intro_medium;

                case TRANSCRIPT_ACCESSIBILITY_UI_INTRO:
                case TRANSCRIPT_OVERLAY_UI_INTRO:
                case TRANSCRIPT_DOWNLOAD_INTRO:
                case ANDROID_10_CONFIGURATION_MSG:
                    return R.layout.android_10_configuration_intro_medium;

                case OPTIMIZATIONS_INTRO:
                    return R.layout.optimizations_intro_medium;

                case RESTORE_RECORDING_LIST_INTRO:
                    return R.layout.restore_recording_list_intro_medium;

                case SPAM_ALERT_INTRO:
                    return R.layout.spam_alert_intro_medium;

                case CALL_LOG_PERMISSION_INTRO:
                    return R.layout.call_log_permission_msg_medium;

                case THEME_INTRO:
                    return R.layout.theme_intro_medium;

                // Medium and large share one contact-set layout, call info uses the same layout at
                // every size, and the built-in recorder dialog reuses the small layout.
                case CONTACT_SET:
                    return R.layout.activity_contact_set_large_med;

                case CALL_INFO:
                    return R.layout.activity_add_call_info_pop;

                case DIALOG_BUILT_IN_RECORDER:
                    return R.layout.dialog_built_in_recorder;
            }

        }
        if (layoutSize == ScreenSize.LARGE) {
            switch(screen) {
                case USER_AGREEMENT_INTRO:
                    return R.layout.user_agreement_intro_large;

                case PERMISSIONS_INTRO:
                    return R.layout.permissions_intro_large;

                case ANDROID_10_CONFIGURATION_INTRO:
                    return R.layout.android_10_configuration_intro_large;
                case TRANSCRIPT_GUIDE_INTRO:
                    return R.layout.transcript_guide_intro_large;

                case TRANSCRIPT_ACCESSIBILITY_UI_INTRO:
                case TRANSCRIPT_OVERLAY_UI_INTRO:
                case TRANSCRIPT_DOWNLOAD_INTRO:
                case ANDROID_10_CONFIGURATION_MSG:
                    return R.layout.android_10_configuration_intro_large;

                case OPTIMIZATIONS_INTRO:
                    return R.layout.optimizations_intro_large;

                case RESTORE_RECORDING_LIST_INTRO:
                    return R.layout.restore_recording_list_intro_large;

                case SPAM_ALERT_INTRO:
                    return R.layout.spam_alert_intro_large;

                case CALL_LOG_PERMISSION_INTRO:
                    return R.layout.call_log_permission_msg_large;

                case THEME_INTRO:
                    return R.layout.theme_intro_large;

                case CONTACT_SET:
                    return R.layout.activity_contact_set_large_med;

                case CALL_INFO:
                    return R.layout.activity_add_call_info_pop;

                // Only the large class has its own built-in recorder dialog layout.
                case DIALOG_BUILT_IN_RECORDER:
                    return R.layout.dialog_built_in_recorder_large;
            }
        }

        return -1;
    }

    /**
     * Uses the same 580 and 680 thresholds as isSmall and isLarge. Example: 679 dp is MEDIUM and
     * 680 dp is LARGE.
     */
    private ScreenSize computeLayoutSize() {
        if (heightDp < 580) {
            return ScreenSize.SMALL;
        } else if (heightDp < 680) {
            return ScreenSize.MEDIUM;
        }
        return ScreenSize.LARGE;
    }

}
