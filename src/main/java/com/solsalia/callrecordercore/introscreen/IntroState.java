/*
 * Builds the accessibility or built-in recorder configuration page. Its texts, padding and
 * visibility depend on whether recording is enabled, whether the device supports recording,
 * whether the accessibility service is on, and whether a notice was requested. The constructor
 * sets the header, then the body, then the video link, then the button listener. The button either
 * opens accessibility settings or switches the recording mode and opens its preference screen. The
 * host calls updateButtonState and onAccessibilityEnabled afterwards to reflect state changes, and
 * isSwipeAllowed keeps swiping off on supported devices until the service is on.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.builtinrecorder.BuiltInRecorderPaths;
import com.solsalia.callrecordercore.preferences.RecordingModePreferenceActivity;
import com.solsalia.callrecorderpro.R;
import device.DeviceInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.recordings.AudioSupport;

public class IntroState extends IntroPage {

    /**
     * Static and shared by all instances. Every construction resets it to empty, and it keeps the
     * source only when that source is RecordingPreferenceFragment, compared ignoring case.
     */
    public static String sourceFragment = "";

    /**
     * These run after the superclass constructor has stored the view. The constructor dereferences
     * them without a null check, so the layout is expected to contain each id.
     */
    private Button configButton = getView().findViewById(R.id.button_set_android_10_configuration);
    private TextView headerText = getView().findViewById(R.id.header_text);
    private TextView mainText2 = getView().findViewById(R.id.main_text2);
    private TextView mainText = getView().findViewById(R.id.main_text);
    private TextView youtubeInfoLink = getView().findViewById(R.id.youtube_info_link);
    private ImageView headerImage = getView().findViewById(R.id.header_image);
    private boolean showNotice = false;
    private int introType;

    public IntroState(AppCompatActivity activity, View v, int position, int pageCount, int introType, String source, boolean showNotice) {
        super(activity, v, CustomViewPager.SwipeMode.ALL, IntroPageManager.ButtonType.NEXT, position, pageCount, introType);
        sourceFragment = "";
        this.showNotice = showNotice;
        complete = true;
        this.introType = introType;

        // Header priority: a requested notice wins, then an enabled-recording device without the
        // accessibility service; anything else gets the same notice header as the first branch.
        if (showNotice) {
            headerImage.setImageResource(R.drawable.ic_outline_info_72);
            headerText.setText(context.getString(R.string.important_notice_str));
        } else if (AudioSupport.isRecordingEnabled()  && !AudioSupport.isAccessibilityServiceEnabled(context)) {
            // When the page is opened from UserMessageFactory the header reads accessibility;
            // otherwise the Android version header is formatted with the major release number.
            if (source != null && source.equalsIgnoreCase("UserMessageFactory"))
                headerText.setText(context.getString(R.string.accessibility));
            else
                headerText.setText(String.format(Locale.US, context.getString(R.string.android_10), DeviceInfo.getReleaseMajor()));
        } else {
            headerImage.setImageResource(R.drawable.ic_outline_info_72);
            headerText.setText(context.getString(R.string.important_notice_str));
        }

        if (source != null && source.equalsIgnoreCase("RecordingPreferenceFragment"))
            sourceFragment = source;

        // if recording is enabled
        if (AudioSupport.isRecordingEnabled()) {
            // Supported devices show only the main text, formatted with the major release, with
            // extra top padding taking the space of the hidden restricted text.
            if (AppSettings.isRecordingSupportedDevice()) {
                mainText2.setVisibility(View.GONE); // remove the restricted text view
                mainText.setPadding(0, dpToPx(50), 0, dpToPx(5)); // move text down
                youtubeInfoLink.setPadding(0, dpToPx(50), 0, dpToPx(50)); // move info link down
                mainText.setText(String.format(Locale.US, context.getString(R.string.intro_accessibility_body).toString(), DeviceInfo.getReleaseMajor()));
            }
            else {
                // set up mainText2 with a clickable link to the policy restriction info
                // if accessibility is not enabled then provide a button to go to the accessibility screen
                String mainText2Content = context.getString(R.string.policy_restrictions_prevent_recording_with_accessibility).toString();
                mainText2Content += context.getString(R.string.policy_restrictions_prevent_recording_info);
                // The two strings are joined and parsed as HTML, and LinkMovementMethod makes the
                // links inside them clickable.
                mainText2.setText(Html.fromHtml(mainText2Content));
                mainText2.setMovementMethod(LinkMovementMethod.getInstance());

                // see if we need to display the question as well
                if (AudioSupport.isAccessibilityServiceEnabled(context) || showNotice) {
                    // remove the question
                    mainText2.setPadding(0, dpToPx(50), 0, 0);
                    mainText2.setBackgroundResource(0); // remove the border around the text
                    youtubeInfoLink.setVisibility(View.GONE); // remove the information link
                    mainText.setVisibility(View.GONE); // remove main body text
                    configButton .setVisibility(View.GONE);// remove button
                } else {
                    // Only reached when the service is off and no notice was requested, so the
                    // question text stays together with a visible config button.
                    mainText.setText(String.format(Locale.US, context.getString(R.string.are_you_sure_launch_accessibility_screen).toString(), DeviceInfo.getReleaseMajor()));
                }
            }
        } else {
            // recording is disabled show this message
            String mainText2Content = context.getString(R.string.policy_restrictions_prevent_recording).toString();
            mainText2Content += "\n\n";
            mainText2Content += context.getString(R.string.policy_restrictions_prevent_recording_info_nxt);
            mainText2.setText(Html.fromHtml(mainText2Content));
            mainText2.setMovementMethod(LinkMovementMethod.getInstance());

            // if built-in recorder is available, provide the button to activate it
            if (BuiltInRecorderPaths.getInstance(context).isSupported() && !showNotice) {
                // The button is relabelled here. Its click handler, chosen by isRecordingEnabled
                // at click time, takes the built-in recorder branch.
                mainText.setText(String.format(Locale.US, context.getString(R.string.built_in_intro)));
                configButton.setText(R.string.use_built_in);
            } else {
                // remove the question and button
                mainText2.setPadding(0, dpToPx(50), 0, 0);
                mainText2.setBackgroundResource(0); // remove the border around the text
                mainText.setVisibility(View.GONE); // remove main body text
                configButton.setVisibility(View.GONE);
            }
        }

        setupVideoInfo();

        if (configButton != null) {
            configButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The branch is re-evaluated on each click, not fixed at construction. With
                    // recording enabled, the activity listener is notified before accessibility
                    // settings are opened; otherwise recording_mode is stored as 1 before the
                    // preference screen opens.
                    if (AudioSupport.isRecordingEnabled()) {
                        accessibilityListener.openAccessibilitySettings();
                        // open accessibility settings
                        AppSettings.ensureAccessibilityEnabled(activity);
                    } else {
                        AppSettings.putIntPref(context, "recording_mode", 1);
                        Intent intent = new Intent(context, RecordingModePreferenceActivity.class);
                        AppSettings.startActivitySafely(context, intent, "Android10ConfigurationIntroManager");
                    }
                }
            });
        }
    }

    private void setupVideoLink(String link) {
        if (youtubeInfoLink != null) {
            youtubeInfoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linkListener.onLinkOpened();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    AppSettings.startActivitySafely(context, i, "Android10ConfigurationIntroManager");
                }
            });
        }
    }

    /**
     * The map keys are produced by AppSettings.parseRot13Prefix. A manufacturer whose upper-cased name
     * matches no key gets no video link.
     */
    private void setupVideoInfo() {
        Map<String, String> videoLinks = new HashMap<>();
        videoLinks.put(AppSettings.parseRot13Prefix("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6), "https://youtu.be/0WgWAQW2Yuo");
        videoLinks.put(AppSettings.parseRot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7), "https://youtu.be/uD6ckCcHDHo");
        videoLinks.put(AppSettings.parseRot13Prefix("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6), "https://youtu.be/aQwPsIHD7VQ");
        videoLinks.put(AppSettings.parseRot13Prefix("TBBTYRYA_PBAARPGVBA_QRIVPR_YNHAPU", 6), "https://youtu.be/mEtg3UO7vv4");

        final String[] link = new String[1];
        // The manufacturer name is upper-cased before lookup, so a match needs an upper-case key.
        // The link is hidden when no key matches or when recording is disabled.
        link[0] = videoLinks.get(new DeviceInfo(context).getManufacturer().toUpperCase());
        if ((link[0] == null) || (!AudioSupport.isRecordingEnabled())) {
            youtubeInfoLink.setVisibility(View.GONE);
            return;
        }

        setupVideoLink(link[0]);
    }

    @Override
    public boolean isSwipeAllowed() {
        // Intro list 3 never allows swiping on this page. Otherwise swiping is allowed on devices
        // without recording support, or once the accessibility service is on; example: a supported
        // device with the service off returns false.
        if (introType == 3)
            return false;

        boolean b = true;
        if (!AppSettings.isRecordingSupportedDevice() || AudioSupport.isAccessibilityServiceEnabled(context))
            b = true;
        else
            b = false;
        return b;
    }

    /**
     * Acts only when the service is now on: swiping is limited to RIGHT and the host is notified
     * through the refresh listener.
     */
    public void onAccessibilityEnabled() {
        if (AudioSupport.isAccessibilityServiceEnabled(context)) {
            swipeMode = CustomViewPager.SwipeMode.RIGHT;
            complete = (!AudioSupport.isAccessibilityServiceEnabled(context));
            refreshListener.refresh();
        }
    }

    /**
     * With recording enabled, the button is enabled exactly while the accessibility service is
     * off. With recording disabled it is only ever disabled, once the built_in_recorder setting is
     * true, and never re-enabled here.
     */
    public void updateButtonState() {
        if (configButton != null) {
            if (AudioSupport.isRecordingEnabled()) {
                if (AudioSupport.isAccessibilityServiceEnabled(context))
                    configButton.setEnabled(false);
                else
                    configButton.setEnabled(true);
            } else {
                // disable the button once the built-in recorder is selected
                boolean restrictionsEnabled = AppSettings.getBooleanSetting(context, "built_in_recorder", false);
                if (restrictionsEnabled)
                    configButton.setEnabled(false);
            }
        }
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; example: 50 dp at density 2.75
     * gives 137.5 + 0.5 = 138 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
