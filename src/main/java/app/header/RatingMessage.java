/*
 * Builds a star-rating header that records the user's answer as the stored rate header state and
 * adjusts the rate prompt through RatePromptHelper. Submit works only after the rating bar
 * changes. Cancel and close both store 0: cancel bumps the threshold, while close raises it and
 * also clears the dismiss flag.
 */
package app.header;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecorderpro.R;

import app.recordings.RatePromptHelper;

public class RatingMessage extends EmptyStateItem {

    private String dismissKey;
    protected int titleRes;
    protected Intent intent;
    protected View.OnClickListener fallbackListener;

    public RatingMessage(Activity activity, int order, int titleRes) {
        super(order);
        this.activity = activity;
        this.context = activity;
        this.severity = 2;
        this.titleRes = titleRes;
    }

    @Override
    public View createView(final ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Passing parent without an attach flag adds the layout to parent and returns parent, so
        // the lookups below search all of parent.
        View view = inflater.inflate(R.layout.welcome_rate_stars_header, parent);
        TextView welcomText = view.findViewById(R.id.welcomHeaderText);
        if (titleRes != -1)
            welcomText.setText(titleRes);

        AppCompatButton noButton = view.findViewById(R.id.cancel);
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.putIntPref(context, "rate_header_state", 0);
                RatePromptHelper.bumpRateThreshold(context);
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });

        final AppCompatButton submitButton = view.findViewById(R.id.submit);
        // Disabled until the first rating change; the listener ignores fromUser, so a change made
        // in code also enables it.
        submitButton.setEnabled(false);

        final RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (submitButton != null) {
                    if (!submitButton.isEnabled())
                        submitButton.setEnabled(true);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Math.round rounds halves up: 3.5 stars becomes 4 and stores state 2, while 3.4
                // becomes 3, stores 0 and bumps the threshold.
                int ratingValue = Math.round(ratingBar.getRating());

                // A high rating stores state 2, any other rating stores state 0
                if (ratingValue >= 4)
                    AppSettings.putIntPref(context, "rate_header_state", 2);
                else
                    AppSettings.putIntPref(context, "rate_header_state",0);

                // A low rating bumps the rate threshold
                if (ratingValue <= 3)
                    RatePromptHelper.bumpRateThreshold(context);

                // Unlike cancel and close, submit calls only the fallback listener, not
                // clickListener.
                fallbackListener.onClick(v);
            }
        });

        ImageButton closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.putIntPref(context, "rate_header_state", 0);
                RatePromptHelper.raiseRateThreshold(context);
                if (dismissKey != null && !dismissKey.isEmpty())
                    AppSettings.putBooleanPref(activity, dismissKey, false);
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });

        return view;
    }

    public void setFallbackListener(View.OnClickListener clickListener) {
        this.fallbackListener = clickListener;
        this.intent = null;
    }

    public void setDismissKey(String dismissKey) {
        if (dismissKey == null)
            return;

        this.dismissKey = dismissKey;
        // With a key set, closing writes false under it; a null key leaves both key and severity
        // unchanged.
        this.severity = 1;
    }
}
