/*
 * Builds an intro page that marks itself complete, allows swiping in every direction, and wires an
 * optional info link. A tap on the link first notifies the activity's LinkListener and then opens
 * a help page in a browser through AppSettings.startActivitySafely.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecorderpro.R;

public class CallLogPermissionIntro extends IntroPage {
    /**
     * Field initializers run after the superclass constructor returns, so getView() already holds
     * the inflated page view here. The result is null when the layout has no info_link view, which
     * the constructor checks before adding the listener.
     */
    private TextView infoLink = getView().findViewById(R.id.info_link);

    public CallLogPermissionIntro(AppCompatActivity activity, View v, int position, int pageCount, int introType) {
        super(activity, v, CustomViewPager.SwipeMode.ALL, position, pageCount, introType);
        complete = true;

        setupLayout();

        if (infoLink != null) {
            infoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linkListener.onLinkOpened();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/call-log-permissions-change"));
                    AppSettings.startActivitySafely(context, i, "CallLogPermissionIntroManager");
                }
            });
        }
    }

    @Override
    public boolean isSwipeAllowed() {
        return true;
    }

    public void setupLayout() {
    }
}
