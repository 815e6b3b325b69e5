/*
 * Base activity for screens that show recording lists. It owns two CallDatabase handles, a main
 * one and a clips one derived from it, and gives each list fragment a RecordingCallback bound to a
 * list type. The list type decides which query loadRecordings runs; type 6 uses the secondary
 * database and every other type uses the main one. The callback's database work opens a handle,
 * runs the query and closes it in a finally block, mostly synchronized on the main database
 * object. While the activity is resumed, local broadcasts for a finished sync or a refresh request
 * call the subclass's refreshLists. onResume also loads the cloud account that the callbacks
 * report.
 */
package app.recordings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.CallDatabase;
import cloud.TranscriptFactory;
import cloud.RecordingAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for activities containing recording list fragments
 *
 */
public abstract class HostActivity extends AppCompatActivity {

    /**
     * Created in onCreate. It also serves as the lock object for the callbacks' database work,
     * even when the secondary handle is the one used.
     */
    private CallDatabase database;
    /**
     * Derived from the main handle in onCreate; only list type 6 goes through it.
     */
    private CallDatabase secondaryDatabase;

    protected ProgressDialog progressDialog;
    protected RecordingRefreshReceiver syncFinishedReceiver;
    protected RecordingRefreshReceiver refreshReceiver;
    protected RecordingRefreshReceiver unusedReceiver;
    /**
     * Reloaded on every onResume. It is null when the factory returns no service, and the
     * callbacks then report no cloud and a cloud type of -1.
     */
    protected RecordingAccount rateState;


    // -----------------------------------------------------------------------------
    // Receiver refreshing the list when a sync finishes or a refresh is requested
    protected class RecordingRefreshReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {    
            // Both actions lead to the same refresh. Each registered instance is filtered to just
            // one of them.
            if (intent.getAction().equals("com.solsalia.broadcast.sync.finished")) {    
                refreshLists();              
            }
            else if (intent.getAction().equals("com.solsalia.broadcast.refresh_recording_list")) {
                refreshLists();
            }
        }
    }       


    // -----------------------------------------------------------------------------
    // the queue list (type 6) uses the secondary database
    private CallDatabase getDatabase(int listType) {
        // Any list type other than 6, including unknown ones, falls back to the main database.
        switch (listType) {
        case 6:
            return secondaryDatabase;
        default:
            return database;
        }
    }


    // -----------------------------------------------------------------------------
    // Implementation of the recording callback
    
    private class RecordingCallback implements RecordingListFragment.RecordingDataSource {

        /**
         * Decides both which query loadRecordings runs and which database getDatabase returns.
         */
        private int listType;
        /**
         * Set only by the two-argument constructor; the history list (type 2) reads it.
         */
        private String phoneNumber;

        // -----------------------------------------------------------------------------
        public RecordingCallback(int listType) {
            this.listType = listType;
        }

        // -----------------------------------------------------------------------------
        public RecordingCallback(int listType, String phoneNumber) {
            this.listType = listType;
            this.phoneNumber = phoneNumber;
        }

        // -----------------------------------------------------------------------------
        @Override
        public RecordingAccount getAccount() {
            return rateState;
        }

        // -----------------------------------------------------------------------------
        @Override
        public boolean isCloudAvailable() {         
            // The cloud counts as usable when the account is either available or authenticated.
            return (rateState != null && 
                    (rateState.isAvailable() || rateState.isAuthenticated()));
        }

        // -----------------------------------------------------------------------------
        @Override
        public int getCloudType() {
            return (rateState != null ? rateState.getCloudType() 
                                      : -1);
        }
        
        // -----------------------------------------------------------------------------
        // apply action to recordings based on whether it is saved or unsaved
        private void applyRecordingAction(RecordingEntry recording, boolean saved) {
            CallDatabase db = getDatabase(listType);
            // A saved recording that is not active goes to cloud location 10; an unsaved or active
            // one goes to 9. The caller must already have the database open.
            if (saved && recording.isActiveStatus() == false) {
                db.setCloudLocation(recording, 10);
            }
            else {
                db.setCloudLocation(recording, 9);
            }
        }
        
        // -----------------------------------------------------------------------------

        @Override
        public void saveRecordings(List<RecordingEntry> recordings) {
            // Does nothing for a null or empty list. Otherwise it queues the sync on the main
            // database, whatever the list type.
            if (recordings == null || recordings.size() < 1) return;
            HostActivity.this.database.requestSyncRecordings(recordings);
        }

        // -----------------------------------------------------------------------------
        // mark a list of recordings as saved or unsaved
        @Override
        public void updateRecordings(List<RecordingEntry> recordings, boolean saved) {

            if (recordings == null || recordings.size() < 1) return;

            boolean stateChanged = false;

            // Locks on the main database object even when type 6 writes to the secondary handle.
            synchronized (HostActivity.this.database) {
                CallDatabase db = getDatabase(listType);
                try {
                    db.openWritable();

                    for (RecordingEntry recording : recordings) {

                        // Fix callType if needed
                        if (recording.isCallTypeOne() == false) {
                            db.markSaved(recording);
                        }

                        // When the state changes with a voice recording, treat it as delete and remove from list
                        if (recording.hasSourceTwo() && recording.getState() == 0) { 

                            applyRecordingAction(recording, saved);
                            stateChanged = true;
                        }
                        else {
                            // Recordings not handled above change cloud location only when saved
                            // and inactive, and then move to 3. Unsaving them changes nothing
                            // here.
                            if (saved && recording.isActiveStatus() == false) {
                                db.setCloudLocation(recording, 3);
                            }
                        }
                    }
                }
                finally {
                    db.close();
                }
            }

            // The refresh runs after the database is closed and the lock released. A delete sync
            // is then requested only if some recording went through applyRecordingAction, and a
            // download sync is always requested.
            refreshLists();

            // notify change on list change
            if (stateChanged) {
                HostActivity.this.database.requestSyncDelete();
            }

            HostActivity.this.database.requestSyncDownload();
        }

        // -----------------------------------------------------------------------------
        // load recordings from the database
        @Override
        public ArrayList<RecordingEntry> loadRecordings() {

            ArrayList<RecordingEntry> recordingList = null;

            synchronized (database) {
                switch (listType) {

                case 0:
                    try {
                        HostActivity.this.database.openReadable();
                        recordingList = HostActivity.this.database.getInboxVisible();
                    } finally  {
                        HostActivity.this.database.close();
                    }
                    break;

                case 1:
                    try {
                        HostActivity.this.database.openReadable();
                        recordingList = HostActivity.this.database.getSavedStandard();
                    } finally  {
                        HostActivity.this.database.close();
                    }                   
                    break;

                case 2:
                    try {
                        HostActivity.this.database.openReadable();
                        recordingList = HostActivity.this.database.getEntriesForNumber(HostActivity.this, phoneNumber, false);
                    } finally  {
                        HostActivity.this.database.close();
                    }                   
                    break;

                case 3:

                    try {
                        HostActivity.this.database.openReadable();
                        recordingList = HostActivity.this.database.getTrashedTrimmed();
                        // The trash list is built from trimmed trashed entries followed by
                        // cloud-pending ones.
                        recordingList.addAll(HostActivity.this.database.getCloudPending());
                    } finally  {
                        HostActivity.this.database.close();
                    }
                    break;

                case 4:
                    try {    
                        HostActivity.this.database.openReadable();
                        // Types 4 and 5 build the same query and differ only in the argument
                        // passed to getPhoneNumbers, 1 or 0.
                        List<String> numbersList = HostActivity.this.database.getAlerts().getPhoneNumbers(1);
                        recordingList = HostActivity.this.database.getEntriesForNumbers(HostActivity.this, numbersList, false);
                    } finally  {
                        HostActivity.this.database.close();
                    }                   
                    break;

                case 5:
                    try {   
                        HostActivity.this.database.openReadable();
                        List<String> numbersList = HostActivity.this.database.getAlerts().getPhoneNumbers(0);
                        recordingList = HostActivity.this.database.getEntriesForNumbers(HostActivity.this, numbersList, false);
                    } finally  {
                        HostActivity.this.database.close();
                    }                   
                    break;

                case 7:
                    try {
                        HostActivity.this.database.openReadable();
                        recordingList = HostActivity.this.database.getActiveAlternate();
                    } finally  {
                        HostActivity.this.database.close();
                    }                   
                    break;
                    
                case 6: {
                    CallDatabase db = getDatabase(listType);
                    
                    try {
                        db.openReadable();
                        recordingList = db.getAllWithDuration();
                    } finally  {
                        db.close();
                    }                   
                    break;
                }
                }
            }

            // A list type that matches no case leaves the list null, so an empty list is returned
            // instead and callers never get null.
            if (recordingList == null) recordingList = new ArrayList<RecordingEntry>();

            return recordingList;
        }

        // -----------------------------------------------------------------------------
        @Override
        public Map<String, String> loadNameMap() {

            synchronized (database) {
                CallDatabase db = getDatabase(listType);
                try {
                    db.openReadable();
                    // The map is built before the finally block closes the database.
                    return db.getAlerts().getNumberToNameMap();

                } finally  {
                    db.close();
                }       		
            }
        }

        // -----------------------------------------------------------------------------
        // mark a list of recordings as trashed 
        @Override
        public void trashRecordings(List<RecordingEntry> recordings, boolean trash, boolean applyToAll) {

            // Returns before any database work or upload request when the list is null or empty.
            if (recordings == null || recordings.size() < 1) return;

            synchronized (HostActivity.this.database) {
                CallDatabase db = getDatabase(listType);

                try {
                    db.openWritable();
                    for (RecordingEntry recording : recordings) {
                        // The same trash and applyToAll flags apply to every recording in the
                        // list; restoring (trash false) brings a recording back as saved.
                        if (trash) db.markTrashed(recording); else db.markSaved(recording);
                    }
                }
                finally {
                    db.close();
                }
            }

            // notify list change
            HostActivity.this.database.requestSyncUpload();
        }

        // -----------------------------------------------------------------------------
        // delete a list of recordings
        @Override
        public boolean deleteRecordings(List<RecordingEntry> recordings, boolean delete, boolean applyToAll) {   	
            CallDatabase db = getDatabase(listType);

            boolean listChanged = false;

            // Empty input returns false without opening the database or requesting a sync.
            if (recordings == null || recordings.size() < 1) return false;

            synchronized (HostActivity.this.database) {
                try {
                    db.openWritable();
                                        
                    for (RecordingEntry recording : recordings) {

                        // if deleting an active recording with no delete option, then mark as trashed
                        if (recording.isActiveStatus() && delete == false) {
                            db.markTrashed(recording);
                        }
                        else if (recording.isActiveStatus()) {
                            // A recording in the cloud goes there first: the sync (state 7) deletes
                            // it in the cloud, then here; deleted only here, the next sync would
                            // bring it back
                            db.markCloudStatus(recording, true, false);
                        }
                        else {
                            // Inactive recordings are removed outright, and only these set the
                            // result. A true return therefore means at least one row was deleted
                            // locally.
                            db.deleteRecording(recording);
                            listChanged = true;
                        }
                    }
                } catch (SQLException e) {
                    // A SQLException is logged and not rethrown. Recordings handled before the
                    // failure keep their changes, and the upload sync is still requested.
                    Log.e("AbstrctRecrdingActivity", "Failed to delete recordings", e);
                }
                finally {
                    db.close();
                }
            }

            // notify list change
            HostActivity.this.database.requestSyncUpload();

            return listChanged;
        }

        // -----------------------------------------------------------------------------
        @Override
        public void updateName(String recordingPath, String newName) {

            synchronized (database) {
                CallDatabase db = getDatabase(listType);
                try {
                    db.openWritable();
                    db.updateContactName(recordingPath, newName);
                }
                finally {
                    db.close();
                }
            }
        }
    }

    // -----------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both handles must exist before any callback runs; the secondary one is built from the
        // main one.
        this.database = new CallDatabase(this);
        this.secondaryDatabase = CallDatabase.forClips(database);
        this.progressDialog = new ProgressDialog(this);
    }


    // ------------------------------------------------------------
    protected abstract void refreshLists();

    
    // ------------------------------------------------------------
    @Override
    public void onPause() 
    {
        // Matches the registrations in onResume, so these receivers are live only while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncFinishedReceiver); 
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    // ------------------------------------------------------------
    @Override
    public void onResume() 
    {
        // Resuming a list screen dismisses the new-call notification.
        RecordingNotification.getInstance().cancelNewCallNotification(this);
        // New receiver instances are made on each resume because onPause unregistered the previous
        // ones.
        syncFinishedReceiver = new RecordingRefreshReceiver(); 
        refreshReceiver = new RecordingRefreshReceiver(); 
        unusedReceiver = new RecordingRefreshReceiver(); 

        LocalBroadcastManager.getInstance(this).registerReceiver(syncFinishedReceiver, new IntentFilter("com.solsalia.broadcast.sync.finished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.solsalia.broadcast.refresh_recording_list"));

        TranscriptFactory cloudFactory = new TranscriptFactory(this);

        // createService may return null, so the session is only loaded on an existing account.
        rateState = cloudFactory.createService();
        if (rateState != null) rateState.ensureInitialized();
        // The sync menu item shows only for a signed-in account, which may have changed meanwhile
        invalidateOptionsMenu();

        try {
            // Any IllegalArgumentException from the superclass is logged and swallowed, so the
            // setup above is kept.
            super.onResume();
        }

        // super.onResume may throw IllegalArgumentException
        catch (IllegalArgumentException e) {
            Log.e("AbstrctRecrdingActivity", "Failed to perform super.onResume activity", e);
        }
    }

    // -----------------------------------------------------------------------------
    public RecordingListFragment.RecordingDataSource createCallback(int listType) {
        // Each call returns a new, independent callback for the given list type.
        return new RecordingCallback(listType);	
    }

    // -----------------------------------------------------------------------------
    public boolean isMultiSelectEnabled(int listType) {
        // Returns false for every list type unless a subclass overrides it.
        return false;
    }

    // -----------------------------------------------------------------------------
    public boolean shouldOpenSearch(int listType) {
        // Search opens on request only where a subclass says so (MainActivity's widget action).
        return false;
    }

    // -----------------------------------------------------------------------------
    public RecordingListFragment.RecordingDataSource createCallbackForNumber(String phoneNumber) {
        // History lists are type 2, and this callback carries the number the history query filters
        // on.
        return new RecordingCallback(2, phoneNumber);	
    }

}
