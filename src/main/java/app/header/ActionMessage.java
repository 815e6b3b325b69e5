/*
 * Builds a one-row message header with a title, an underlined link and an optional close button,
 * with its background coloured by severity. Callers pass the title either as a string resource or
 * as plain text. They then choose what the link does with setIntent or setFallbackListener, and
 * may turn on closing with setDismissKey or showCloseButton. All of these must run before
 * createView, which reads the fields once while it builds the view.
 */
package app.header;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecorderpro.R;

public class ActionMessage extends EmptyStateItem {

    protected String titleText = null;
    /**
     * -1 means no resource is set, and createView then uses titleText instead.
     */
    protected int titleRes = -1;
    protected int linkTextRes = -1;
    protected Intent intent;
    protected View.OnClickListener fallbackListener;
    protected boolean hasCloseButton;
    private String dismissKey;

    public ActionMessage(Activity activity, int order, int titleRes, int linkTextRes) {
        super(order);
        this.activity = activity;
        this.context = activity;
        // Starts as an error (severity 2), and setDismissKey lowers it to a warning.
        this.severity = 2;
        this.hasCloseButton = false;
        this.titleRes = titleRes;
        this.linkTextRes = linkTextRes;
    }

    public ActionMessage(Activity activity, int order, String title, int linkTextRes) {
        super(order);
        this.activity = activity;
        this.context = activity;
        this.severity = 2;
        this.hasCloseButton = false;
        this.titleText = title;
        this.linkTextRes = linkTextRes;
    }

    @Override
    public View createView(ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.welcome_error_header, parent);
        view.setBackgroundResource(getBackgroundColor());
        TextView welcomText = view.findViewById(R.id.welcomHeaderText);
        // A title resource, when set, takes priority over titleText; each constructor fills only
        // one of the two.
        if (titleRes != -1)
            welcomText.setText(titleRes);
        else
            welcomText.setText(titleText);
        TextView readMore = view.findViewById(R.id.welcomHeaderReadMore);
        readMore.setText(linkTextRes);
        readMore.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception thrown while starting the activity or running the listener is
                // swallowed, so a failed tap leaves the header unchanged.
                try {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    if (inflater != null) {
                        // Each setter clears the other field, so after any setter call at most one
                        // of the two is set; the intent is checked first.
                        if (intent != null) {
                            AppSettings.startActivitySafely(activity, intent, "ErrorMessage");
                        } else {
                            fallbackListener.onClick(v);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });

        if (hasCloseButton) {
            ImageButton closeButton = view.findViewById(R.id.welcomHeaderButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Writing false under the dismiss key records that this message was closed;
                    // with no key, only the listener runs.
                    if (dismissKey != null && !dismissKey.isEmpty())
                        AppSettings.putBooleanPref(activity, dismissKey, false);
                    if (clickListener != null)
                        clickListener.onClick(v);
                }
            });
        } else {
            // Without a close button, both the button and its separator are set to GONE, so they
            // take no layout space.
            ImageButton closeButton = view.findViewById(R.id.welcomHeaderButton);
            closeButton.setVisibility(View.GONE);
            ImageView separator = view.findViewById(R.id.welcomHeaderSeparator);
            separator.setVisibility(View.GONE);
        }

        return view;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
        fallbackListener = null;
    }

    public void setFallbackListener(View.OnClickListener clickListener) {
        this.fallbackListener = clickListener;
        this.intent = null;
    }

    public void setDismissKey(String dismissKey) {
        if (dismissKey == null)
            return;

        this.dismissKey = dismissKey;
        // A dismiss key implies a close button and a warning colour (severity 1); a null key
        // leaves all three fields unchanged.
        this.hasCloseButton = true;
        this.severity = 1;
    }

    public void showCloseButton(){
        this.hasCloseButton = true;
    }
}
