/*
 * Shows a fixed multiple-selection message with a close button; closing stores false under
 * "multiselect-message-show" and notifies the listener.
 */
package app.header;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecorderpro.R;

public class MultiselectHeader extends EmptyStateItem {

    public MultiselectHeader(Activity activity, int order) {
        super(order);
        this.activity = activity;
        this.context = activity;
    }

    @Override
    public View createView(final ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, so the root element's layout parameters are not applied; the
        // caller must add the view itself.
        View view = inflater.inflate(R.layout.multiselect_message, null);

        ImageButton closeButton = view.findViewById(R.id.closeMessage);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a click listener, a tap does nothing, and the preference is not saved
                // either.
                if (clickListener != null){
                    AppSettings.putBooleanPref(activity, "multiselect-message-show", false);
                    clickListener.onClick(v);
                }
            }
        });

        return view;
    }
}
