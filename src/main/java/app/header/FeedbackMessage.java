/*
 * Builds a rate-us header with three choices, each of which stores 0 as the rate header state and
 * adjusts the rate prompt through RatePromptHelper. Rating opens the store page from the settings'
 * market URL and turns the prompt off. Declining bumps the threshold, and closing raises it and
 * clears the dismiss flag.
 */
package app.header;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecorderpro.R;

import app.recordings.RatePromptHelper;

public class FeedbackMessage extends EmptyStateItem {

    private String dismissKey;
    protected int titleRes;
    protected Intent intent;
    protected View.OnClickListener fallbackListener;

    public FeedbackMessage(Activity activity, int order, int titleRes) {
        super(order);
        this.activity = activity;
        this.context = activity;
        this.severity = 2;
        this.titleRes = titleRes;
    }

    @Override
    public View createView(final ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.welcome_rate_header, parent, false);
        TextView welcomText = view.findViewById(R.id.welcomHeaderText);
        // A titleRes of -1 keeps the title text from the layout.
        if (titleRes != -1)
            welcomText.setText(titleRes);

        AppCompatButton rateUsButton = view.findViewById(R.id.rate_us);
        rateUsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String url = RecordSettings.getSettings().getMarketUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                AppSettings.startActivitySafely(context, intent, "RateMessage");
                // Every button here stores 0; only RatingMessage stores 2, and only for a high
                // rating.
                AppSettings.putIntPref(context, "rate_header_state", 0);
                RatePromptHelper.disableRatePrompt(context);
                // The fallback listener runs for rating and for declining but not for closing; the
                // shared clickListener runs last on all three.
                fallbackListener.onClick(v);
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });

        AppCompatButton noButton = view.findViewById(R.id.no);
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.putIntPref(context, "rate_header_state", 0);
                RatePromptHelper.bumpRateThreshold(context);
                fallbackListener.onClick(v);
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });

        ImageButton closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.putIntPref(context, "rate_header_state", 0);
                // Closing calls raiseRateThreshold, while declining calls bumpRateThreshold.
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
