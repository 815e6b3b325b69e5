/*
 * Lighter variant of the accessibility page: it only sets its header texts and remembers the
 * caller, and it binds no button actions. It starts with rightward swiping and complete false. The
 * user may move on when the accessibility service is on, or at any time in mode 0 or mode 4. In
 * mode 0 the main button is labelled as skip.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.introscreen.IntroPageManager.ButtonType;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeMode;
import com.solsalia.callrecorderpro.R;

import java.util.Locale;

import app.recordings.AudioSupport;

public class AccessibilitySkipScreen extends IntroPage {

    /**
     * Static and reset by each constructor; set only when the caller is the recording preference
     * screen.
     */
    public static String returnFragment = "";

    private Button configButton = getView().findViewById(R.id.button_set_android_10_configuration);
    private TextView headerText = getView().findViewById(R.id.header_text);
    private TextView subSecondHeaderText = getView().findViewById(R.id.sub_second_header_text);
    private TextView mainText = getView().findViewById(R.id.main_text);
    private TextView youtubeLink = getView().findViewById(R.id.youtube_info_link);

    private int mode;

    public AccessibilitySkipScreen(final AppCompatActivity activity, View view, int position, int pageCount, int mode, String callerFragment) {

        super(activity, view, SwipeMode.RIGHT, ButtonType.NEXT, position, pageCount, mode);
        returnFragment = "";
        // Unlike the configuration page, this one starts incomplete and already allows swiping to
        // the right.
        this.complete = false;
        this.mode = mode;
        headerText.setText(context.getString(R.string.accessibility));
        subSecondHeaderText.setText(String.format(Locale.US, context.getString(R.string.speech_to_text)) + " (" + String.format(Locale.US, context.getString(R.string.experimental)) + ")");
        if (callerFragment != null && callerFragment.equalsIgnoreCase("RecordingPreferenceFragment")) {
            returnFragment = callerFragment;
        }
    }

    @Override
    public int getButtonLabel() {
        // Example: mode 0 gives R.string.skip, while mode 4 still allows swiping but keeps the
        // inherited label.
        if (mode == 0) {
            return R.string.skip;
        } else {
            return super.getButtonLabel();
        }
    }

    @Override
    public boolean isSwipeAllowed() {
        // Modes 0 and 4 pass whatever the service state is; any other mode waits for the service.
        if (AudioSupport.isAccessibilityServiceEnabled(context) || mode == 0 || mode == 4) {
            return true;
        } else {
            return false;
        }
    }
}
