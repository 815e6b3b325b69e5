/*
 * Intro page for the call and recording runtime permissions. Its button notifies the permissions
 * listener and requests the initial permission set; when requestInitialPermissions returns false,
 * the app's system settings page is opened instead. checkPermissionState runs at construction and
 * can run again to unlock rightward swiping once either permission group is granted. Swiping
 * itself requires recording permissions.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeMode;
import com.solsalia.callrecorderpro.R;

import app.recordings.AudioSupport;

public class GivePermissionsScreen extends IntroPage {

    private Button permissionsButton = getView().findViewById(R.id.button_give_permissions);

    public GivePermissionsScreen(final AppCompatActivity activity, View view, int position, int pageCount, int mode) {
        // Uses the IntroPage constructor that takes no button type; the page starts locked with
        // SwipeMode.NONE.
        super(activity, view, SwipeMode.NONE, position, pageCount, mode);
        checkPermissionState();
        if (permissionsButton != null){
            permissionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionsListener.onPermissionsRequested();
                    if (!AudioSupport.requestInitialPermissions(activity)) {
                        AppSettings.openAppSettings(activity);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when neither group is granted. Otherwise it unlocks swiping, and complete stays
     * true only while call permissions are missing; for example, recording granted and call denied
     * gives complete true.
     */
    public void checkPermissionState() {
        if (AudioSupport.hasCallPermissions(context) ||
                AudioSupport.hasRecordingPermissions(context)) {

            swipeMode = SwipeMode.RIGHT;
            complete = !AudioSupport.hasCallPermissions(context);
            refreshListener.refresh();
        }
    }

    /**
     * The button stays enabled until call permissions are held, even when recording permissions
     * alone are granted.
     */
    public void updateButtonEnabled() {
        if (permissionsButton != null) {
            if (AudioSupport.hasCallPermissions(context)) {
                permissionsButton.setEnabled(false);
            } else {
                permissionsButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean isSwipeAllowed() {
        if (AudioSupport.hasRecordingPermissions(context)) {
            return true;
        } else {
            return false;
        }
    }
}
