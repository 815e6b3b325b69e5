/*
 * Settings screen for extra options, chiefly the list of contacts whose calls are saved
 * automatically. onResume recounts that list from the call database and shows the count in the
 * preference summary, and a click opens ContactActivity to edit the list. It also holds a dialog
 * fragment that confirms a restore, checks storage permission and then starts SyncService with a
 * restore action code. That fragment reports back through a static RestoreListener, which its host
 * activity must implement.
 */
package com.solsalia.callrecordercore.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.preference.Preference;

import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ContactActivity;
import com.solsalia.callrecordercore.ContactList;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecorderpro.R;

import app.recordings.AudioSupport;

public class MoreOptionsPreferenceFragment extends SettingsFragmentBase {
    /**
     * Static, so it is shared by every instance and reassigned each time a
     * RestoreConfirmDialogFragment builds its dialog.
     */
    public static RestoreListener restoreListener = null;

    /**
     * Opens a new CallDatabase and the contacts_to_autosave list on every call. A count of 0
     * leaves the summary as the layout defines it; a count of 3 is formatted into the summary
     * string as 3.
     */
    private void updateContactsCount() {
        CallDatabase dbHelper = new CallDatabase(requireContext());

        ContactList cl = ContactList.openList(requireContext(), "contacts_to_autosave", dbHelper);
        int count = cl.getCount();
        Preference contactsPref = preferenceFinder.findPreference("contacts_to_autosave");
        if(count > 0) {
            contactsPref.setSummary(String.format(getString(R.string.contacts_will_be_autosave), count));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recounting on resume refreshes the summary after the user returns from ContactActivity.
        updateContactsCount();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        if(key.equals("contacts_to_autosave")) {
            // The type extra names the list to edit, the same name updateContactsCount reads.
            pendingIntent = new Intent(requireActivity(), ContactActivity.class);
            pendingIntent.putExtra("type", "contacts_to_autosave");
            AppSettings.startActivitySafely(context, pendingIntent, "MoreOptionsPreferenceFragment");
        }

        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        Preference autosavePref = findPreference("contacts_to_autosave");
        // The click listener is attached only while a migration prompt is pending. Variant 3 gets
        // setVisible(false), and otherwise neither happens.
        if(RecordSettings.needsMigrationPrompt(requireActivity())) {
            autosavePref.setOnPreferenceClickListener(this);
        }
        else if(RecordSettings.getSettings().getFlavorCode() == 3) {
            autosavePref.setVisible(false);
        }
    }

    public interface RestoreListener {
        public void onRestoreComplete();
    }
    
    public static class RestoreConfirmDialogFragment extends AppCompatDialogFragment {
    	private boolean overwrite = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	// What requireActivity() returns must implement RestoreListener, or this cast throws
        	// ClassCastException. The result is kept in a static field.
        	restoreListener = (RestoreListener)requireActivity();
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(R.string.confirm_restore)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   	// Without storage permission the positive button only requests it and
                    	   	// starts no restore. With permission, action 8 is used when overwrite
                    	   	// is set and action 7 otherwise.
                    	   	if(!AudioSupport.hasStoragePermissions(requireActivity())) {
                    	   		AudioSupport.requestBackupStoragePermissions((AppCompatActivity)requireActivity());
                    	   	}
                    	   	else {
                               if(overwrite) {
                            		SyncService.startWithAction(requireActivity(), 8);
                            	}
                            	else {
                            		SyncService.startWithAction(requireActivity(), 7);
                            	}
                    	   	}

                    	   	// Runs after either branch, whether a restore started or permission
                    	   	// was only requested.
                    	   	restoreListener.onRestoreComplete();
                       }
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   // User cancelled the dialog
                       }
                   });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Accepts every change, so the new value is always persisted.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {    	
    	 super.onPreferenceChange(preference, newValue);
    	 
    	return true;
    }
}
