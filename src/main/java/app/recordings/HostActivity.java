package app.recordings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.c_2;

import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.RecordingsManager;
import broadcast.LocalBroadcaster;
import cloud.CloudFactory;
import cloud.RecordingAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for activities containing recording list fragments
 *
 */
public abstract class HostActivity extends c_2 {

    /**
     * Every data-source method locks on this object, including those that then use
     * secondaryDatabase, so all reads and writes from every list are serialized. Change
     * notifications always go through this manager.
     */
    private RecordingsManager database;
    /**
     * Created in onCreate by wrapping database. Only list type 6 (the queue) reads or writes
     * through it.
     */
    private RecordingsManager secondaryDatabase;

    protected ProgressDialog progressDialog;
    /**
     * The two receivers below are created again on each onResume and unregistered in onPause, so
     * they only fire while the activity is resumed.
     */
    protected RecordingRefreshReceiver syncFinishedReceiver;
    protected RecordingRefreshReceiver refreshReceiver;
    protected RecordingRefreshReceiver unusedReceiver;
    /**
     * Recreated on every onResume and may be null. The data source then reports the cloud as
     * unavailable with type -1.
     */
    protected RecordingAccount rateState;


    // -----------------------------------------------------------------------------
    // Receiver refreshing the list when a sync finishes or a refresh is requested
    protected class RecordingRefreshReceiver extends BroadcastReceiver  {
        /**
         * Only the two actions registered in onResume reach this receiver, and both reload the
         * list the same way.
         */
        @Override
        public void onReceive(Context context, Intent intent) {    
            if (intent.getAction().equals("com.solsalia.broadcast.sync.finished")) {    
                refreshList();              
            }
            else if (intent.getAction().equals("com.solsalia.broadcast.refresh_recording_list")) {
                refreshList();
            }
        }
    }       


    // -----------------------------------------------------------------------------
    // the queue list (type 6) uses the secondary database
    private RecordingsManager getDatabase(int listType) {
        // Type 6 uses the secondary manager; every other list type, including unknown ones, uses
        // the primary one.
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
         * Selects both the manager and the query in loadRecordings. phoneNumber is only read by
         * type 2 and stays null otherwise.
         */
        private int listType;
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
            // Needs an account that is either available or authenticated. A null account gives
            // false.
            return (rateState != null && 
                    (rateState.isAvailable() || rateState.isAuthenticated()));
        }

        // -----------------------------------------------------------------------------
        @Override
        public int getCloudType() {
            // -1 means there is no cloud account.
            return (rateState != null ? rateState.getCloudType() 
                                      : -1);
        }
        
        // -----------------------------------------------------------------------------
        // apply action to recordings based on whether it is saved or unsaved
        private void applyRecordingAction(RecordingEntry recording, boolean saved) {
            // Saving a recording that is not active gives status 10. Every other case gives 9,
            // including unsaving and saving one that is already active.
            RecordingsManager db = getDatabase(listType);
            if (saved && recording.isActiveStatus() == false) {
                db.setStatus(recording, 10);
            }
            else {
                db.setStatus(recording, 9);
            }
        }
        
        // -----------------------------------------------------------------------------

        @Override
        public void saveRecordings(List<RecordingEntry> recordings) {
            // A null or empty list writes nothing. Otherwise it always goes to the primary
            // manager, whatever the list type.
            if (recordings == null || recordings.size() < 1) return;
            HostActivity.this.database.persistRecordings(recordings);
        }

        // -----------------------------------------------------------------------------
        // mark a list of recordings as saved or unsaved
        @Override
        public void updateRecordings(List<RecordingEntry> recordings, boolean saved) {

            // A null or empty list returns before any write, refresh or notification.
            if (recordings == null || recordings.size() < 1) return;

            boolean stateChanged = false;

            // Locks on the primary manager even when db is the secondary one, so this serializes
            // with every other data-source method.
            synchronized (HostActivity.this.database) {
                RecordingsManager db = getDatabase(listType);
                try {
                    db.openForWrite();

                    for (RecordingEntry recording : recordings) {

                        // Fix callType if needed
                        if (recording.isCallTypeOne() == false) {
                            // The call type is fixed before the status checks below, for every
                            // recording.
                            db.fixCallType(recording);
                        }

                        // When the state changes with a voice recording, treat it as delete and remove from list
                        if (recording.hasSourceTwo() && recording.getState() == 0) { 

                            applyRecordingAction(recording, saved);
                            stateChanged = true;
                        }
                        else {
                            if (saved && recording.isActiveStatus() == false) {
                                db.setStatus(recording, 3);
                            }
                        }
                    }
                }
                finally {
                    // Closes even when a write throws. The exception still propagates, so no
                    // refresh or notification follows.
                    db.close();
                }
            }

            // The refresh and notifications run after the manager is closed and the lock is
            // released.
            refreshList();

            // notify change on list change
            if (stateChanged) {
                // The numbers-changed notice is sent only when a voice recording changed state.
                // The calls-changed notice is always sent.
                HostActivity.this.database.notifyNumbersChanged();
            }

            HostActivity.this.database.notifyCallsChanged();
        }

        // -----------------------------------------------------------------------------
        // load recordings from the database
        @Override
        public ArrayList<RecordingEntry> loadRecordings() {

            // Stays null for list types with no case below, which become an empty list at the end.
            ArrayList<RecordingEntry> recordingList = null;

            // Each case opens for read and closes in finally, so the manager is closed on return
            // or on exception.
            synchronized (database) {
                switch (listType) {

                case 0:
                    try {
                        HostActivity.this.database.openForRead();
                        recordingList = HostActivity.this.database.getAllRecordings();
                    } finally  {
                        HostActivity.this.database.close();
                    }
                    break;

                case 1:
                    try {
                        HostActivity.this.database.openForRead();
                        recordingList = HostActivity.this.database.getSavedRecordings();
                    } finally  {
                        HostActivity.this.database.close();
                    }                   
                    break;

                case 2:
                    try {
                        HostActivity.this.database.openForRead();
                        recordingList = HostActivity.this.database.getRecordingsForNumber(HostActivity.this, phoneNumber, false);
                    } finally  {
                        HostActivity.this.database.close();
                    }                   
                    break;

                case 3:

                    try {
                        HostActivity.this.database.openForRead();
                        recordingList = HostActivity.this.database.getTrashRecordings();
                        // The trash list holds trashed entries first, then deleted ones.
                        // getTrashRecordings must not return null here.
                        recordingList.addAll(HostActivity.this.database.getDeletedRecordings());
                    } finally  {
                        HostActivity.this.database.close();
                    }
                    break;

                case 4:
                    try {    
                        HostActivity.this.database.openForRead();
                        // List type 4 (the spam list in RecordingListActivity2) uses numbers of
                        // category 1. Type 5 (alert) uses category 0.
                        List<String> numbersList = HostActivity.this.database.getLookup().getNumbersByCategory(1);
                        recordingList = HostActivity.this.database.getRecordingsForNumbers(HostActivity.this, numbersList, false);
                    } finally  {
                        HostActivity.this.database.close();
                    }                   
                    break;

                case 5:
                    try {   
                        HostActivity.this.database.openForRead();
                        List<String> numbersList = HostActivity.this.database.getLookup().getNumbersByCategory(0);
                        recordingList = HostActivity.this.database.getRecordingsForNumbers(HostActivity.this, numbersList, false);
                    } finally  {
                        HostActivity.this.database.close();
                    }                   
                    break;

                case 7:
                    try {
                        HostActivity.this.database.openForRead();
                        recordingList = HostActivity.this.database.getVoiceRecordings();
                    } finally  {
                        HostActivity.this.database.close();
                    }                   
                    break;
                    
                // The only case that goes through getDatabase, so the queue is read from the
                // secondary manager.
                case 6: {
                    RecordingsManager db = getDatabase(listType);
                    
                    try {
                        db.openForRead();
                        recordingList = db.getQueuedRecordings();
                    } finally  {
                        db.close();
                    }                   
                    break;
                }
                }
            }

            // Callers never receive null, even for unknown list types.
            if (recordingList == null) recordingList = new ArrayList<RecordingEntry>();

            return recordingList;
        }

        // -----------------------------------------------------------------------------
        @Override
        public Map<String, String> loadNameMap() {

            // The map is read inside try, so the manager closes only after the read completes.
            synchronized (database) {
                RecordingsManager db = getDatabase(listType);
                try {
                    db.openForRead();
                    return db.getLookup().getNameMap();

                } finally  {
                    db.close();
                }       		
            }
        }

        // -----------------------------------------------------------------------------
        // mark a list of recordings as trashed 
        @Override
        public void trashRecordings(List<RecordingEntry> recordings, boolean trash, boolean applyToAll) {

            // A null or empty list skips the notification too.
            if (recordings == null || recordings.size() < 1) return;

            synchronized (HostActivity.this.database) {
                RecordingsManager db = getDatabase(listType);

                try {
                    db.openForWrite();
                    for (RecordingEntry recording : recordings) {
                        // The same trash and applyToAll flags apply to every recording in the
                        // list.
                        db.markTrashed(recording, trash, applyToAll);
                    }
                }
                finally {
                    db.close();
                }
            }

            // notify list change
            HostActivity.this.database.notifyRecordingsChanged();
        }

        // -----------------------------------------------------------------------------
        // delete a list of recordings
        @Override
        public boolean deleteRecordings(List<RecordingEntry> recordings, boolean delete, boolean applyToAll) {   	
            // Returns true only if at least one recording was deleted. Active recordings with
            // delete false go to markTrashed instead and don't count.
            RecordingsManager db = getDatabase(listType);

            boolean listChanged = false;

            if (recordings == null || recordings.size() < 1) return false;

            synchronized (HostActivity.this.database) {
                try {
                    db.openForWrite();
                                        
                    for (RecordingEntry recording : recordings) {

                        // if deleting an active recording with no delete option, then mark as trashed
                        if (recording.isActiveStatus() && delete == false) {
                            db.markTrashed(recording, delete, applyToAll);
                        }
                        else {
                            db.deleteRecording(recording);
                            listChanged = true;
                        }
                    }
                } catch (SQLException e) {
                    Log.e("AbstrctRecrdingActivity", "Failed to delete recordings", e);
                }
                finally {
                    db.close();
                }
            }

            // notify list change
            HostActivity.this.database.notifyRecordingsChanged();

            return listChanged;
        }

        // -----------------------------------------------------------------------------
        @Override
        public void renameRecording(String recordingPath, String newName) {

            // Sends no refresh or change notification.
            synchronized (database) {
                RecordingsManager db = getDatabase(listType);
                try {
                    db.openForWrite();
                    db.applyRename(recordingPath, newName);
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

        // The primary manager must exist before the wrap on the next line, and both must exist
        // before any data source is used.
        this.database = new RecordingsManager(this);
        this.secondaryDatabase = RecordingsManager.wrap(database);
        this.progressDialog = new ProgressDialog(this);
    }


    // ------------------------------------------------------------
    protected abstract void refreshList();

    
    // ------------------------------------------------------------
    @Override
    public void onPause() 
    {
        // Mirrors the registration in onResume.
        LocalBroadcaster.getInstance(this).unregisterReceiver(syncFinishedReceiver); 
        LocalBroadcaster.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    // ------------------------------------------------------------
    @Override
    public void onResume() 
    {
        RecordingNotification.getInstance().cancelNewCallNotification(this);
        // New receiver objects on each resume, so onPause always unregisters the ones registered
        // last.
        syncFinishedReceiver = new RecordingRefreshReceiver(); 
        refreshReceiver = new RecordingRefreshReceiver(); 
        unusedReceiver = new RecordingRefreshReceiver(); 

        LocalBroadcaster.getInstance(this).registerReceiver(syncFinishedReceiver, new IntentFilter("com.solsalia.broadcast.sync.finished"));
        LocalBroadcaster.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.solsalia.broadcast.refresh_recording_list"));

        CloudFactory cloudFactory = new CloudFactory(this);

        // createService may return null, so logout is only called on an existing account.
        rateState = cloudFactory.createService();
        if (rateState != null) rateState.logout();

        // Receivers and the account are set up before this call, so they stay in place even when
        // it throws.
        try {
            super.onResume();
        }

        // super.onResume may throw IllegalArgumentException
        catch (IllegalArgumentException e) {
            Log.e("AbstrctRecrdingActivity", "Failed to perform super.onResume activity", e);
        }
    }

    // -----------------------------------------------------------------------------
    public RecordingListFragment.RecordingDataSource createCallback(int listType) {
        return new RecordingCallback(listType);	
    }

    // -----------------------------------------------------------------------------
    public boolean isMultiSelectEnabled(int listType) {
        // Multi-select is off for every list type unless a subclass overrides this.
        return false;
    }

    // -----------------------------------------------------------------------------
    public RecordingListFragment.RecordingDataSource createCallbackForNumber(String phoneNumber) {
        // Type 2 is the per-number history list. Its query is the only one that uses phoneNumber.
        return new RecordingCallback(2, phoneNumber);	
    }

}
