/*
 * Builds a dialog from the mutable_dialog layout with a message, a mute checkbox and OK and cancel
 * buttons. Each button runs the listener set for it, if any, and then dismisses the dialog.
 * Callers read isMuted inside those listeners to learn whether the box was ticked.
 */
package app.recordings;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solsalia.callrecorderpro.R;

public class MutableDialog extends androidx.appcompat.app.AppCompatDialog {

    private CheckBox muteCheckBox;
    private TextView messageView;

    private Button okButton;
    private Button cancelButton;

    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;


    public MutableDialog(Context context) {
        super(context);

        initViews(false);
    }

    /**
     * Both constructors route here, so every view field is set before any setter can run; the
     * checkbox starts in the given state, which is false for the one-argument constructor.
     */
    private void initViews(boolean defaultMute) {
        // Must call before we can call findViewById
        setContentView(R.layout.mutable_dialog);

        messageView = (TextView) findViewById(R.id.message);
        muteCheckBox = (CheckBox) findViewById(R.id.mute);
        muteCheckBox.setChecked(defaultMute);

        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The caller's listener runs before dismiss, so it still sees the current checkbox
                // state; with no listener set the button only closes the dialog.
                if(okListener!=null)
                    okListener.onClick(view);

                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(cancelListener!=null)
                    cancelListener.onClick(view);

                dismiss();
            }
        });
    }

    /**
     * Each button setter replaces any listener stored earlier for that button, and passing null
     * leaves the button only dismissing.
     */
    public void setCancelButton(final String text, final View.OnClickListener listener)
    {
        cancelButton.setText(text);
        cancelListener=listener;
    }

    public void setOkButtonResource(final int textId, final View.OnClickListener listener) {

        okButton.setText(textId);
        okListener=listener;
    }

    public void setOkButton(final String text, final View.OnClickListener listener) {

        okButton.setText(text);
        okListener=listener;
    }

    public MutableDialog(Context context, boolean defaultMute) {
        super(context);

        initViews(defaultMute);
    }

    public boolean isMuted() {
        return muteCheckBox.isChecked();
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
    public void setCheckBoxResource(int resource) {
        muteCheckBox.setText(resource);
    }
    public void setCheckBoxText(String text) {
        muteCheckBox.setText(text);
    }

    /**
     * This listener fires on every change of the box, not only when a button is pressed.
     */
    public void setMuteListener(CompoundButton.OnCheckedChangeListener listener) {
        muteCheckBox.setOnCheckedChangeListener(listener);
    }
}
