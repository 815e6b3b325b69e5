/*
 * Decides which intro screens to show for a given intro list number and creates the page object
 * behind each one. The constructor builds pageTypes, an ordered list of IntroScreen values, and
 * getPageIds turns it into layout resources. The pager adapter then asks createPage to bind a page
 * object to each inflated view. Created pages are kept in one field per screen type, so getPage
 * and the typed getters return whatever createPage last built for that type, or null before then.
 * Creating the first page can also call back the static finish listener.
 */
package com.solsalia.callrecordercore.introscreen;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.ScreenLayoutSelector;
import com.solsalia.callrecordercore.ScreenLayoutSelector.IntroScreen;
import app.recordings.AudioSupport;
import app.recordings.OverlayControlsController;
import cloud.BackupManager;

import java.util.ArrayList;
import java.util.List;

public class IntroPageManager {

    /**
     * Layout resource ids in pageTypes order; the list stays empty until getPageIds fills it, and
     * getPageCount depends on that.
     */
    private List<Integer> pageIds = null;

    private UserAgreementScreen userAgreementPage = null;
    private ThemeScreen themePage = null;
    private GivePermissionsScreen permissionsPage = null;
    private IntroState android10Page = null;

    private AccessibilitySkipScreen transcriptGuidePage = null;
    private AccessibilityConfigScreen transcriptAccessibilityPage = null;
    private AppearOnTopScreen transcriptOverlayPage = null;
    private SpeechToTextDownloadScreen transcriptDownloadPage = null;

    private OptimizationsIntro optimizationsPage = null;
    private RestoreRecordingsScreen restoreListPage = null;
    private OverlayPermissionScreen spamAlertPage = null;
    private CallLogPermissionIntro callLogPermissionPage = null;

    private int introType = 0;
    private String source = "";
    private boolean showNotice = false;

    public static enum ButtonType {
        NONE,
        AGREE,
        NEXT,
        SKIP,
        DONE,
        OK,
        LATER
    }

    /**
     * Static, so the listener of the most recently built manager replaces any earlier one.
     */
    protected static IntroPage.FinishListener finishListener;


    protected Context context;
    protected List<IntroScreen> pageTypes = null;

    /**
     * context must be assigned before buildPageList because several of its checks read it;
     * introType is set afterwards and is not used by buildPageList. The Activity must implement
     * IntroPage.FinishListener or the cast below throws.
     */
    public IntroPageManager(Activity context, int introList, String source, boolean showNotice) {
        this.context = context;
        buildPageList(introList);
        pageIds = new ArrayList<Integer>();

        this.finishListener = (IntroPage.FinishListener) context;
        this.introType = introList;
        this.source = source;
        this.showNotice = showNotice;
    }

    /**
     * Appends screens in display order. An unknown introList leaves the list empty, and list 1
     * stays empty on devices where call recording is supported.
     */
    private void buildPageList(int introList) {
        pageTypes = new ArrayList<>();
        switch (introList) {
            case 3:
            case 2:
                pageTypes.add(IntroScreen.ANDROID_10_CONFIGURATION_INTRO);
                break;
            case 1:
                if (!AudioSupport.supportsCallRecording()) {
                    pageTypes.add(IntroScreen.CALL_LOG_PERMISSION_INTRO);
                }
                break;
            case 4:
                // The guide screen always comes first. The accessibility, overlay and download
                // screens follow only when, respectively, the service is off, the overlay
                // permission is missing, or the transcript setting is on.
                pageTypes.add(IntroScreen.TRANSCRIPT_GUIDE_INTRO);
                if (!AudioSupport.isAccessibilityServiceEnabled(context))
                    pageTypes.add(IntroScreen.TRANSCRIPT_ACCESSIBILITY_UI_INTRO);
                if (OverlayControlsController.needsOverlayPermission(context))
                    pageTypes.add(IntroScreen.TRANSCRIPT_OVERLAY_UI_INTRO);
                if (AppSettings.getBooleanSetting(context,"accessibility_transcript_enabled",false)) {
                    pageTypes.add(IntroScreen.TRANSCRIPT_DOWNLOAD_INTRO);
                }
                break;
            case 0:
                // Example: both Marshmallow checks pass, recording is enabled, the device is not
                // in the eligible and forced-off state, SDK is 29 or higher, the accessibility
                // service is off, battery is restricted and no backup exists. The list becomes
                // user agreement, permissions, Android 10 configuration, optimizations, then
                // theme.
                pageTypes.add(IntroScreen.USER_AGREEMENT_INTRO);
                if (AudioSupport.isMarshmallowOrNewer()) pageTypes.add(IntroScreen.PERMISSIONS_INTRO);

                if (AudioSupport.isRecordingEnabled()) {
                    // In the eligible and forced-off state the transcript screens replace the
                    // Android 10 configuration screen. The guide and accessibility screens are
                    // added as a pair, and the download screen is added in every case.
                    if (AppSettings.isAndroid10Eligible() && AppSettings.isForcedOff()) {
                        if (!AudioSupport.isAccessibilityServiceEnabled(context)) {
                            pageTypes.add(IntroScreen.TRANSCRIPT_GUIDE_INTRO);
                            pageTypes.add(IntroScreen.TRANSCRIPT_ACCESSIBILITY_UI_INTRO);
                        }
                        if (OverlayControlsController.needsOverlayPermission(context))
                            pageTypes.add(IntroScreen.TRANSCRIPT_OVERLAY_UI_INTRO);
                        pageTypes.add(IntroScreen.TRANSCRIPT_DOWNLOAD_INTRO);
                    } else if (AppSettings.isSdkAtLeast(29) && !AudioSupport.isAccessibilityServiceEnabled(context))
                        pageTypes.add(IntroScreen.ANDROID_10_CONFIGURATION_INTRO);
                } else {
                    // With recording disabled, the configuration screen is shown on SDK 29 and
                    // above regardless of the accessibility service.
                    if (AppSettings.isSdkAtLeast(29))
                        pageTypes.add(IntroScreen.ANDROID_10_CONFIGURATION_INTRO);
                }
                if (AppSettings.isMarshmallowOrLater() && (!AppSettings.isBatteryUnrestricted(context) || AppSettings.isVendorAccessibilityAvailable(context)))
                    pageTypes.add(IntroScreen.OPTIMIZATIONS_INTRO);
                if (BackupManager.backupExists()) {
                    pageTypes.add(IntroScreen.RESTORE_RECORDING_LIST_INTRO);
                }
                break;
        }

        // Theme is appended after the switch, so it is the last screen of list 0. Since that list
        // holds at least two screens, init gives this page the DONE button.
        if (introList == 0) {
            pageTypes.add(IntroScreen.THEME_INTRO);
        }
    }

    /**
     * Builds a fresh id list on each call and replaces the field, so getPageCount reflects the
     * latest call.
     */
    public List<Integer> getPageIds() {
        ScreenLayoutSelector select = new ScreenLayoutSelector(context);
        pageIds = new ArrayList<Integer>();
        for (IntroScreen pageIndex : pageTypes) {
            pageIds.add(select.getLayoutResource(pageIndex));
        }
        return pageIds;
    }


    /**
     * Each call constructs a new page object and overwrites the stored page for that type, so a
     * view re-instantiated by the pager gets a new page bound to it. getPageType throws
     * IndexOutOfBoundsException for an index outside pageTypes.
     */
    public void createPage(AppCompatActivity activity, View v, int pageIndex) {
        IntroScreen introPageType = getPageType(pageIndex);
        boolean lastPage = isLastPage(pageIndex);
        int pageCount = pageTypes.size();
        switch (introPageType) {
            case USER_AGREEMENT_INTRO:
                userAgreementPage = new UserAgreementScreen(activity, v, pageIndex, pageCount, introType);
                break;
            case PERMISSIONS_INTRO:
                permissionsPage = new GivePermissionsScreen(activity, v, pageIndex, pageCount, introType);
                break;
            case ANDROID_10_CONFIGURATION_INTRO:
                android10Page = new IntroState(activity, v, pageIndex, pageCount, introType, source, showNotice);
                break;
            case OPTIMIZATIONS_INTRO:
                optimizationsPage = new OptimizationsIntro(activity, v, pageIndex, pageCount, introType, source);
                break;
            case TRANSCRIPT_GUIDE_INTRO:
                transcriptGuidePage = new AccessibilitySkipScreen(activity, v, pageIndex, pageCount, introType, source);
                break;
            case TRANSCRIPT_ACCESSIBILITY_UI_INTRO:
                transcriptAccessibilityPage = new AccessibilityConfigScreen(activity, v, pageIndex, pageCount, introType, source);
                break;
            case TRANSCRIPT_OVERLAY_UI_INTRO:
                transcriptOverlayPage = new AppearOnTopScreen(activity, v, pageIndex, pageCount, introType, source);
                break;
            case TRANSCRIPT_DOWNLOAD_INTRO:
                transcriptDownloadPage = new SpeechToTextDownloadScreen(activity, v, pageIndex, pageCount, introType, source);
                break;
            case RESTORE_RECORDING_LIST_INTRO:
                restoreListPage = new RestoreRecordingsScreen(activity, v, pageIndex, pageCount, introType);
                // Read at creation time only; the restore button is disabled when the stored flag
                // is true.
                if (AppSettings.getBooleanSetting(context, "restore_button_disable", false))
                    restoreListPage.disableRestoreButton();
                break;
            case SPAM_ALERT_INTRO:
                spamAlertPage = new OverlayPermissionScreen(activity, v, pageIndex, pageCount, introType);
                break;
            case CALL_LOG_PERMISSION_INTRO:
                callLogPermissionPage = new CallLogPermissionIntro(activity, v, pageIndex, pageCount, introType);
                break;
            case THEME_INTRO:
                themePage = new ThemeScreen(activity, v, pageIndex, pageCount, introType);
                break;
        }

        // notify the finish listener when the first page is created
        if (pageIndex == 0) {
            // On the first page the listener fires when the terms flag is still false or the intro
            // has a single screen, and otherwise only for intro list 4. Example: with terms
            // agreed, pageCount 3 and introType 0, nothing is called.
            if (!AppSettings.getBooleanSetting(context,"user_agree_to_terms", false) ||
                pageCount == 1) {
                finishListener.finishIntro();
            }
            else if (introType == 4) {
                finishListener.finishIntro();
            }
        }
    }

    /**
     * Returns null for a type whose page has not been created yet.
     */
    public IntroPage getPage(int pageIndex) {
        IntroScreen introPageType = getPageType(pageIndex);
        switch (introPageType) {
            case USER_AGREEMENT_INTRO:
                return userAgreementPage;
            case PERMISSIONS_INTRO:
                return permissionsPage;
            case ANDROID_10_CONFIGURATION_INTRO:
                return android10Page;
            case OPTIMIZATIONS_INTRO:
                return optimizationsPage;
            case TRANSCRIPT_GUIDE_INTRO:
                return transcriptGuidePage;
            case TRANSCRIPT_ACCESSIBILITY_UI_INTRO:
                return transcriptAccessibilityPage;
            case TRANSCRIPT_OVERLAY_UI_INTRO:
                return transcriptOverlayPage;
            case TRANSCRIPT_DOWNLOAD_INTRO:
                return transcriptDownloadPage;
            case RESTORE_RECORDING_LIST_INTRO:
                return restoreListPage;
            case SPAM_ALERT_INTRO:
                return spamAlertPage;
            case CALL_LOG_PERMISSION_INTRO:
                return callLogPermissionPage;
            case THEME_INTRO:
                return themePage;
        }
        return null;
    }

    public IntroState getAndroid10Page() {
        return android10Page;
    }

    /**
     * Returns -1 when the type is not in this intro's list.
     */
    public int indexOfPageType(IntroScreen type) {
        return pageTypes.indexOf(type);
    }

    /**
     * Counts layout ids, not pageTypes, so it reads 0 until getPageIds has run.
     */
    public int getPageCount() {
        if (pageIds != null) {
            return pageIds.size();
        } else {
            return 0;
        }
    }

    protected IntroScreen getPageType(int pageIndex) {
        return pageTypes.get(pageIndex);
    }

    public OptimizationsIntro getOptimizationsPage() {
        return optimizationsPage;
    }

    public GivePermissionsScreen getPermissionsPage() {
        return permissionsPage;
    }

    public RestoreRecordingsScreen getRestoreListPage() {
        return restoreListPage;
    }

    public AccessibilityConfigScreen getTranscriptAccessibilityPage() {
        return transcriptAccessibilityPage;
    }

    public SpeechToTextDownloadScreen getTranscriptDownloadPage() {
        return transcriptDownloadPage;
    }

    public AppearOnTopScreen getTranscriptOverlayPage() {
        return transcriptOverlayPage;
    }

    /**
     * Example: with 4 screens only index 3 is the last page.
     */
    protected boolean isLastPage(int pageIndex) {
        return (pageIndex == pageTypes.size() - 1);
    }
}
