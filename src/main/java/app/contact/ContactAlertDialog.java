/*
 * Dialog for adding or editing an entry that marks a phone number as spam (type 1) or as a
 * reminder (type 0). It reads a name, a number and an optional serialized SpamEntry from its
 * arguments. An existing entry overrides the other two and sets the starting type. On OK, a name
 * of at least two characters is saved through the host's Alerts: the entry is updated or inserted,
 * then re-read by number. The result goes back to the host, so setHost must be called before the
 * user confirms, or nothing is saved.
 */
package app.contact;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solsalia.callrecorderpro.R;

public class ContactAlertDialog extends DialogFragment  {

    private String contactName;
    private String phoneNumber;
    private EditText nameEditText;
    private TextView errorView;
    private RadioGroup typeRadioGroup;
    private Button okButton;
    private Button cancelButton;
    private SpamEntry selectedContact;
    private DialogHost host;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.contactName = getArguments().getString("contact_name");
        this.phoneNumber = getArguments().getString("phone_number");
        this.selectedContact = (SpamEntry)getArguments().getSerializable("contact");

        // New entries start as spam; this value only picks which radio button is checked first.
        int typeId = 1;
        if (selectedContact != null) {
            // getFilePath returns the raw stored number, which findContact later uses as its
            // lookup key.
            this.phoneNumber = selectedContact.getFilePath();
            this.contactName = selectedContact.getName();
            typeId = selectedContact.getType();
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.fragment_contact_alert, null);

        this.nameEditText = (EditText) content.findViewById(R.id.callerNameText);
        nameEditText.setText(contactName);
        nameEditText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int before, int count) {
                // The error is hidden only when characters were added; deleting text leaves it as
                // shown.
                if (count > before)
                    errorView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        } );

        errorView = (TextView)content.findViewById(R.id.errorMsg);

        this.typeRadioGroup = (RadioGroup) content.findViewById(R.id.typeRadioGroup);
        // Any stored type other than 1, not just 0, opens with the reminder button checked.
        if (typeId != 1)
            typeRadioGroup .check(R.id.alertRadioButton);
        else
            typeRadioGroup.check(R.id.spamRadioButton);

        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                // Switching to spam restores the original name, while switching to reminder clears
                // the field for new text. Both keep the error hidden until the next OK.
                if ((typeRadioGroup.getCheckedRadioButtonId() == R.id.spamRadioButton)) {

                    getDialog().setTitle(R.string.spam);
                    nameEditText.setHint(R.string.caller_name_hint);
                    nameEditText.setText(contactName);
                    errorView.setText(R.string.caller_name_hint);
                    errorView.setVisibility(View.GONE);
                } else {
                    getDialog().setTitle(R.string.reminder);
                    nameEditText.setHint(R.string.reminder_hint);
                    nameEditText.setText("");
                    errorView.setText(R.string.reminder_hint);
                    errorView.setVisibility(View.GONE);
                }
            }
        });

        okButton = (Button)content.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int type = typeRadioGroup.getCheckedRadioButtonId() == R.id.spamRadioButton ?
                        1 : 0;
                String name = nameEditText.getText().toString();
                // Names shorter than two characters are rejected: "A" shows the error, while "Al"
                // is saved and closes the dialog.
                if (name == null || name.length() <= 1) {
                    errorView.setVisibility(View.VISIBLE);
                }
                else {
                    saveContact(type, name);
                    dismiss();
                }
            }
        });

        cancelButton = (Button)content.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        builder.setView(content).setTitle(R.string.spam);

        return builder.create();
    }

    /**
     * Returns without saving when the fragment is detached or no host was set, and the host is
     * then not told anything.
     */
    private void saveContact(int type, String name) {

        Activity activity = getActivity();
        if (activity == null)
            return;

        if (host == null) {
            return;
        }

        // The shared entry is changed in place first so that updateContact writes the new name and
        // type.
        if (selectedContact != null) {
            selectedContact.setName(name);
            selectedContact.setType(type);
        }

        Alerts alerts = host.getDao();
        SpamEntry result = null;
        try {
            alerts.beginTransaction();
            if (selectedContact != null)
                alerts.updateContact(selectedContact);
            else
                alerts.insertContact(phoneNumber, type, name);
            // Re-reading by number gives the host the stored id and looked-up details. The result
            // is null if the insert was logged as failed.
            result = alerts.findContact(activity, phoneNumber);
        } finally {
            // The helper is closed even if a database call throws, so the session opened above
            // never stays open.
            alerts.close();
        }

        host.onContactSaved(result);
    }

    /**
     * Supplies the Alerts store used for saving and receives the saved entry, which may be null.
     */
    public interface DialogHost {
        Alerts getDao();
        void onContactSaved(SpamEntry contact);
    }

    public void setHost(DialogHost h) {
        this.host = h;
    }

}
