/*
 * Intro page that asks for the overlay (appear on top) permission. Its button calls the
 * accessibility listener and then opens the overlay settings screen. Progress depends on
 * OverlayControlsController.needsOverlayPermission: swiping is allowed only once no permission is
 * needed, and refreshButtonState disables the button at that point. refreshOverlayState unlocks
 * rightward swiping and asks the pager to redraw. It shares its header layout and the static
 * returnFragment pattern with the accessibility pages.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.introscreen.IntroPageManager.ButtonType;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeMode;
import com.solsalia.callrecorderpro.R;

import java.util.Locale;

import app.recordings.AudioSupport;
import app.recordings.OverlayControlsController;

public class AppearOnTopScreen extends IntroPage {

    /**
     * Static and reset by each constructor; set only for the recording preference caller.
     */
    public static String returnFragment = "";

    private Button configButton = getView().findViewById(R.id.button_set_android_10_configuration);
    private TextView headerText = getView().findViewById(R.id.header_text);
    private TextView subHeaderText = getView().findViewById(R.id.sub_header_text);
    private TextView subSecondHeaderText = getView().findViewById(R.id.sub_second_header_text);
    private TextView mainText = getView().findViewById(R.id.main_text);
    private TextView youtubeLink = getView().findViewById(R.id.youtube_info_link);

    private int mode;

    public AppearOnTopScreen(final AppCompatActivity activity, View view, int position, int pageCount, int mode, String callerFragment) {

        // Starts locked with SwipeMode.NONE until refreshOverlayState runs.
        super(activity, view, SwipeMode.NONE, ButtonType.NEXT, position, pageCount, mode);
        returnFragment = "";
        this.complete = true;
        this.mode = mode;
        headerText.setText(context.getString(R.string.accessibility));
        subHeaderText.setVisibility(View.VISIBLE);
        subSecondHeaderText.setVisibility(View.VISIBLE);
        subHeaderText.setText(String.format(Locale.US, context.getString(R.string.transcript_intro_guide_sub_header)));
        subSecondHeaderText.setText(String.format(Locale.US, context.getString(R.string.speech_to_text)) + " (" + String.format(Locale.US, context.getString(R.string.experimental)) + ")");
        // Replaces the layout's default button text with the permissions label.
        configButton.setText(R.string.give_permissions);
        if (callerFragment != null && callerFragment.equalsIgnoreCase("RecordingPreferenceFragment")) {
            returnFragment = callerFragment;
        }
        mainText.setText(String.format(Locale.US, context.getString(R.string.enable_appear_on_top_permission)), null);
        // This page has no tutorial video.
        youtubeLink.setVisibility(View.GONE);

        if (configButton != null) {
            configButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both calls run on one tap, in this order: the listener first, then the
                    // overlay settings screen.
                    accessibilityListener.openAccessibilitySettings();
                    OverlayControlsController.openOverlaySettings(activity);
                }
            });
        }
    }

    /**
     * Unlocks rightward swiping on every call. complete mirrors needsOverlayPermission, so it is
     * true only while the permission is still missing, and then the pager is refreshed.
     */
    public void refreshOverlayState() {
        swipeMode = SwipeMode.RIGHT;
        complete = OverlayControlsController.needsOverlayPermission(context);
        refreshListener.refresh();
    }


    /**
     * Mirror of the accessibility page: here the overlay permission decides the button state, and
     * the accessibility service is the extra check in mode 0 before both accessibility preferences
     * are stored as true.
     */
    public void refreshButtonState() {
        if (configButton != null) {
            if (!OverlayControlsController.needsOverlayPermission(context)) {
                configButton.setEnabled(false);
                if (mode == 0 && AudioSupport.isAccessibilityServiceEnabled(context)){
                    AppSettings.putBooleanPref(context, "enable_accessibility_service", true);
                    AppSettings.putBooleanPref(context, "accessibility_transcript_enabled", true);
                }
            } else {
                configButton.setEnabled(true);
            }
        }
    }


    @Override
    public boolean isSwipeAllowed() {
        // Allowed exactly when needsOverlayPermission returns false.
        return !OverlayControlsController.needsOverlayPermission(context);
    }
}
