/*
 * Intro page that shows the user agreement, with an agree button and swiping locked. In legacy
 * mode the app icon is replaced with the shortcut drawable. The agreement text comes from an HTML
 * string resource chosen by the app's package name, and LinkMovementMethod makes the links in it
 * tappable.
 */
package com.solsalia.callrecordercore.introscreen;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.introscreen.IntroPageManager.ButtonType;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeMode;
import com.solsalia.callrecorderpro.R;

public class UserAgreementScreen extends IntroPage {

    public UserAgreementScreen(final AppCompatActivity activity, View view, int position, int pageCount, int mode) {

        // SwipeMode.NONE stops the user from swiping past the agreement.
        super(activity, view, SwipeMode.NONE, ButtonType.AGREE, position, pageCount, mode);

        if (RecordSettings.legacyModeEnabled) {
            ImageView appIcon = view.findViewById(R.id.app_icon);
            if (appIcon != null) {
                appIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_shortcut));
            }
        }

        TextView useragreement = view.findViewById(R.id.user_agreement);
        if (useragreement != null) {
            // A build with the package name checked here gets the alternate agreement string, and
            // every other package gets the default one.
            if (context.getPackageName().equals("com.solsalia.callrecordernxt")) {
                useragreement.setText(Html.fromHtml(context.getString(R.string.user_agreement_next)));
            } else {
                useragreement.setText(Html.fromHtml(context.getString(R.string.user_agreement)));
            }
            // Without this movement method, links parsed from the HTML would be displayed but
            // would not respond to taps.
            useragreement.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
