/*
 * Builds a header with a main text, a toggle link that shows or hides extra text, and an optional
 * action link inside the expanded area. Given a dismiss key, it also keeps a show counter in
 * preferences. Each createView call counts one showing, and shouldShow reads the same counter.
 * Closing, or reaching the limit, resets both the counter and the dismiss flag. setDismissKey,
 * setExpandedLink and setShowCount must be called before createView, because the view is built
 * from those fields at that moment.
 */
package app.header;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecorderpro.R;

public class ExpandableHeader extends EmptyStateItem {

    /**
     * Additional text, displayed by expanding the header
     */
    protected String expandedText;

    /**
     * Button text
     */
    protected String linkText;

    /**
     * Intent that is invoked when expand button is tapped
     */
    private Intent expandedIntent;

    /**
     * Text that is displayed by expand button
     */
    private int expandLinkTextRes;

    /**
     * Preference key derived from dismissKey; null or empty means no counting.
     */
    private String counterKey;
    /**
     * Only whether this is null matters here: non-null selects the branch that wires the html
     * link.
     */
    private Integer showCount = null;
    /**
     * Number of showings after which the header dismisses itself.
     */
    private int maxShows = 5;

    protected String text;

    private String dismissKey;


    public ExpandableHeader(Activity activity, int order, String text, String expandedText, String linkText) {
        super(order);
        this.activity = activity;
        this.context = activity;
        this.text = text;
        this.expandedText = expandedText;
        this.linkText = linkText;
    }

    @Override
    public View createView(final ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // attachToRoot is false, so the caller must add the returned view to parent.
        View view = inflater.inflate(R.layout.welcome_header, parent, false);
        Resources resources = context.getResources();

        // Counting happens on every build, so rebuilding the view for the same item also uses up a
        // showing.
        incrementCounter();
        view.setBackgroundResource(getBackgroundColor());

        TextView welcomText = view.findViewById(R.id.welcomHeaderText);
        welcomText.setText(this.text);

        final TextView readMore = view.findViewById(R.id.welcomHeaderReadMore);
        final TextView expandedLinkView = view.findViewById(R.id.welcomHeaderExpLink);
        final TextView expandedTextView = view.findViewById(R.id.welcomHeaderExpandText);
        final ViewGroup expandedGroup = view.findViewById(R.id.welcomHeaderExp);
        final TextView htmlLink = view.findViewById(R.id.html_link);

        // Without expanded text, the toggle, the expanded group and both links are left as the
        // layout defines them.
        if (expandedText != null) {
            expandedTextView.setText(expandedText);

            readMore.setText(this.linkText);
            readMore.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            readMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandedGroup.setVisibility(expandedGroup.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });

            // Starts collapsed; the toggle above switches between VISIBLE and GONE on each tap.
            expandedGroup.setVisibility(View.GONE);
            // Three cases: an action intent shows the expanded link, a set show count wires the
            // html link, and otherwise both links are hidden.
            if (expandedIntent != null) {
                expandedLinkView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                expandedLinkView.setText(expandLinkTextRes);
                expandedLinkView.setVisibility(View.VISIBLE);
                expandedLinkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AppSettings.startActivitySafely(context, expandedIntent, "ExpandableMessage");
                    }
                });

                htmlLink.setVisibility(View.GONE);
            } else if (showCount != null) {
                if (htmlLink != null) {
                    htmlLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/call-log-permissions-change"));
                            AppSettings.startActivitySafely(context, browserIntent, "ExpandableMessage");
                        }
                    });
                }
                expandedLinkView.setVisibility(View.GONE);
            } else {
                expandedLinkView.setVisibility(View.GONE);
                htmlLink.setVisibility(View.GONE);
            }
        }

        ImageView imageMessage = (ImageView)view.findViewById(R.id.imageMessage);
        RelativeLayout holderLayout = (RelativeLayout)view.findViewById(R.id.welcomRelativeLayout);
        imageMessage.setVisibility(View.GONE);
        // With the image hidden, the holder is padded by 10 pixels on the left, top and bottom and
        // by none on the right.
        holderLayout.setPadding(10, 10, 0, 10);

        ImageButton closeButton = view.findViewById(R.id.welcomHeaderButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });

        return view;
    }

    private void incrementCounter() {

        if (counterKey == null || counterKey.isEmpty())
            return;

        // A missing counter reads as 1, so the first showing stores 2. When the value read reaches
        // maxShows (5 by default), the header dismisses instead, and dismiss sets the counter to
        // 0.
        int currCount = AppSettings.getIntPref(context, counterKey, 1);
        if (currCount >= maxShows)
            dismiss();
        else
            AppSettings.putIntPref(context, counterKey, currCount + 1);
    }

    /**
     * Resets both stored markers: the dismiss flag becomes false and the counter becomes 0, which
     * shouldShow treats as hidden.
     */
    private void dismiss() {
        if (dismissKey != null && !dismissKey.isEmpty())
            AppSettings.putBooleanPref(context, dismissKey, false);
        if (counterKey != null && !counterKey.isEmpty())
            AppSettings.putIntPref(context, counterKey, 0);
    }

    public void setDismissKey(String dismissKey) {
        if (dismissKey == null)
            return;

        this.dismissKey = dismissKey;
        // For the key "tips", the counter key is "tips-counter".
        this.counterKey = String.format("%s-counter", dismissKey);
    }

    /**
     * Whether the header should still be shown, based on its show counter
     */
    public boolean shouldShow() {
        int currCount = AppSettings.getIntPref(context, counterKey, 1);
        // True for stored values 1 through maxShows; 0, written by dismiss, hides the header, and
        // an unset counter reads as 1 and shows.
        return currCount != 0 && currCount <= maxShows;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public void  setExpandedLink(int  textRes, Intent intent)  {
        // The text resource is used only when an intent is also set, because createView shows the
        // link only in that case.
        this.expandedIntent = intent;
        this.expandLinkTextRes = textRes;
    }
}
