/*
 * Intro page that asks the user to turn on the accessibility service used for recording and speech
 * to text. The constructor fills the shared header views and remembers whether the page was opened
 * from the recording preferences. It also wires the configure button to open accessibility
 * settings. A tutorial video link is shown when the device manufacturer matches an entry in a
 * small table, and the link view is hidden otherwise. updateRequirementState and
 * refreshButtonState re-read the live service state each time they are called, and swiping on is
 * blocked until the service is enabled.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.introscreen.IntroPageManager.ButtonType;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeMode;
import com.solsalia.callrecorderpro.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import device.DeviceInfo;
import app.recordings.AudioSupport;
import app.recordings.OverlayControlsController;

public class AccessibilityConfigScreen extends IntroPage {

    /**
     * Static, so every instance shares it, and each new constructor resets it to empty; it holds
     * the caller name only when the page was opened from the recording preference screen.
     */
    public static String returnFragment = "";

    /**
     * These lookups run after the IntroPage constructor returns, so getView() already yields the
     * page view; any of them gives null if the layout lacks that id, which is why the button is
     * null-checked before use.
     */
    private Button configButton = getView().findViewById(R.id.button_set_android_10_configuration);
    private TextView headerText = getView().findViewById(R.id.header_text);
    private TextView subHeaderText = getView().findViewById(R.id.sub_header_text);
    private TextView subSecondHeaderText = getView().findViewById(R.id.sub_second_header_text);
    private TextView mainText = getView().findViewById(R.id.main_text);
    private TextView mainText2 = getView().findViewById(R.id.main_text2);
    private TextView youtubeLink = getView().findViewById(R.id.youtube_info_link);

    /**
     * Page mode passed in by the caller; refreshButtonState writes the accessibility preferences
     * only in mode 0.
     */
    private int mode;

    public AccessibilityConfigScreen(final AppCompatActivity activity, View view, int position, int pageCount, int mode, String callerFragment) {

        // The page starts locked with SwipeMode.NONE and complete true; updateRequirementState may
        // later change both.
        super(activity, view, SwipeMode.NONE, ButtonType.NEXT, position, pageCount, mode);
        returnFragment = "";
        this.complete = true;
        this.mode = mode;
        headerText.setText(context.getString(R.string.accessibility));
        subHeaderText.setVisibility(View.VISIBLE);
        subSecondHeaderText.setVisibility(View.VISIBLE);
        subHeaderText.setText(String.format(Locale.US, context.getString(R.string.transcript_intro_guide_sub_header)));
        subSecondHeaderText.setText(String.format(Locale.US, context.getString(R.string.speech_to_text)) + " (" + String.format(Locale.US, context.getString(R.string.experimental)) + ")");
        // The match ignores case; a null or any other caller leaves returnFragment empty.
        if (callerFragment != null && callerFragment.equalsIgnoreCase("RecordingPreferenceFragment")) {
            returnFragment = callerFragment;
        }
        mainText.setText(String.format(Locale.US, context.getString(R.string.turn_on_accessibility_service_to_enable_recording)), null);
        // This page uses a single body paragraph.
        mainText2.setVisibility(View.GONE);
        loadVideoLink();

        if (configButton != null) {
            // One tap first opens system accessibility settings through the listener, then calls
            // ensureAccessibilityEnabled with the activity.
            configButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accessibilityListener.openAccessibilitySettings();
                    AppSettings.ensureAccessibilityEnabled(activity);
                }
            });
        }
    }

    /**
     * Does nothing if the link view is missing; the click listener captures link, so a later call
     * would replace the earlier listener.
     */
    private void bindYoutubeLink(final String link) {
        if (this.youtubeLink != null) {
            youtubeLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is notified before the VIEW intent for the link is started
                    // through AppSettings.startActivitySafely.
                    linkListener.onLinkOpened();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    AppSettings.startActivitySafely(context, intent, "Android10ConfigurationIntroManager");
                }
            });
        }
    }

    // Tutorial videos keyed by device manufacturer
    private void loadVideoLink() {
        // The table is rebuilt on every call; a manufacturer with no entry gets null from the
        // lookup, and the link is then hidden instead of bound.
        Map<String, String> linkList = new HashMap<>();
        // The first argument is passed to parseRot13Prefix as is. The lookup below upper-cases
        // the manufacturer, so decoded keys only match in upper case.
        linkList.put(AppSettings.parseRot13Prefix("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6), "https://youtu.be/0WgWAQW2Yuo");
        linkList.put(AppSettings.parseRot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7), "https://youtu.be/uD6ckCcHDHo");
        linkList.put(AppSettings.parseRot13Prefix("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6), "https://youtu.be/aQwPsIHD7VQ");
        linkList.put(AppSettings.parseRot13Prefix("TBBTYRYA_PBAARPGVBA_QRIVPR_YNHAPU",6), "https://youtu.be/mEtg3UO7vv4");
        String deviceManufacture = new DeviceInfo(context).getManufacturer();
        // getManufacturer must return non-null here, since its result is upper-cased directly.
        String link = linkList.get(deviceManufacture.toUpperCase());

        if (link == null) {
            this.youtubeLink.setVisibility(View.GONE);
        } else {
            bindYoutubeLink(link);
        }
    }

    /**
     * Does nothing while the service is off. Once it is on, rightward swiping is unlocked and the
     * pager is asked to refresh; complete is computed from the same check, so in this branch it
     * becomes false.
     */
    public void updateRequirementState() {
        if (AudioSupport.isAccessibilityServiceEnabled(context)) {
            swipeMode = SwipeMode.RIGHT;
            complete = !AudioSupport.isAccessibilityServiceEnabled(context);
            refreshListener.refresh();
        }
    }


    /**
     * Disables the button once the service is on. In mode 0, when overlay permission is also not
     * needed, it also stores true under both accessibility preference keys; any other mode only
     * changes the button.
     */
    public void refreshButtonState() {
        if (configButton != null) {
            if (AudioSupport.isAccessibilityServiceEnabled(context)) {
                configButton.setEnabled(false);

                if (mode == 0 && !OverlayControlsController.needsOverlayPermission(context)) {
                    AppSettings.putBooleanPref(context, "enable_accessibility_service", true);
                    AppSettings.putBooleanPref(context, "accessibility_transcript_enabled", true);
                }
            } else {
                configButton.setEnabled(true);
            }
        }
    }

    /**
     * Keeps the inherited label unchanged.
     */
    @Override
    public int getButtonLabel() {
        return super.getButtonLabel();
    }


    /**
     * Swiping follows the live service state, not the complete flag.
     */
    @Override
    public boolean isSwipeAllowed() {
        if (AudioSupport.isAccessibilityServiceEnabled(context)) {
            return true;
        } else {
            return false;
        }
    }
}
