/*
 * Runs the app's main screen: a tabbed pager of recording lists plus an options page, a ranked
 * banner message in an empty-state container, and a voice-recorder toolbar driven by a bound media
 * service. onCreate first sends users who still owe an intro to IntroductionActivity and stops
 * early if that finished the activity; otherwise it inflates the layout, adds pages in tab order,
 * wires bottom navigation and builds the first messages. Each onResume registers the
 * transcript-model receiver, rebuilds the primary messages and binds MediaService, and onPause
 * undoes the registration and binding. Recorder state and elapsed time come from service
 * callbacks, are moved to the UI thread and update the toolbar; a stop after recording or pausing
 * opens a dialog for naming the new recording.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.solsalia.audioservice.MediaServiceConnection;
import com.solsalia.audioservice.MediaService;
import com.solsalia.callrecordercore.builtinrecorder.BuiltInRecorderPaths;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecorderpro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.playerapi.CallInfo;
import app.playerapi.MediaPlayer2;
import app.playerapi.PlaybackCallback;
import app.playerapi.PlaybackInfo;
import app.playerapi.ProgressListener;
import app.playerapi.RecordingCallInfo;

import app.recordings.AppLog;
import app.recordings.AudioRecorder;
import app.recordings.AudioSupport;
import app.recordings.HostActivity;
import app.recordings.ListActionListener;
import app.recordings.MainOptionsFragment;
import app.recordings.RecordingEvents;
import app.recordings.RecordingListFragment;
import app.recordings.TranscriptLoader;
import app.recordings.WelcomeHeaders;

import cloud.CloudUtils;
import device.DeviceInfo;
import app.header.ActionMessage;
import app.header.EmptyStateBuilder;
import app.header.EmptyStateItem;
import app.header.FeedbackMessage;
import app.header.RatingMessage;

import speech.TranscriptState;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Implements PlaybackCallback and ProgressListener so the MediaServiceConnection bound in onResume
 * can report recorder mode changes and elapsed time; both callbacks go through runOnUiThread
 * before touching views.
 */
public class MainActivity extends HostActivity implements PlaybackCallback, ProgressListener {


    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Set while the recording-disabled dialog is up so showCallRecordingDisabledDialog cannot
     * stack a second copy; either dialog button clears it.
     */
    private boolean dialogShown = false;
    private TextView titleLabel;
    /**
     * Last mode given to updateRecordingControls: 0 hides the pause button and timer, 1 shows them
     * with a pause icon, 2 gives the pause button a record icon and blinks the timer. A change to
     * 0 from 1 or 2 opens the naming dialog.
     */
    private int currentRecordingState = 0;
    /**
     * One-shot flag set by the saved-search widget intent and consumed by the first
     * shouldOpenSearch(1) call.
     */
    private boolean searchOpened = false;
    /**
     * Cleared only when the main layout fails to inflate below API 21 and the fallback layout is
     * used.
     */
    private boolean drawerEnabled = true;
    /**
     * Last position reported to onPageSelected.
     */
    private int pageIndex = 0;
    /**
     * True while the transcript-model offer (message 8) should be built by loadMessages; set by a
     * NOT_DOWNLOADED broadcast and cleared on READY, on accepting the download, or on resume with
     * recording disabled.
     */
    private boolean transcriptReady = false;
    /**
     * Set once the user has asked for the model download, so later NOT_DOWNLOADED broadcasts
     * during the download do not raise the offer again.
     */
    private boolean transcriptRequested = false;
    /**
     * Tracks whether onResume registered transcriptReceiver, because it registers only when
     * recording is enabled and onPause may unregister only what was registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Turns the transcript broadcast's model_state into a TranscriptState by ordinal. A missing
     * extra reads as -1 and any value past the last constant is dropped, so a bad extra never
     * indexes outside the values array.
     */
    private BroadcastReceiver transcriptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action != null && action.equals("solsalia.callrecorder.custom.intent.TRANSCRIPT")) {
                int intState = intent.getIntExtra("model_state", -1);
                TranscriptState[] states = TranscriptState.values();
                if (intState < 0 || intState >= states.length) {
                    return;
                }
                TranscriptState modelState = states[intState];
                switch (modelState) {
                    case NOT_DOWNLOADED: {
                        // Raise the offer only when no download is already under way;
                        // refreshMessages rebuilds the primary queue so message 8 appears at once.
                        if (!transcriptRequested) {
                            transcriptReady = true;
                            refreshMessages();
                        }
                        break;
                    }
                    case READY: {
                        // The model is installed: the offer goes on this load
                        if (transcriptReady) {
                            transcriptReady = false;
                            refreshMessages();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Optional in the layout; every use checks it for null.
     */
    protected BottomNavigationView bottomNavigation;
    private Toolbar voiceRecorderToolbar;
    private ImageButton recordButton;
    private ImageButton pauseButton;
    private TextView timeTextView;
    private MediaServiceConnection mediaConnection = null;
    private boolean showOnlyInVoiceTab;
    protected ViewGroup msgContainer;
    /**
     * Rebuilt from scratch by refreshMessages. The head is the least item by EmptyStateItem's
     * natural ordering; updateMessageView and peekMessageQueue compare heads by getOrder, where a
     * lower value ranks higher.
     */
    protected PriorityQueue<EmptyStateItem> primaryMessages;
    /**
     * Filled once, on first access, by getStandardQueue; refreshMessages never clears it, so its
     * items stay until their own click removes them.
     */
    private PriorityQueue<EmptyStateItem> standardMessages;
    /**
     * Created empty on first access; in this class it is only read, and reached from outside
     * through getMessageQueue(1).
     */
    private PriorityQueue<EmptyStateItem> extraMessages;
    protected EmptyStateBuilder messageManager;
    /**
     * Set in onCreate only after the intro check has passed, so finishMainActivity can close the
     * screen from other components; an activity that bailed out to an intro never becomes the
     * current instance.
     */
    private static MainActivity currentInstance;

    public static void finishMainActivity() {
        // Does nothing when no MainActivity has yet reached that point of onCreate.
        if (currentInstance != null) {
            currentInstance.finish();
        }
    }

    /**
     * Handle main intro selection
     */
    private void routeToStartupScreen() {
        // Checks run in this order and at most one intro starts: terms not yet accepted gives set
        // 0; a pending partial intro gives set 1 and its flag is cleared first so it shows only
        // once; a pending accessibility intro gives set 2.
        if (!AppSettings.getBooleanSetting(this, "user_agree_to_terms", false)) {
            startIntro(0);
        } else if (AppSettings.getBooleanSetting(this, "show_partial_intro", false)) {
            AppSettings.putBooleanPref(this, "show_partial_intro", false);
            startIntro(1);
        } else if (AppSettings.getBooleanSetting(this, "show_accessibility_intro", false)) {
            // The accessibility intro is shown only on API 29 or higher, on eligible devices and
            // while the accessibility service is off; in any other case the pending flag is
            // cleared so the check stops repeating.
            if (AppSettings.isSdkAtLeast(29) && AppSettings.isAndroid10Eligible() &&
                    !AudioSupport.isAccessibilityServiceEnabled(this)) {
                startIntro(2);
            } else {
                AppSettings.putBooleanPref(this, "show_accessibility_intro", false);
            }
        }
    }

    /**
     * Start intro activity
     * @param introSetType intro set for app launching
     */
    private boolean startIntro(final int introSetType) {

        // The intro is started through the UI queue, while finish() below runs at once. onCreate
        // stops once the activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // intro_set_type carries the 0, 1 or 2 chosen by routeToStartupScreen.
                Intent intent = new Intent(MainActivity.this, IntroductionActivity.class);
                intent.putExtra("intro_set_type", introSetType);
                AppSettings.startActivitySafely(MainActivity.this, intent, "MainActivity");
            }
        });

        finish();
        // The result is always true, and routeToStartupScreen ignores it; onCreate checks
        // isFinishing instead.
        return true ;
    }

    /**
     * Creates main activity layout. In case creating the layout failed we disable the drawer
     */
    private void inflateMainLayout() {
        // Only below API 21 is inflation guarded, including NoClassDefFoundError; a failure logs,
        // clears drawerEnabled and loads activity_main_fallback.
        if (DeviceInfo.getSdkVersion() < 21) {
            try {
                setContentView(R.layout.activity_main);
            } catch (Exception | NoClassDefFoundError ex) {
                // disable the drawer
                drawerEnabled = false;
                AppLog.logErrorWithThrowable("MainActivity", "failed to inflate layout loading layout without drawer", ex);
                setContentView(R.layout.activity_main_fallback);
            }
        } else {
            setContentView(R.layout.activity_main);
        }
    }


    /**
     * Create voice recording dialog
     */
    private void showVoiceRecordingDialog() {
        // Builds the naming sheet for the newest alternate entry. The sheet has two panes:
        // constraintLayout with the name field and messageLayout with a message; delete and cancel
        // switch from the first to the second, and OK acts by whichever pane is showing.
        final CallDatabase dbManager = CallDatabase.get(this);
        try {
            dbManager.openWritable();
            final RecordingEntry entry = dbManager.getLatestAlternate();
            final BottomSheetDialog dialog = new BottomSheetDialog(this);
            dialog.setContentView(R.layout.new_voice_recording);
            final ConstraintLayout constraintLayout = dialog.findViewById(R.id.constraintLayout);
            final ConstraintLayout messageLayout = dialog.findViewById(R.id.messageLayout);
            Button playButton = dialog.findViewById(R.id.playButton);


            // The listeners capture the entry read above, so every button acts on that one
            // recording.
            playButton.setOnClickListener(view -> playRecording(entry, view));

            Button okButton = dialog.findViewById(R.id.okButton);


            okButton.setOnClickListener(v -> onOkClicked(messageLayout, entry, dbManager, dialog, v));

            Button cancelButton = dialog.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(v -> onCancelClicked(messageLayout, constraintLayout, dialog, v));

            Button deleteButton = dialog.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(v -> onDeleteClicked(constraintLayout, messageLayout, v));
            dialog.show();
            EditText edit =  dialog.findViewById(R.id.nameText);
            // Focus goes to the name field so typing starts there once the sheet is shown.
            edit.requestFocus();
        } finally {
            // The database is closed in finally, whether or not building the sheet throws.
            dbManager.close();
        }

    }

    /**
     * Only swaps panes; nothing is changed on disk until OK is pressed with the message pane
     * showing.
     */
    private static void onDeleteClicked(ConstraintLayout constraintLayout, ConstraintLayout messageLayout, View v) {
        constraintLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Two-step cancel: from the name pane the first press swaps to the message pane; a press with
     * the name pane already hidden closes the sheet.
     */
    private static void onCancelClicked(ConstraintLayout constraintLayout, ConstraintLayout messageLayout, BottomSheetDialog dialog, View v) {
        if (constraintLayout.getVisibility() == View.VISIBLE) {
            constraintLayout.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
        } else {
            dialog.dismiss();
        }
    }

    private void playRecording(RecordingEntry entry, View v) {
        // play recording
        AppSettings.playRecordingItem(this, entry);
    }

    /**
     * Posted to the UI thread by saveRecording after the executor work ends.
     */
    private void refreshAfterSave() {
        refreshLists();
    }

    private void refreshAfterNamedSave() {
        refreshLists();
    }

    /**
     * Runs on the executor. Wraps the one entry in a list for RecordSettings.deleteRecordings with
     * both flags true, then posts the list refresh back to the UI thread.
     */
    private void saveRecording(RecordingEntry entry, final CallDatabase dbManager) {
        List<RecordingEntry> entries = new LinkedList<>();
        entries.add(entry);
        RecordSettings.deleteRecordings(entries, dbManager, true, true);
        runOnUiThread(this::refreshAfterSave);
    }

    /**
     * Runs on the executor; renames by recording number, then posts the list refresh to the UI
     * thread.
     */
    private void saveNamedRecording(CallDatabase dbManager, RecordingEntry entry, String newName) {
        RecordSettings.renameRecording(this, dbManager, entry.getRecordingNumber(), newName);
        runOnUiThread(this::refreshAfterNamedSave);
    }

    /**
     * Chooses by visible pane: the message pane hands the entry to saveRecording, and the name
     * pane renames it with the typed text. The sheet is dismissed in every case.
     */
    private void onOkClicked(ConstraintLayout messageLayout, RecordingEntry entry, final CallDatabase dbManager, BottomSheetDialog dialog, View v) {
        if (messageLayout.getVisibility() == View.VISIBLE) {
            // save without name
            AppSettings.postToExecutor(this, ()->saveRecording(entry, dbManager));
        } else {
            EditText edit =  dialog.findViewById(R.id.nameText);
            String newName = edit.getText().toString();
            // An empty name skips the rename, yet the sheet still closes below, leaving the entry
            // unchanged.
            if (newName != null && newName.length() > 0) {
                // The entry's origin is set here on the UI thread before the rename is queued.
                entry.setOrigin(newName);
                AppSettings.postToExecutor(this, ()->saveNamedRecording(dbManager, entry, newName));
            }
        }
        dialog.dismiss();
    }

    /**
     * Dismiss handler of message 6. poll drops the queue head, which is the clicked item because
     * only the primary head is ever shown; the zero-message configuration flags are then cleared.
     */
    private void onFirstMessageDismissed(View v) {
        primaryMessages.poll();
        updateMessageView();
        refreshLists();
        AppSettings.setZeroMsgConfiguration(this, false);
        AppSettings.resetZeroSamplesFlags(this);
    }

    /**
     * Click handler of the future message (11): clears show-future-msg, stores the chosen duration
     * index and the current time, then removes the shown head.
     */
    private void onFutureMessageDurationChosen(int nextIndex, View v) {
        AppSettings.putBooleanPref(this, "show-future-msg", false);
        AppSettings.putIntPref(this, "future-msg-duration-index", nextIndex);
        AppSettings.putLongPref(this, "last-future-msg-time", new Date().getTime());
        primaryMessages.poll();
        updateMessageView();
        refreshLists();
    }

    /**
     * Fallback action of the transcript offer: asks the service to download the model, sets stage
     * 1, hides the offer and marks the request so later NOT_DOWNLOADED broadcasts leave it hidden.
     */
    private void onAccessibilityEnableClicked(View v) {
        AccessService.sendModelDownload(this);
        AppSettings.setSrModelStages(this, 1);
        transcriptReady = false;
        transcriptRequested = true;
        refreshMessages();
    }

    /**
     * Only the primary queue is rebuilt; the standard and extra queues keep their items.
     */
    public void refreshMessages() {
        primaryMessages.clear();
        loadMessages();
        updateMessageView();
    }

    /**
     * Update the current msg view to show the top priority message
     */
    public void updateMessageView() {
        // Shows the primary head only when it strictly outranks both other heads. Example: primary
        // order 3 and standard order 5 shows the primary; with both at order 5 the tie goes to the
        // standard queue and the container stays empty.
        EmptyStateItem primary = primaryMessages.peek();
        EmptyStateItem standard = getStandardQueue().peek();
        EmptyStateItem extra = getExtraQueue().peek();

        // Cleared before the checks, so the container is empty whenever the primary queue is empty
        // or loses to another queue.
        msgContainer.removeAllViews();
        // Show the primary message only if it outranks the standard and extra messages
        if (primary != null) {
            if (standard != null && primary.getOrder() >= standard.getOrder()) {
                return;
            }
            if (extra != null && primary.getOrder() >= extra.getOrder()) {
                return;
            }

            View view = primary.createView(null);

            msgContainer.addView(view);
        }
    }

    /**
     * Checks out the message at the front of the message queue
     * @param queueType queue type (standard/extra)
     * @return message or null if none or if a  more important message exists
     */
    public EmptyStateItem peekMessageQueue(int queueType) {
        // Returns the queue head only when it ties with or outranks the primary head, which
        // mirrors updateMessageView's tie rule. Example: standard head order 2 and primary head
        // order 2 returns the standard item; primary order 1 returns null.
        PriorityQueue<EmptyStateItem> queue = getMessageQueue(queueType);
        if (queue == null) {
            return null;
        }
        EmptyStateItem item = queue.peek();

        // check priority against the primary queue
        EmptyStateItem primaryItem = primaryMessages.peek();
        if (item != null &&
                (primaryItem == null || item.getOrder() <= primaryItem.getOrder())) {
            return item;
        }

        return null;
    }

    /**
     * Returns a message queue
     * @param queueType message type (standard,extra)
     */
    public PriorityQueue<EmptyStateItem> getMessageQueue(int queueType) {

        // Only 0 (standard) and 1 (extra) map to a queue; any other type gives null.
        PriorityQueue<EmptyStateItem> queue = null;
        switch (queueType) {
            case 0: {
                queue = getStandardQueue();
                break;
            }
            case 1: {
                queue = getExtraQueue();
                break;
            }
        }
        return queue;
    }

    /**
     * Load messages. To be called onResume to refresh all messages.
     */
    public void loadMessages() {
        // Adds items without clearing, so refreshMessages clears first and onCreate calls it on a
        // fresh queue. Each check builds one message by id and skips it when buildItem returns
        // null.
        getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Recording service turned off: message 1.
        if (!RecordSettings.isServiceRun(this)) {
            EmptyStateItem item = messageManager.buildItem(1);
            if (item != null) {
                primaryMessages.add(item);
            }
        }
        if (RecordSettings.isAdditionalModeEnabled(this)) {
            EmptyStateItem item = messageManager.buildItem(3);
            if (item != null) {
                primaryMessages.add(item);
            }
        }
        // Battery restriction can only be lifted from API 23, so the message is built only there.
        if (DeviceInfo.getSdkVersion() >= 23 && !AppSettings.isBatteryUnrestricted(this)) {
            EmptyStateItem item = messageManager.buildItem(5);
            if (item != null) {
                primaryMessages.add(item);
            }
        }
        // The rest of the checks up to the API 29 block's end apply only on API 29 or higher.
        if (AppSettings.isSdkAtLeast(29)) {
            boolean configApply = AppSettings.getBooleanSetting(this, "apply_android_10_configuration", false);
                if (AppSettings.isSdkAtLeast(29) && configApply &&
                        AudioSupport.isAccessibilityServiceEnabled(this)) {
                    AppSettings.applyVoiceCallPresets(this);
                }
                // Under the zero-samples test, message 6 is shown while its configuration has not
                // been set; once it has been, the audio method is synced instead.
                if (AppSettings.getZeroSamplesTest(this)) {

                    if (!AppSettings.getZeroMsgConfiguration(this)) {

                        // Show message
                        EmptyStateItem item = messageManager.buildItem(6);
                        if (item != null) {
                            item.setClickListener(this::onFirstMessageDismissed);
                            primaryMessages.add(item);
                        }

                    } else {
                        // Apply config
                        AppSettings.syncAudioMethod(this);
                    }
                } else if (!AudioSupport.isAccessibilityServiceEnabled(this) && !AppSettings.getZeroMsgConfiguration(this)) {
                    AppSettings.setZeroMsgConfiguration(this, false);
                    AppSettings.resetZeroSamplesFlags(this);
                }

            if (AppSettings.isWifiPromptNeeded(this)) {
                EmptyStateItem item = messageManager.buildItem(7);
                if (item != null) {
                    primaryMessages.add(item);
                }
            }

            // Built only for flavor code 0, when the message was left pending or is due again.
            if (RecordSettings.getSettings().getFlavorCode() == 0 &&
                    (AppSettings.getBooleanSetting(this, "show-future-msg", false) ||
                            AppSettings.isFutureMsgDue(this))) {

                // Index of the next duration option
                int nextIndex = AppSettings.getIntPref(this, "future-msg-duration-index", 0) + 1;
                // Setting the flag keeps the message on every later load, due or not, until
                // onFutureMessageDurationChosen clears it. Example: a stored index of 0 gives 1,
                // which the click stores, so the next time gives 2.
                AppSettings.putBooleanPref(this, "show-future-msg", true);
                EmptyStateItem item = messageManager.buildItem(11);
                if (item != null) {
                    item.setClickListener((View v) -> onFutureMessageDurationChosen(nextIndex, v));
                    primaryMessages.add(item);
                }
            }


            // The transcript offer has two actions: the fallback starts the model download, while
            // the main click declines it for good by clearing accessibility_transcript_enabled and
            // setting stage 0.
            if (transcriptReady && AppSettings.getBooleanSetting(this, "accessibility_transcript_enabled", true)) {
                EmptyStateItem item = messageManager.buildItem(8);
                if (item != null) {
                    ((ActionMessage)item).setFallbackListener(this::onAccessibilityEnableClicked);
                    item.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppSettings.putBooleanPref(MainActivity.this, "accessibility_transcript_enabled", false);
                            primaryMessages.poll();
                            updateMessageView();
                            refreshLists();
                            AppSettings.setSrModelStages(MainActivity.this, 0);
                        }
                    });
                    primaryMessages.add(item);
                }
            }

            // Rating banner state: 0 none, 1 rating message 90, 2 feedback message 91. Example:
            // counter 400 with the default threshold 400 moves state 0 to 2, so the feedback
            // message is built on this same load.
            int counter = AppSettings.getIntPref(this, "rate_counter", 0);

            if (AppSettings.getIntPref(this, "rate_header_state", 0) == 0 &&
                    counter >= AppSettings.getIntPref(this, "rate_counter_threshold", 400)) {
                AppSettings.putIntPref(this, "rate_header_state", 2);   // Show feedback msg
            }

            // Both banners re-read the state, so at most one of 90 and 91 is built per load.
            if (AppSettings.getIntPref(this, "rate_header_state", 0) == 1) {
                EmptyStateItem item = messageManager.buildItem(90);
                if (item != null) {
                    ((RatingMessage)item).setFallbackListener(this::onRateYesClicked);
                    item.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            primaryMessages.poll();
                            updateMessageView();
                            refreshLists();
                        }
                    });
                    primaryMessages.add(item);
                }
            }

            if (AppSettings.getIntPref(this, "rate_header_state", 0) == 2) {
                EmptyStateItem item = messageManager.buildItem(91);
                if (item != null) {
                    ((FeedbackMessage)item).setFallbackListener(this::onRateNoClicked);
                    item.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            primaryMessages.poll();
                            updateMessageView();
                            refreshLists();
                        }
                    });
                    primaryMessages.add(item);
                }
            }

        }

        // The click here removes the message only from the current queue; the preference stays
        // set, so the next refreshMessages builds it again while the auto-start check is still
        // needed.
        if (Boolean.valueOf(AppSettings.getBooleanSetting(this,
                "bat-optimization-message-visible", true)) &&
                AppSettings.needsAutoStartCheck(this)) {
            EmptyStateItem item = messageManager.buildItem(10);
            if (item != null) {
                item.setClickListener((View v) -> {
                    primaryMessages.poll();
                    updateMessageView();
                    refreshLists();
                });
                primaryMessages.add(item);
            }
        }

        // Dismissing clears bluetooth_message_flag, so later loads no longer build message 50.
        if (prefs.getBoolean("bluetooth_message_flag", false)) {
            EmptyStateItem item = messageManager.buildItem(50);
            if (item != null) {
                item.setClickListener((View v) -> {
                    AppSettings.putBooleanPref(this, "bluetooth_message_flag", false);
                    primaryMessages.poll();
                    updateMessageView();
                    refreshLists();
                });
                primaryMessages.add(item);
            }
        }

        // Same pattern as above for the wifi-calling message 60 and its preference.
        if (prefs.getBoolean("usr_msg_wifi_calling_visible", false)) {
            EmptyStateItem item = messageManager.buildItem(60);
            if (item != null) {
                item.setClickListener((View v) -> {
                    AppSettings.putBooleanPref(this, "usr_msg_wifi_calling_visible", false);
                    primaryMessages.poll();
                    updateMessageView();
                    refreshLists();
                });
                primaryMessages.add(item);
            }
        }

    }

    /**
     * Adds a standard message while its welcome header is marked shown. The click clears the
     * header flag and removes that exact item, since it may not be the queue head. Returns true
     * whenever the flag is set, even if buildItem gave null; getStandardQueue ignores the result.
     */
    private boolean addOptionalMessage(EmptyStateBuilder builder, int key, int messageId) {
        if (WelcomeHeaders.isWelcomeHeaderShown(this, key)) {
            EmptyStateItem item = builder.buildItem(messageId);
            if (item != null) {
                item.setClickListener((View v) -> {
                    WelcomeHeaders.setWelcomeHeaderShown(this, key, false);
                    standardMessages.remove(item);
                    updateMessageView();
                    refreshLists();
                });
                standardMessages.add(item);
            }
            return true;
        }
        return false;
    }

    /**
     * Passes the action code to UtilsIntentService; onCreate uses action 10 after
     * consumePendingCheck.
     */
    private void startUtilsService(int action) {
        getResources();
        Intent intent = new Intent(this, UtilsIntentService.class);
        intent.putExtra("action", action);
        AppSettings.startServiceCompat(this, intent);
    }

    /**
     * Message-only dialog; both the OK and dismiss handlers are empty, so closing it has no other
     * effect.
     */
    public static class PolicyChangesDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.policy_changes_txt)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create();
        }

    }

    private void updateRecordingControls(int mode) {
        switch (mode) {
            // Mode 2: the pause button shows a record icon; if the controls were hidden, as when
            // mode 2 arrives without an earlier 1, they are shown first, then the timer blinks.
            case 2: {
                // update pause button
                pauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_fiber_manual_record_24));
                if (pauseButton.getVisibility() != View.VISIBLE) {
                    recordButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_stop_24));
                    recordButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    timeTextView.setVisibility(View.VISIBLE);
                }
                startPauseBlink();
                break;
            }
            // Mode 1 resets the timer to 0:00 and stops any blink from a pause.
            case 1: {
                pauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_pause_24));
                recordButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_stop_24));
                pauseButton.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                timeTextView.setText("0:00");
                timeTextView.setVisibility(View.VISIBLE);
                stopPauseBlink();
                break;
            }
            // Mode 0 resets the controls and resets every created fragment. The naming dialog
            // opens only when the previous mode was 1 or 2, so the first 0 after start, or a
            // repeated 0, shows nothing.
            case 0: {
                recordButton.setImageDrawable(ContextCompat.getDrawable(this, 2131230949));
                pauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_pause_24));
                recordButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                timeTextView.setText("0:00");
                timeTextView.setVisibility(View.GONE);
                pagerAdapter.refreshAllFragments();
                if (currentRecordingState != 0) {
                    showVoiceRecordingDialog();
                }
                stopPauseBlink();
                break;
            }
        }
        // Stored after the switch so the mode-0 branch can still compare against the previous
        // mode.
        currentRecordingState = mode;
        // The toolbar is shown when it is not limited to the voice tab, or the pager is at
        // position 2, or the mode is recording (1) or paused (2).
        voiceRecorderToolbar.setVisibility(!showOnlyInVoiceTab || pager.getCurrentItem() == 2 ||
                mode == 1 ||
                mode == 2 ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Check that the manifest has the correct package name and non debuggable
     */
    private void checkAppIntegrity() {
        // Shows a warning when the running package name differs from the cached one, and another
        // when neither the manifest debuggable flag nor BuildConfig.DEBUG is set.
        if (!getPackageName().equals(RecordSettings.getCachedPackageName(getApplicationContext()))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("WRONG PACKAGE NAME !!!!! Please check the manifest").create().show();
        }

        // Is debuggable?
        boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (!isDebuggable && !com.solsalia.callrecorderpro.BuildConfig.DEBUG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("DUEBUG CHECK IS NOT WORKING !!!!! Please enable it and crate a new APK!!!!!!!").create().show();
        }

    }

    /**
     * The OK button opens cloud settings with the given login key; Later and dismiss do nothing.
     * The caller makes it non-cancelable.
     */
    public static class CloudAuthDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.dropbox_request_auth)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            CloudUtils.openCloudSettings(requireContext(), "cloud.dropbox.login");
                        }
                    })
                    .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
        }

    }


    private void showCloudAuthDialog() {
        // The auth dialog appears only when the stored auth secret preference is non-empty.
        String secret = PreferenceManager.getDefaultSharedPreferences(this).getString("dropbox_auth_secret","");
        if (secret != null && secret.length() > 0) {
            CloudAuthDialog editNameDialogFragment = new CloudAuthDialog();
            editNameDialogFragment.setCancelable(false);
            editNameDialogFragment.show(getSupportFragmentManager(), "Cloud Auth Dialog");
        }
    }
    private void showPolicyChangesDialog() {
        // One-shot: the flag is cleared before the dialog shows, so it appears on one launch only.
        if (AppSettings.getBooleanSetting(this, "show_app_folder_intro", false)) {
            AppSettings.putBooleanPref(this, "show_app_folder_intro", false);
            // Show dialog
            PolicyChangesDialog editNameDialogFragment = new PolicyChangesDialog();
            editNameDialogFragment.setCancelable(false);
            editNameDialogFragment.show(getSupportFragmentManager(), "Policy Changes Dialog");
        }
    }


    private void showCallRecordingDisabledDialog() {
        // Show dialog for recording disabled
        if (!dialogShown &&
                !RecordSettings.isServiceRun(this)) {
            dialogShown = true;
            PreferenceManager.getDefaultSharedPreferences(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = String.format("%s", getResources().getString(R.string.call_recording_is_not_enabled));
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // save the setting
                            RecordSettings.setServiceRun(MainActivity.this, true);
                            RecordingNotification.getInstance().dismissNewCallNotification(MainActivity.this);
                            dialogShown = false;
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialogShown = false;
                        }
                    });

            // make sure dialog is showing
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Rating and feedback fallbacks only rebuild the primary queue, so the banner follows whatever
     * state they left in preferences.
     */
    private void onRateYesClicked(View v) {
        refreshMessages();
    }

    private void onRateNoClicked(View v) {
        refreshMessages();
    }

    /**
     * Main pager adapter. Manages the pages of the main screen
     */
    public class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * Stores the fragment class and arguments so getItem can create each page on demand.
         */
        final class PageInfo {
            private final Class<?> pageClass;
            private final Bundle pageArgs;

            PageInfo(Class<?> pageClass, Bundle args) {
                this.pageClass = pageClass;
                this.pageArgs = args;
            }
        }

        private final Context context;
        private final ViewPager viewPager;
        private final ArrayList<PageInfo> fragmentInfos = new ArrayList<PageInfo>();
        /**
         * Sized by totalPages (5 from onCreate) and filled by getItem; a slot stays null until the
         * pager asks for that position, so every reader checks for null.
         */
        private Fragment[] fragments;



        /**
         * The constructor sets itself as the pager's adapter and page listener, and sets the first
         * page's title if the label exists.
         */
        public MainPagerAdapter(Activity activity, ViewPager viewPager, int totalPages) {
            super(((MainActivity)activity).getSupportFragmentManager());
            fragments = new Fragment[totalPages];
            context = activity;
            this.viewPager = viewPager;
            this.viewPager.setAdapter(this);
            this.viewPager.addOnPageChangeListener(this);
            if (titleLabel != null) {
                titleLabel.setText(getPageTitle(0));
            }
        }

        @Override
        public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            // Each scroll step tells the fragment at the scrolled position to stop its list
            // action.
            ListActionListener listener = (ListActionListener)fragments[pos];
            if (listener != null) {
                listener.onActionStop();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 1 is ViewPager.SCROLL_STATE_DRAGGING: when a drag begins, the current page's
            // fragment gets onActionStart.
            if (state == 1) {
                int pos = pager.getCurrentItem();
                ListActionListener listener = (ListActionListener)fragments[pos];
                if (listener != null) {
                    listener.onActionStart();
                }
            }
        }

        @Override
        public void onPageSelected(int pos) {
            pageIndex = pos;
            // The title follows the page shown, also before its fragment exists
            if (titleLabel != null) {
                titleLabel.setText(getPageTitle(pos));
            }
            // Created fragments other than the selected one get onCompleted; the selected one gets
            // onRestoreState(null). The bottom navigation and toolbar are synced only when the
            // selected page's fragment exists.
            for (int i = 0; i < fragments.length; i++) {
                ListActionListener listener = (ListActionListener)fragments[i];
                if (listener != null)  {
                    if (i != pos) {
                        listener.onCompleted();
                    } else {
                        listener.onRestoreState(null);
                        if (bottomNavigation != null) {
                            int id = R.id.bottom_menu_more;
                            // Maps the position to a menu id; position 3 stays on "more" when
                            // there is no clips tab.
                            switch (pos) {
                                case 0: {
                                    id = R.id.bottom_menu_inbox;
                                    break;
                                }
                                case 1: {
                                    id = R.id.bottom_menu_saved;
                                    break;
                                }
                                case 2: {
                                    id = R.id.bottom_menu_voice;
                                    break;
                                }
                                case 3: {
                                    if (RecordSettings.hasClipsTab()) {
                                        id = R.id.bottom_menu_clips;
                                    }
                                    break;
                                }
                                case 4: {
                                    id = R.id.bottom_menu_more;
                                    break;
                                }
                                default: {
                                    id = R.id.bottom_menu_inbox;
                                }
                            }
                            if (voiceRecorderToolbar != null) {
                                // Unlike updateRecordingControls, this uses isMediaPlaying to keep
                                // the toolbar visible during a recording.
                                voiceRecorderToolbar.setVisibility(!showOnlyInVoiceTab || (pos == 2) || isMediaPlaying() ? View.VISIBLE : View.GONE);
                            }
                            bottomNavigation.setSelectedItemId(id);
                        }
                    }
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Creates the page from its stored class and arguments and keeps it in fragments so
            // listeners can reach it later.
            PageInfo info = fragmentInfos.get(position);
            Fragment newFragment = Fragment.instantiate(context, info.pageClass.getName(), info.pageArgs);
            // save the fragment
            fragments[position] = newFragment;
            return newFragment;
        }

        /**
         * Pages take positions in the order addPage is called, so onCreate's call order fixes the
         * tab layout.
         */
        public void addPage(Class<?> clss, Bundle args) {
            PageInfo info = new PageInfo(clss, args);
            fragmentInfos.add(info);
            notifyDataSetChanged();
        }

        @Override
        public String getPageTitle(int position) {
            String displayName = "";
            // Positions 0 to 4 have titles; any other position gives an empty string.
            switch (position) {
                case 0: {
                    displayName = context.getResources().getString(R.string.inbox);
                    break;
                }
                case 1:
                    displayName = context.getResources().getString(R.string.saved);
                    break;
                case 2:
                    displayName = context.getResources().getString(RecordSettings.hasVoiceTab() ? R.string.voice : R.string.more);
                    break;
                case 3:
                    displayName = context.getResources().getString(RecordSettings.hasClipsTab() ? R.string.clips : R.string.more);
                    break;
                case 4:
                    displayName = context.getResources().getString(R.string.more);
                    break;
            }
            return displayName;
        }

        /**
         * Posts onReset to each created fragment through runOnUiThread, so it also works when
         * called off the UI thread.
         */
        public void refreshAllFragments() {
            for (int i = 0; i < fragments.length; i++) {
                final ListActionListener listener = (ListActionListener) fragments[i];
                if (listener != null)  {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReset();
                        }
                    });
                }
            }
        }

        @Override
        public int getCount() {
            return fragmentInfos.size();
        }
    }

    @Override
    public boolean shouldOpenSearch(int item) {
        switch (item) {
            case 1: {
                boolean result = searchOpened;
                searchOpened = false;
                return result;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When an intro starts, finish() has been called and the rest of onCreate is skipped.
        routeToStartupScreen();
        // routeToStartupScreen may have called finish() to start an intro; nothing below may run
        // for a finishing activity.
        if (isFinishing()) {
            return;
        }

        // Licensed builds take defaults from preferences_pro; the false argument makes this fill
        // only values not yet set.
        if (RecordSettings.getSettings().isLicensed()) {
            PreferenceManager.setDefaultValues(this, R.xml.preferences_pro, false);
        } else {
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        }

        currentInstance = this;
        AppSettings.setAppRunning(true);
        inflateMainLayout();

        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        toolbar.setLogo(AppSettings.getThemeResourceId(this, R.attr.main_logo));

        titleLabel = findViewById(R.id.titleLable);

        // Find the view pager that will allow the user to swipe
        // between fragments
        pager = (ViewPager) findViewById(R.id.viewPager);
        // Five fragment slots are reserved whatever the number of tabs actually added.
        pagerAdapter =
                new MainPagerAdapter(this, pager, 5);

        // create bundle to pass arguments
        Bundle args = new Bundle();

        // Inbox tab
        args.putInt("type", 0);
        args.putString("name", "Inbox");
        pagerAdapter.addPage(RecordingListFragment.class, args);

        // Saved tab
        args = new Bundle();
        args.putInt("type", 1);
        args.putString("name", "Saved");
        pagerAdapter.addPage(RecordingListFragment.class, args);

        // A fresh bundle; it stays in args for the options page when neither optional tab is
        // added.
        args = new Bundle();
        if (RecordSettings.hasVoiceTab()) {
            args.putInt("type", 7);
            args.putString("name", "Voice");
            pagerAdapter.addPage(RecordingListFragment.class, args);
        }
        if (RecordSettings.hasClipsTab()) {
            args = new Bundle();
            args.putInt("type", 6);
            args.putString("name", "Clips");
            pagerAdapter.addPage(RecordingListFragment.class, args);
        }

        // The options page gets whichever bundle args holds last: the Voice or Clips bundle when
        // those tabs exist, or the empty one otherwise.
        pagerAdapter.addPage(MainOptionsFragment.class, args);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            // the menu lists every tab: keep only those of this flavor
            if (!RecordSettings.hasVoiceTab()) bottomNavigation.getMenu().removeItem(R.id.bottom_menu_voice);
            if (!RecordSettings.hasClipsTab()) bottomNavigation.getMenu().removeItem(R.id.bottom_menu_clips);
            bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    int position = 0;
                    switch (menuItem.getItemId()) {
                        case R.id.bottom_menu_inbox:
                            pager.setCurrentItem(0);
                            return true;
                        case R.id.bottom_menu_saved:
                            pager.setCurrentItem(1);
                            return true;
                        case R.id.bottom_menu_voice:
                            pager.setCurrentItem(2);
                            return true;
                        case R.id.bottom_menu_clips:
                            // Clips sits at position 3 behind the voice tab, or at 2 without it.
                            pager.setCurrentItem(RecordSettings.hasVoiceTab() ? 3 : 2);
                            return true;

                        // The "more" position depends on which optional tabs exist. Both tabs give
                        // 4, one of them gives 3, and neither gives 2.
                        case R.id.bottom_menu_more: {
                            if (RecordSettings.hasClipsTab()) {
                                if (RecordSettings.hasVoiceTab()) {
                                    position = 4;
                                } else {
                                    position = 3;
                                }
                            } else {
                                position = RecordSettings.hasVoiceTab() ? 3 : 2;
                            }
                            pager.setCurrentItem(position);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // Set again now that all pages are added; the constructor had set the adapter first.
        pager.setAdapter(pagerAdapter);

        // Prepare audio support once the terms were accepted
        if (AppSettings.getBooleanSetting(this, "user_agree_to_terms", false)) {
            // Initial permissions are requested only after the terms were accepted.
            AudioSupport.requestInitialPermissions(this);
        }

        // Runs after the pages exist so a widget intent can select its tab.
        handleIntent(getIntent());

        // Load transcripts
        Thread t = new Thread(new TranscriptLoader(this));
        t.start();

        checkAppIntegrity();

        // dismiss first call notification
        RecordingNotification.getInstance().dismissNewCallNotification(this);

        // Not shown on first run.
        if (!RecordSettings.isFirstRun(this)) {
            showCallRecordingDisabledDialog();
        }
        // Setup message management. Messages are displayed on EmptyState
        msgContainer = (ViewGroup)findViewById(R.id.msgContainer);
        // Setup priority queue for primary messages. The queue mediates priority resolution between
        // primary messages and extra/standard messages (extra and standard messages are prioritized
        // against each other
        primaryMessages = new PriorityQueue<>();

        // The container, queue and builder must all exist before loadMessages and
        // updateMessageView run.
        messageManager = new EmptyStateBuilder(this);
        loadMessages();
        updateMessageView();

        // consumePendingCheck gates starting the utilities service with action 10.
        if (AppSettings.consumePendingCheck()) {
            startUtilsService(10);
        }

        showCloudAuthDialog();

        // Built-in recorder paths are prepared only in recording mode 2 and while no recording
        // notification is active.
        if (!RecordingNotification.active &&
                (AppSettings.getIntPref(this, "recording_mode", 1) == 2)) {
            // prepare the builtin recorder
            BuiltInRecorderPaths.initialize(this);

        }

        // refresh cloud services
        if (AudioSupport.hasCloudStorage(this)) {
            SyncService.startWithAction(this, 1);
        }

        if (RecordSettings.isMigratedToInternalStorage(this)) {
            Log.d("MainActivity", "Run data migration");
            SyncService.requestMigration(this);
        }


        showPolicyChangesDialog();
        // Read here and re-read in onResume, which updates the toolbar only when the value
        // changed.
        showOnlyInVoiceTab = AppSettings.getBooleanSetting(this, "show_only_in_voice_tab", false);
        voiceRecorderToolbar = findViewById(R.id.voiceRecorderToolbar);
        // The toolbar is optional in the layout; its buttons are looked up and wired only when it
        // exists.
        if (voiceRecorderToolbar != null) {

            pauseButton = findViewById(R.id.pauseButton);
            pauseButton.setOnClickListener((View v) -> onPauseClicked(v));
            timeTextView = findViewById(R.id.timeTextView);
            recordButton = findViewById(R.id.recordButton);
            recordButton.setOnClickListener((View v) -> onRecordClicked(v));
        }
        // Back from any later page returns to the first page; back on the first page finishes the
        // activity.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(0);
                } else {
                    finish();
                }
            }
        });


    }

    @Override
    public boolean isActive() {
        // This screen always reports inactive to HostActivity.
        return false;
    }

    private void handleIntent(Intent intent) {
        // An intent without an action changes nothing. Any action other than the three widget
        // actions still opens the inbox, and the search action also sets searchOpened for the
        // Saved list.
        String intentName = intent.getAction();
        if (intentName == null) {
            return;
        }
        AppLog.logDebug("MainActivity", intentName);
        int tabIndex = 0;
        int id = R.id.bottom_menu_more;
        if (intentName.equals("com.callrecorder.widget.saved")) {
            tabIndex = 1;
        } else if (intentName.equals("com.callrecorder.widget.inbox")) {
            tabIndex = 0;
        } else if (intentName.equals("com.callrecorder.widget.search.saved")) {
            searchOpened = true;
            tabIndex = 1;
        }

        switch (tabIndex) {
            case 0: {
                id = R.id.bottom_menu_inbox;
                break;
            }
            case 1: {
                id = R.id.bottom_menu_saved;
                break;
            }
            case 2: {
                id = R.id.bottom_menu_voice;
                break;
            }
            case 3: {
                if (RecordSettings.hasClipsTab()) {
                    id = R.id.bottom_menu_clips;
                }
                break;
            }
            case 4: {
                id = R.id.bottom_menu_more;
                break;
            }
            default: {
                id = R.id.bottom_menu_inbox;
            }
        }
        // The pager and bottom navigation are both set, because onPageSelected syncs the menu only
        // when the page's fragment exists.
        pager.setCurrentItem(tabIndex);
        if (bottomNavigation != null) {
            bottomNavigation.setSelectedItemId(id);
        }

    }

    @Override
    protected void onStart() {
        // The message builder's display state is reset before the superclass start runs.
        messageManager.setDisplayState(0);
        super.onStart();
    }

    private PriorityQueue<EmptyStateItem> getStandardQueue() {
        // Built once. Message 9 is added only when the device lacks call recording support, the
        // accessibility service is off and the zero-message configuration is set; message 40
        // depends only on its header flag.
        if (standardMessages == null) {
            standardMessages = new PriorityQueue<>();

            PreferenceManager.getDefaultSharedPreferences(this);

            EmptyStateBuilder messageManager = new EmptyStateBuilder(this);
            if (!AudioSupport.supportsCallRecording() && !AudioSupport.isAccessibilityServiceEnabled(this) && AppSettings.getZeroMsgConfiguration(this)) {
                addOptionalMessage(messageManager, WelcomeHeaders.HEADER_ONE, 9);
            }

            addOptionalMessage(messageManager, WelcomeHeaders.HEADER_TWO, 40);
        }
        return standardMessages;
    }

    private PriorityQueue<EmptyStateItem> getExtraQueue() {
        if (extraMessages == null) {
            extraMessages = new PriorityQueue<>();
        }
        return extraMessages;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is handled before the superclass call, using the existing pager.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The refresh item is added only when the superclass created the menu, and it is visible
        // only with a non-null, authenticated rateState.
        if (result) {
            MenuItem refresh = menu.add(0, R.id.action_sync, 10, R.string.refresh);

            if (rateState != null && rateState.isAuthenticated()) {
                refresh.setVisible(true);
            } else {
                refresh.setVisible(false);
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_sync) {
            // Sync starts only when authenticated; the item still goes to the superclass either
            // way.
            if (rateState != null && rateState.isAuthenticated()) {
                SyncService.startWithAction(this, 1);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
    }

    @Override
    public void onPause() {
        // Mirrors onResume: unregisters only a receiver that was registered and unbinds the media
        // connection. The listeners are cleared so the connection stops calling back into this
        // activity.
        if (receiverRegistered) {
            unregisterReceiver(transcriptReceiver);
            receiverRegistered = false;
        }
        if (mediaConnection != null) {
            unbindService(mediaConnection);
            mediaConnection.setListener(null);
            mediaConnection.setStateListener(null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration depends on recording being enabled. RECEIVER_NOT_EXPORTED exists from API
        // 33 and limits delivery to this app's broadcasts. The state query sent afterwards gets
        // its answer through this receiver.
        IntentFilter filter = new IntentFilter("solsalia.callrecorder.custom.intent.TRANSCRIPT");
        if (AppSettings.isRecordingEnabled(this)) {
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(transcriptReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(transcriptReceiver, filter);
            }
            receiverRegistered = true;
            AccessService.sendModelStateQuery(this);
        } else {
            // With recording disabled, both transcript flags are cleared so the offer is not
            // built.
            transcriptReady = false;
            transcriptRequested = false;
        }

        // The primary messages are rebuilt on every resume, which picks up preference changes made
        // elsewhere.
        runOnUiThread(this::refreshOnResume);
        if (RecordingNotification.active) {
            RecordingEvents.getInstance().show(this);
        }
        Intent intent;
        // The media service is bound only when the voice tab exists, with a new connection on each
        // resume; otherwise the connection is cleared so isMediaPlaying reports false.
        if (RecordSettings.hasVoiceTab()) {
            intent = new Intent(this, MediaService.class);
            mediaConnection = new MediaServiceConnection();
            mediaConnection.setListener(this);
            mediaConnection.setStateListener(this);
            bindService(intent, mediaConnection, BIND_AUTO_CREATE);
        } else {
            mediaConnection = null;
        }

        if (voiceRecorderToolbar != null) {
            boolean newValue = AppSettings.getBooleanSetting(this, "show_only_in_voice_tab", false);
            // The toolbar visibility is recomputed only when the preference changed since it was
            // last read.
            if (newValue != showOnlyInVoiceTab) {
                showOnlyInVoiceTab = newValue;
                voiceRecorderToolbar.setVisibility(!showOnlyInVoiceTab || pager.getCurrentItem() == 2 || isMediaPlaying() ? View.VISIBLE : View.GONE);
            }
        }

    }

    private void refreshOnResume() {
        refreshMessages();
    }

    private boolean isMediaPlaying() {
        // Reports the recorder's recording state; false when unbound or when no controls are
        // available.
        if (mediaConnection != null) {
            MediaPlayer2 player = mediaConnection.getControls();
            if (player != null) {
                return player.isRecording();
            }
        }
        return false;
    }

    @Override
    public void onProgress(PlaybackInfo info) {

    }

    @Override
    public void onProgress(long pos) {
        // pos is treated as whole seconds: updateTimer multiplies by 1000 before formatting, so
        // pos 75 is formatted as 75000 ms.
        runOnUiThread(()->updateTimer(pos));
    }

    private void updateTimer(long pos) {
        String text = AppSettings.formatDurationHms(pos * 1000L);
        timeTextView.setText(text);
    }

    private void onPauseClicked(View v) {
        // Acts only with a connected service and an active recording, and only pauses; resuming is
        // not done here.
        if (mediaConnection.getService() == null) {
            return;
        }
        if (mediaConnection.getControls().isRecording()) {
            mediaConnection.getControls().pauseMedia();
        }
    }
    private void startPauseBlink() {
        // The timer blinks while paused; stopPauseBlink clears it for modes 0 and 1.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pause_blink);
        timeTextView.startAnimation(animation);
    }

    private void stopPauseBlink() {
        timeTextView.clearAnimation();
    }
    private void onRecordClicked(View v) {
        // Ignored until the service is connected. While recording, a press stops and jumps to
        // position 2; otherwise recording starts with a callback that supplies the file name and
        // directory.
        if (mediaConnection.getService() == null) {
            return;
        }
        if (mediaConnection.getControls().isRecording()) {
            mediaConnection.getControls().stopMedia();
            pager.setCurrentItem(2);
        } else {
            mediaConnection.getControls().startRecording(new RecordingCallInfo() {
                @Override
                public String getFileName() {
                    // Builds a voice file path and keeps only its base name: the file name is cut
                    // at its last dot, so "name.ext" gives "name".
                    String filename = AudioRecorder.buildVoiceFilePath(
                            MainActivity.this, "", 2);
                    File f = new File(filename);
                    String unique_file_name = f.getName();
                    int pos = unique_file_name.lastIndexOf('.');
                    return unique_file_name.substring(0,pos); // return name without extension;

                }
                @Override
                public String getDirectory() {
                    return AppSettings.getVoiceDirectory(MainActivity.this);
                }

                @Override
                public CallInfo getCallInfo() {
                    // No call is attached to a voice recording.
                    return null;
                }
            });
        }
    }

    @Override
    public void onStateChanged(int mode) {
        // Modes 0 to 2 are passed to the UI thread; runOnUiThread runs at once when already on it
        // and posts otherwise. Any other mode is ignored.
        switch (mode) {
            case 0:
            case 1:
            case 2: {
                runOnUiThread(()->updateRecordingState(mode));
                break;
            }
        }
    }

    private void updateRecordingState(int mode) {
        updateRecordingControls(mode);
    }

    @Override
    protected void refreshLists() {
        pagerAdapter.refreshAllFragments();
    }
}
