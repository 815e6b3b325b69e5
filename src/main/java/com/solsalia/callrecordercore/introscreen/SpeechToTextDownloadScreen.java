/*
 * Intro page that offers to download speech recognition data for the experimental speech to text
 * feature. A tap marks the page finished, opens accessibility settings through the listener, sends
 * the model download request via AccessService and stores stage 1 in AppSettings. At construction
 * the host activity, which must be an IntroductionActivity, decides whether a download is needed;
 * if it is not, the page goes straight to the finished state. enableDownload can re-enable the
 * button once, guarded by downloadPending.
 */
package com.solsalia.callrecordercore.introscreen;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.AccessService;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.introscreen.IntroPageManager.ButtonType;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeMode;
import com.solsalia.callrecorderpro.R;

import java.util.Locale;

public class SpeechToTextDownloadScreen extends IntroPage {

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

    /**
     * Guards enableDownload so it takes effect at most once per instance.
     */
    private boolean downloadPending = true;
    /**
     * Becomes true once markFinished runs, either after a tap or when no download is needed.
     */
    private boolean finished = false;

    private int mode;

    public SpeechToTextDownloadScreen(final AppCompatActivity activity, View view, int position, int pageCount, int mode, String callerFragment) {

        // ButtonType.LATER with SwipeMode.ALL lets the user move past without downloading, while
        // complete stays false.
        super(activity, view, SwipeMode.ALL, ButtonType.LATER, position, pageCount, mode);
        returnFragment = "";
        this.complete = false;
        this.mode = mode;
        headerText.setText(context.getString(R.string.accessibility));
        subHeaderText.setVisibility(View.VISIBLE);
        subSecondHeaderText.setVisibility(View.VISIBLE);
        subHeaderText.setText(String.format(Locale.US, context.getString(R.string.transcript_intro_guide_sub_header)));
        subSecondHeaderText.setText(String.format(Locale.US, context.getString(R.string.speech_to_text)) + " (" + String.format(Locale.US, context.getString(R.string.experimental)) + ")");
        if (callerFragment != null && callerFragment.equalsIgnoreCase("RecordingPreferenceFragment")) {
            returnFragment = callerFragment;
        }
        // The inner fromHtml turns "&lt;BR>" into the literal text "<BR>". The outer parse then
        // renders that as a line break. The string resources are parsed as HTML too.
        mainText.setText(Html.fromHtml(String.format(Locale.US, context.getString(R.string.for_speech_to_text_you_need_to_download_speech_recognition_data)) + " " +
                context.getString(R.string.only_english_supported) + Html.fromHtml("&lt;BR>") +
                String.format(Locale.US, context.getString(R.string.you_can_press_disable)), 0));
        // This page has no tutorial video.
        youtubeLink.setVisibility(View.GONE);

        if (configButton != null) {
            configButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // markFinished runs first, so the button is disabled at once and a second tap
                    // cannot send another download request.
                    markFinished();
                    accessibilityListener.openAccessibilitySettings();
                    AccessService.sendModelDownload(activity);
                    // Stage 1 is recorded only after the download request has been sent.
                    AppSettings.setSrModelStages(context, 1);
                }
            });
        }

        // The cast throws ClassCastException if any other activity hosts this page.
        if (((IntroductionActivity) activity).needsSpeechModelDownload()) {
            this.configButton.setText(R.string.download);
            this.configButton.setEnabled(true);
        } else {
            markFinished();
        }
    }


    /**
     * Disables the button and shows the finish label. It leaves downloadPending as it is, so a
     * later first call to enableDownload can still re-enable the button.
     */
    public void markFinished() {
        this.finished = true;
        this.configButton.setEnabled(false);
        this.configButton.setText(R.string.finish);
    }

    /**
     * Only the first call sets the download label and enables the button; later calls do nothing.
     */
    public void enableDownload() {
        if (this.downloadPending) {
            this.downloadPending = false;
            this.configButton.setText(R.string.download);
            this.configButton.setEnabled(true);
        }
    }

    @Override
    public boolean isSwipeAllowed() {
        return true;
    }
}
