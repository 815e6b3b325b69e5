package com.solsalia.callrecordercore.introscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.solsalia.callrecordercore.AccessService;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.ScreenLayoutSelector.IntroScreen;
import com.solsalia.callrecordercore.preferences.MoreOptionsPreferenceFragment;
import com.solsalia.callrecorderpro.R;

import speech.TranscriptState;

/**
 * The introduction: a pager of the pages IntroPageManager lists for the intro type (extra
 * "intro_set_type": 0 first run, 1 partial, 2 accessibility, 3 important notice, 4 speech to
 * text) and one button whose label and action follow the current page. AGREE stores
 * "user_agree_to_terms"; the last page's button closes the intro and, unless the intro was opened
 * over a screen that waits for it, opens the main screen.
 */
public class IntroductionActivity extends AppCompatActivity implements IntroPage.FinishListener,
        IntroPage.PermissionListener, IntroPage.LinkListener, IntroPage.AccessibilityListener,
        IntroPage.ProceedListener, IntroPage.RefreshListener, MoreOptionsPreferenceFragment.RestoreListener {

    public IntroPageManager introPageManager;

    private CustomViewPager viewPager;
    private Button pageButton;
    private String sender;
    private boolean showNotice;

    /** Page to show again when the user comes back from a settings screen or link; -1 for none. */
    private int returnPage = -1;
    private boolean permissionsRequested = false;

    /** Last speech-model state (TranscriptState ordinal) reported by AccessService; -1 unknown. */
    private int speechModelState = -1;
    private boolean receiverRegistered = false;

    private final BroadcastReceiver transcriptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            speechModelState = intent.getIntExtra("model_state", -1);
            SpeechToTextDownloadScreen page = introPageManager.getTranscriptDownloadPage();
            if (page != null) {
                if (needsSpeechModelDownload())
                    page.enableDownload();
                else
                    page.markFinished();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int introType = intent.getIntExtra("intro_set_type", 0);
        sender = intent.getStringExtra("sender");
        showNotice = intent.getBooleanExtra("important_notice", false);

        setContentView(R.layout.activity_introduction);
        introPageManager = new IntroPageManager(this, introType, sender, showNotice);
        viewPager = findViewById(R.id.intro_pager);
        pageButton = findViewById(R.id.intro_button);

        viewPager.setAdapter(new IntroPagerAdapter(this));
        if (introPageManager.getPageCount() == 0) {
            // Nothing to show for this type (e.g. the partial intro on a device that records calls)
            closeIntro();
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refresh();
            }
        });
        pageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPageButton();
            }
        });
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (introPageManager.indexOfPageType(IntroScreen.TRANSCRIPT_DOWNLOAD_INTRO) >= 0) {
            IntentFilter filter = new IntentFilter("solsalia.callrecorder.custom.intent.TRANSCRIPT");
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(transcriptReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(transcriptReceiver, filter);
            receiverRegistered = true;
            AccessService.sendModelStateQuery(this);
        }
        updatePageStates();
        if (returnPage >= 0 && returnPage < introPageManager.getPageCount()) {
            viewPager.setCurrentItem(returnPage);
        }
        returnPage = -1;
        refresh();
    }

    @Override
    protected void onPause() {
        if (receiverRegistered) {
            unregisterReceiver(transcriptReceiver);
            receiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionsRequested) {
            permissionsRequested = false;
            updatePageStates();
            refresh();
        }
    }

    /**
     * Re-reads what the user may have changed elsewhere (permissions, accessibility, overlay,
     * battery optimisation) into the pages built so far.
     */
    private void updatePageStates() {
        GivePermissionsScreen permissionsPage = introPageManager.getPermissionsPage();
        if (permissionsPage != null) {
            permissionsPage.checkPermissionState();
            permissionsPage.updateButtonEnabled();
        }
        IntroState android10Page = introPageManager.getAndroid10Page();
        if (android10Page != null) {
            android10Page.onAccessibilityEnabled();
            android10Page.updateButtonState();
        }
        OptimizationsIntro optimizationsPage = introPageManager.getOptimizationsPage();
        if (optimizationsPage != null) {
            optimizationsPage.updateButtonState();
        }
        AccessibilityConfigScreen accessibilityPage = introPageManager.getTranscriptAccessibilityPage();
        if (accessibilityPage != null) {
            accessibilityPage.updateRequirementState();
            accessibilityPage.refreshButtonState();
        }
        AppearOnTopScreen overlayPage = introPageManager.getTranscriptOverlayPage();
        if (overlayPage != null) {
            overlayPage.refreshOverlayState();
            overlayPage.refreshButtonState();
        }
    }

    private void onPageButton() {
        int position = viewPager.getCurrentItem();
        IntroPage page = introPageManager.getPage(position);
        if (page == null)
            return;
        switch (page.getButtonType()) {
            case AGREE:
                AppSettings.putBooleanPref(this, "user_agree_to_terms", true);
                showPage(position + 1);
                break;
            case DONE:
            case OK:
                closeIntro();
                break;
            default:
                showPage(position + 1);
                break;
        }
    }

    private void showPage(int position) {
        if (position >= introPageManager.getPageCount()) {
            closeIntro();
        } else {
            viewPager.setCurrentItem(position);
            refresh();
        }
    }

    /**
     * Applies the theme chosen on the theme page and leaves the intro: back to the screen that
     * opened it (the notice from the main screen, the recording settings), else to the main screen.
     */
    private void closeIntro() {
        AppSettings.applyAppTheme(this);
        if (!showNotice && !"RecordingPreferenceFragment".equalsIgnoreCase(sender)) {
            AppSettings.startActivitySafely(this, AppSettings.getMainActivityIntent(this), "IntroductionActivity");
        }
        finish();
    }

    /**
     * True while the speech model still has to be downloaded: as AccessService last reported, or,
     * before any report, while no download stage has been stored.
     */
    public boolean needsSpeechModelDownload() {
        if (speechModelState >= 0)
            return speechModelState == TranscriptState.NOT_DOWNLOADED.ordinal();
        return AppSettings.getSrModelStages(this) == 0;
    }

    /**
     * Called once the first page has been built: the button and the swipe gate can now follow it.
     */
    @Override
    public void finishIntro() {
        refresh();
    }

    /**
     * Shows the current page's button label (hidden for none), enables moving on only when the
     * page allows it (agreeing and finishing are always possible) and sets the page's swipe mode.
     */
    @Override
    public void refresh() {
        if (viewPager == null || pageButton == null || viewPager.getCurrentItem() >= introPageManager.getPageCount())
            return;
        IntroPage page = introPageManager.getPage(viewPager.getCurrentItem());
        if (page == null)
            return;
        int label = page.getButtonLabel();
        if (label == 0) {
            pageButton.setVisibility(View.GONE);
        } else {
            pageButton.setVisibility(View.VISIBLE);
            pageButton.setText(label);
        }
        IntroPageManager.ButtonType type = page.getButtonType();
        boolean finishing = type == IntroPageManager.ButtonType.AGREE || type == IntroPageManager.ButtonType.DONE
                || type == IntroPageManager.ButtonType.OK;
        pageButton.setEnabled(finishing || page.isSwipeAllowed());
        viewPager.setSwipeMode(page.isSwipeAllowed() ? page.getSwipeMode() : CustomViewPager.SwipeMode.NONE);
    }

    @Override
    public void onPermissionsRequested() {
        permissionsRequested = true;
        returnPage = viewPager.getCurrentItem();
    }

    @Override
    public void onLinkOpened() {
        returnPage = viewPager.getCurrentItem();
    }

    @Override
    public void openAccessibilitySettings() {
        returnPage = viewPager.getCurrentItem();
    }

    /**
     * The page's action is done (e.g. the battery settings were opened): come back to the next page.
     */
    @Override
    public void proceed() {
        returnPage = Math.min(viewPager.getCurrentItem() + 1, introPageManager.getPageCount() - 1);
    }

    @Override
    public void onRestoreComplete() {
        AppSettings.putBooleanPref(this, "restore_button_disable", true);
        RestoreRecordingsScreen restorePage = introPageManager.getRestoreListPage();
        if (restorePage != null)
            restorePage.disableRestoreButton();
        refresh();
    }
}
