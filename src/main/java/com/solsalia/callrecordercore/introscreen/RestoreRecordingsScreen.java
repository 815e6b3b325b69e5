/*
 * Optional intro page for restoring a saved recording list. It starts complete, swipeable both
 * ways, with a skip button. Tapping restore shows the restore confirmation dialog from the
 * preferences screen, but only when ensureBackupPermissions returns true. disableRestoreButton
 * switches the page's main button to next and greys out the restore button.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.introscreen.IntroPageManager.ButtonType;
import com.solsalia.callrecordercore.preferences.MoreOptionsPreferenceFragment;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeMode;
import com.solsalia.callrecorderpro.R;

import app.recordings.AudioSupport;

public class RestoreRecordingsScreen extends IntroPage {

    private Button restoreButton = getView().findViewById(R.id.button_restore_recording_list);

    public RestoreRecordingsScreen(final AppCompatActivity activity, View view, int position, int pageCount, int mode) {
        super(activity, view, SwipeMode.ALL, ButtonType.SKIP, position, pageCount, mode);
        complete = true;

        if (restoreButton != null){
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When ensureBackupPermissions returns false, the tap does nothing else and no
                    // dialog is shown.
                    if (AudioSupport.ensureBackupPermissions(activity)) {
                        MoreOptionsPreferenceFragment.RestoreConfirmDialogFragment dialogFragment =
                                new MoreOptionsPreferenceFragment.RestoreConfirmDialogFragment();
                        // "restore" is the tag the fragment manager stores the dialog under.
                        dialogFragment.show(activity.getSupportFragmentManager(), "restore");
                    }
                }
            });
        }
    }

    /**
     * Sets buttonType to NEXT, and alongside setEnabled(false) applies a disabled background and a
     * grey text colour to the restore button.
     */
    public void disableRestoreButton() {
        buttonType = ButtonType.NEXT;
        if (restoreButton != null) {
            restoreButton.setEnabled(false);
            restoreButton.setBackgroundResource(R.drawable.intro_button_background_disabled);
            restoreButton.setTextColor(context.getResources().getColor(R.color.material_grey_100));
        }
    }
}
