/*
 * Optional intro page for the overlay permission. It is complete from the start, always allows
 * swiping, and its button notifies the link listener before opening the overlay settings screen.
 * No code here checks whether the permission was granted.
 */
package com.solsalia.callrecordercore.introscreen;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeMode;
import com.solsalia.callrecorderpro.R;

import app.recordings.OverlayControlsController;

public class OverlayPermissionScreen extends IntroPage {

    private Button overlayButton = getView().findViewById(R.id.button_overlay_permission);

    public OverlayPermissionScreen(final AppCompatActivity activity, View view, int position, int pageCount, int mode) {
        // SwipeMode.ALL together with complete true lets the user pass this page in either
        // direction.
        super(activity, view, SwipeMode.ALL, position, pageCount, mode);
        complete = true;

        if (overlayButton != null){
            overlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linkListener.onLinkOpened();
                    OverlayControlsController.openOverlaySettings(activity);
                }
            });
        }
    }

    @Override
    public boolean isSwipeAllowed() {
        return true;
    }
}
