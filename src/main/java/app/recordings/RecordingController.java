/*
 * Acts on a finished recording once a contact is known. It requests a contact link, then saves,
 * asks the user or does nothing, according to the stored save_when_set_contact choice. Saving
 * rewrites the record's number and location in the call database and triggers a cloud sync. A
 * local refresh broadcast follows the write.
 */
package app.recordings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.UtilsIntentService;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecorderpro.R;

public class RecordingController {

    private Context context;

    public RecordingController(Context context)
    {
        this.context = context;
    }

    /**
     * Opens the database for writing and closes it in the finally block even when the lookup or
     * update throws.
     */
    private void updateNumber(String number, int callIndex, boolean validateLocation)
    {
        CallDatabase db = CallDatabase.open(context,validateLocation);
        try
        {
            db.openWritable();
            // Keeps only digits and '*', so "+1 (555) 010-2000" becomes "15550102000"; the cleaned
            // number is both looked up and stored.
            number=number.replaceAll("[^*0-9]", "");
            StringBuilder countryId=new StringBuilder();
            StringBuilder countryName=new StringBuilder();
            String location = CallRecord.queryPhoneLookup(context,
                    number,countryId,countryName);
            db.updatePhoneAndContact(callIndex, number, location);
            RecordSettings.triggerCloudSync(context, db, callIndex);
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Both buttons close the dialog after their listener runs; ticking the box first stores the
     * answer, so later recordings skip this question.
     */
    private void askToSave(long contactId, int recordId)
    {
        final MutableDialog dialog = new MutableDialog(context);
        dialog.setCheckBoxText(context.getString(R.string.remember_my_decision));
        dialog.setMessage(context.getString(R.string.save_this_recording));

        dialog.setTitle(context.getString(R.string.save));
        dialog.setOkButton(context.getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isMuted()) {
                    AppSettings.putStringPref(context, "save_when_set_contact", String.valueOf(1));
                }

                UtilsIntentService.saveRecording(context,null,recordId);
                sendRefreshBroadcast();
            }
        });
        dialog.setCancelButton(context.getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isMuted())
                    AppSettings.putStringPref(context, "save_when_set_contact", String.valueOf(2));
            }
        });
        dialog.setMuteListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });
        dialog.show();
    }

    /**
     * Contact ids of zero or below stop everything; background calls only request the contact link
     * and skip the save step.
     */
    public void handleNewRecording(long contactId, int recordId, boolean background, boolean locationEnabled)
    {
        if(contactId<=0)
            return;

        SyncService.requestContactLink(context,contactId,recordId,locationEnabled);

        if(background)
            return;

        // The stored string is parsed as an int: 0, the default, asks; 1 saves at once; 2 or any
        // other number does nothing. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        int shouldSaveThisCall = Integer.valueOf(AppSettings.getStringSetting(context, "save_when_set_contact", String.valueOf(0)));
        if (shouldSaveThisCall == 0) {
            askToSave(contactId, recordId);
        } else if (shouldSaveThisCall == 1) {
            UtilsIntentService.saveRecording(context,null,recordId);
        }
    }

    /**
     * Writes the contact's number and its looked-up location into the record before the refresh
     * broadcast, so receivers see the updated row.
     */
    public void saveRecording(long contactId, int recordId, boolean validateLocation) {

        String number = CallRecord.getPhoneNumberForContactId(context,contactId);
        updateNumber(number, recordId, validateLocation);
        sendRefreshBroadcast();
    }


    public void deleteRecording(int recordId)
    {
        CallDatabase db = new CallDatabase(context);
        try {
            db.openWritable();
            db.deleteRecording(db.getById(recordId));
            // Sync is triggered after the delete while the database is still open, because the
            // handle is closed only in finally.
            RecordSettings.triggerCloudSync(context, db, recordId);
        } finally {
            db.close();
        }
    }

    public void sendRefreshBroadcast() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("com.solsalia.broadcast.refresh_recording_list");
        lbm.sendBroadcast(intent);
    }

}
