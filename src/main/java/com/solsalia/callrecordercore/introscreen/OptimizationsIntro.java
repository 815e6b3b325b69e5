/*
 * Builds the battery or autostart optimization page. When vendor accessibility is available it
 * offers an Add button that opens the autostart intent; otherwise a Disable button opens the
 * battery optimization request for this package. Each click first tells the page manager to
 * proceed. The host calls updateButtonState to disable the battery button once the app is
 * unrestricted, and onAccessibilityEnabled to widen swiping to ALL.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecorderpro.R;

import java.util.Locale;

import app.recordings.AudioSupport;

public class OptimizationsIntro extends IntroPage {
    private Button optimizationsButton = getView().findViewById(R.id.button_set_optimizations_configuration);
    private TextView mainText = getView().findViewById(R.id.main_text);
    private TextView mainText2 = getView().findViewById(R.id.main_text2);

    /**
     * Fixed at construction from isVendorAccessibilityAvailable. It selects the texts, the button
     * label, the click target and whether updateButtonState does anything.
     */
    private boolean needsAutostart = false;
    private int introType;

    public OptimizationsIntro(AppCompatActivity activity, View v, int position, int pageCount, int introType, String source) {
        // Starts with swiping limited to RIGHT; onAccessibilityEnabled widens it.
        super(activity, v, CustomViewPager.SwipeMode.RIGHT, IntroPageManager.ButtonType.NEXT, position, pageCount, introType);
        needsAutostart = AppSettings.isVendorAccessibilityAvailable(context);
        complete = true;
        this.introType = introType;

        if (needsAutostart) {
            mainText.setText(String.format(Locale.US, context.getString(R.string.add_to_autostart_summary)));
        } else {
            mainText.setText(String.format(Locale.US, context.getString(R.string.ignoring_battery_optimizations_summary)));
            mainText2.setText(String.format(Locale.US, context.getString(R.string.battery_optimizations_recommended)));
        }

        if (optimizationsButton != null) {
            if (needsAutostart) {
                optimizationsButton.setText(String.format(Locale.US, context.getString(R.string.add)));
            } else {
                optimizationsButton.setText(String.format(Locale.US, context.getString(R.string.disable)));
            }

            optimizationsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notify the page manager
                    pageManager.proceed();

                    if (needsAutostart) {
                        Intent intent;
                        intent = AppSettings.getAutoStartIntent();

                        AppSettings.startActivitySafely(context, intent, "OptimizationsIntroPageManager");
                    } else {
                        Intent intent;
                        intent = new Intent();
                        String pn = context.getPackageName();
                        // The request action is set only while battery optimization still applies.
                        // The data is a package: URI naming this app, as the request-ignore action
                        // expects.
                        if (!AppSettings.isBatteryUnrestricted(context)) {
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        }
                        intent.setData(Uri.parse("package:" + pn));
                        AppSettings.startActivitySafely(context, intent, "OptimizationsIntroPageManager");
                    }
                }
            });
        }
    }

    @Override
    public boolean isSwipeAllowed() {
        return true;
    }

    /**
     * Acts only when the accessibility service is on: it allows swiping in both directions, marks
     * the page complete and notifies the host through the refresh listener.
     */
    public void onAccessibilityEnabled() {
        if (AudioSupport.isAccessibilityServiceEnabled(context)) {
            swipeMode = CustomViewPager.SwipeMode.ALL;
            complete = true;
            refreshListener.refresh();
        }
    }

    /**
     * Only the battery button is toggled, and it stays enabled while the app is still battery
     * restricted. In autostart mode the button is left as it is.
     */
    public void updateButtonState() {
        if (optimizationsButton != null) {
            if (!needsAutostart) {
                if (AppSettings.isBatteryUnrestricted(context))
                    optimizationsButton.setEnabled(false);
                else
                    optimizationsButton.setEnabled(true);
            }
        }
    }
}
