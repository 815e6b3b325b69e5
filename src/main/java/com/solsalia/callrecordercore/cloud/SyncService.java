/*
 * Runs queued sync jobs one intent at a time on the IntentService worker thread, each picking an
 * operation by its integer "action" extra: cloud upload, download and delete, matching cloud
 * listings against the local database, backup and restore, storage migration, built-in recorder
 * import and contact linking. Each run opens the database, clears the cached local and cloud
 * recording lists, applies the action, may refresh the cloud metadata file, then closes the
 * database. The static request helpers build those intents, and scheduleSyncJob books a
 * JobScheduler retry when work is left over. Bound clients register through the Messenger, and at
 * the end of a completed run each gets one finish message and a local broadcast is sent.
 */
package com.solsalia.callrecordercore.cloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cloud.BackupManager;
import cloud.CloudException;
import cloud.RecordingAccount;
import cloud.TranscriptFactory;

import com.solsalia.callrecordercore.ContactList;
import com.solsalia.callrecordercore.ContactSetFragment;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.CallRecorderService;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.builtinrecorder.BuiltInRecorderPaths;
import com.solsalia.callrecorderpro.R;

import app.recordings.FileOps;
import app.recordings.MobileDataWarner;
import app.recordings.RecordingController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.simple.parser.ParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Synchronizes the recordings on the device with the recordings in the cloud.
 *
 * Besides that, this service also runs backup and restore of recordings and
 * settings, data migration and contact linking.
 */
public class SyncService extends IntentService {

    // Static properties for use by the activity to determine whether the
    // service is running
    private static boolean alive = false;
    /**
     * Set true at the start of each onHandleIntent run and cleared on the normal finish, on a
     * database open failure and on the swallowed NullPointerException path; isRunning() reads it
     * without binding.
     */
    private static boolean running = false;
    /**
     * Action code of the intent being handled; 1 when the intent or its extra is absent, and
     * possibly promoted to 5 on a first sync.
     */
    private int currentAction;

    /**
     * Created once per service instance but opened writable at the start of each intent and closed
     * at its end.
     */
    private CallDatabase database;

    /**
     * Guards startForegroundNotice so the notification is built only once; onHandleIntent resets
     * it after the action is read, so the next cloud operation posts the notice again under the
     * same id.
     */
    private boolean foreground;
    /**
     * Used only by applyBuiltinChanges for action 12.
     */
    private BuiltInRecorderPaths builtinRecorder;

    // Trigger scheduling of the job if true after the run completes
    private boolean retryPending;

    // Object that allows access to the sync operations
    private RecordingAccount cloudSync;

    // Cache the cloud and device recordings instead of reading them from db
    private List<RecordingEntry> cachedCloudRecordings;
    /**
     * Both lists are null until first read and reset at the start of every intent; the local list
     * is also dropped when syncContacts changes an entry and before refreshRecordsFile rebuilds
     * the metadata.
     */
    private List<RecordingEntry> cachedRecordings;

    /**
     * Performs the contact link and unlink work for actions 10 and 11.
     */
    private RecordingController contactLinker;

    private final IBinder binder = new LocalBinder();

    // Binder class for communicating with the sync service
    public class LocalBinder extends Binder {

    }

    // List of clients that are subscribed for notices
    private List<Messenger> clients;

    /**
     * Its binder is what onBind returns; the no-argument Handler binds ClientHandler to the looper
     * of the thread that constructs the service.
     */
    public final Messenger messenger = new Messenger(new ClientHandler());

    /**
     * One fixed id, so each startForeground call replaces the same notification rather than adding
     * another.
     */
    private static int notificationId = 1001;

    /**
     * Message 1 adds the sender's replyTo to the clients list and 3 removes it; messages without
     * replyTo are ignored and other codes go to the default Handler. A Messenger registered twice
     * stays in the list twice and gets two finish messages.
     */
    class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Unregister a client
                case 3:
                    if (msg.replyTo != null) {
                        clients.remove(msg.replyTo);
                    }
                    break;

                // Register a client
                case 1:
                    if (msg.replyTo != null) {
                        clients.add(msg.replyTo);
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public SyncService() {
        super("SyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Oreo and later the foreground notice is posted as soon as the service is created,
        // before any intent is handled.
        if (AppSettings.isOreoOrLater()) {
            startForegroundNotice();
        }

        alive = true;
        running = false;
        foreground = false;
        // Default action until an intent supplies one.
        currentAction = 1;

        clients = new ArrayList<Messenger>();

        database = new CallDatabase(this);

        contactLinker = new RecordingController(this);

        // Instantiate the builtin recorder implementation
        builtinRecorder = BuiltInRecorderPaths.initialize(this);

        // Create the chosen implementation of the cloud sync service
        createCloudClient();
    }

    @Override
    public void onDestroy() {
        // The NullPointerException handler in onHandleIntent reads this flag to choose between
        // rethrowing and quietly ending the run.
        alive = false;
        running = false;

        Log.d("SyncService", "Sync service is done.");

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Posted again for every intent on Oreo and later, since the foreground flag may have been
        // reset by an earlier run.
        if (AppSettings.isOreoOrLater()) {
            startForegroundNotice();
        }

        // A new client is created for every intent, so each run starts from the stored session
        // loaded in createCloudClient().
        createCloudClient();

        // retryPending starts false for each intent; only the current run's offline or failed
        // steps can set it.
        running = true;
        retryPending = false;

        Log.d("SyncService", "Sync is running.");

        // While a call is being recorded a retry job is booked 30 seconds out; the run still goes
        // on, and canSync() will report it as offline.
        if (CallRecorderService.isCallRecording()) {
            scheduleSyncJob(this, 30000);
        }

        // Clearing both caches makes each run read fresh lists from the database and the cloud.
        clearCloudCache();
        clearCache();

        try {
            database.openWritable();
        } catch (SQLiteException e) {
            Log.e("SyncService", "Failed to open database file", e);
            // The run ends here on a database open failure, with a retry in 5 seconds and no
            // finish message to clients.
            scheduleSyncJob(this, 5000);
            running = false;
            return;
        }

        // A null intent falls back to action 1, the same as a missing extra.
        if (intent == null) {
            currentAction = 1;
        } else {
            // Perform the requested action
            currentAction = intent.getIntExtra("action", 1);
        }

        // offline is true when canSync() reports a Wi-Fi-only rule without Wi-Fi or a call being
        // recorded, or when the cloud client is not signed in or needs a new login; every cloud
        // upload and delete below is skipped while it is true.
        boolean offline = canSync()
                || (cloudSync != null && !cloudSync.isAuthenticated()) || (cloudSync != null && cloudSync.isLoginRequired());

        // Cleared here so the first cloud operation below posts the foreground notice again.
        foreground = false;

        // The last-sync time is only written by syncContacts, so it stays null until a contact
        // match has completed once.
        Date lastSync = RecordSettings.getLastSyncTime(this);

        // If this is the first sync, run a full sync instead
        if ((cloudSync != null) && cloudSync.isSupported()  && cloudSync.isAuthenticated() &&
                (lastSync == null) && !offline
                && (currentAction == 4 || currentAction == 2 || currentAction == 1)) {
            currentAction = 5;
        }

        try {

            switch (currentAction) {
                // Upload while offline is deferred by setting retryPending, which books a job 60
                // seconds after the run.
                case 2:
                    // Upload is possible only when online
                    if (!offline) {
                        uploadPending();
                        refreshRecordsIfIdle(offline);
                    } else {
                        retryPending = true;
                    }

                    break;

                // Matches the cloud listing against local entries and records the last-sync time;
                // nothing happens offline.
                case 3:
                    if (!offline) {
                        syncContacts();
                    }
                    break;

                case 4:
                    // The clips database is passed offline as true, so clip entries in state 7
                    // only set retryPending and the cloud cleanup is skipped for clips.
                    applyChanges(offline);
                    applyRecordingChanges(true, CallDatabase.forClips(database));
                    refreshRecordsIfIdle(offline);
                    break;

                case 5:
                    // Full sync
                    try {
                        syncContacts();
                        applyChanges(false);
                        uploadPending();
                        refreshRecordsIfIdle(offline);
                    } catch (CloudException e) {
                        Log.e("SyncService", "Sync operation failed", e);
                    } catch (SQLiteException e) {
                        Log.e("SyncService", "Failed to insert to database", e);
                    }
                    break;

                case 6:
                    backupRecordings();
                    break;

                case 7:
                    // Restores from the backup without the legacy flag; action 8 passes true and
                    // does so only in legacy mode.
                    restoreSettings(false);
                    break;

                case 8:
                    if (RecordSettings.legacyMode) {
                        restoreSettings(true);
                    }
                    break;

                case 9:
                    // Ids come from the "recs" extra; an absent or empty array, or no cloud
                    // client, skips the download.
                    int[] recIds = intent.getIntArrayExtra("recs");
                    if (recIds != null && recIds.length > 0 && cloudSync != null) {
                        downloadRecordings(recIds);
                    }
                    break;

                case 10:
                    long contactId = intent.getLongExtra("contact_id", 0L);
                    int recId = intent.getIntExtra("recording_id", -1);
                    boolean isClip = intent.getBooleanExtra("is_clip", false);

                    // The defaults 0 and -1 mark missing extras. Example: an intent with only
                    // recording_id 5 keeps contactId 0 and does nothing.
                    if (contactId > 0 && recId > -1) {
                        contactLinker.saveRecording(contactId, recId, isClip);
                        refreshContactSet();
                    }
                    break;

                case 11:
                    int actionRecId = intent.getIntExtra("recording_id", -1);
                    if (actionRecId > -1) {
                        contactLinker.deleteRecording(actionRecId);
                    }

                    // The contact set is reloaded even when no recording id was supplied.
                    refreshContactSet();
                    break;

                case 12:
                    applyBuiltinChanges();
                    break;

                case 13:
                    refreshContactSet();
                    break;

                case 14:
                    migrateData();
                    // The migration flag set by requestMigration is cleared once both databases
                    // have been walked.
                    RecordSettings.setMigrateToInternalStorage(this, false);
                    break;

                default:
                    // Action 1 and any unknown code: local state changes first, then uploads when
                    // online; offline with transfers still pending books a retry.
                    applyChanges(offline);

                    if (!offline) {
                        uploadPending();
                    } else if (cloudSync != null && hasPendingTransfers()) {
                        // We are awaiting more uploads to complete
                        retryPending = true;
                    }

                    break;
            }

            // Runs after every action; where an action already refreshed successfully the update
            // flag is cleared, so this call does nothing.
            refreshRecordsIfIdle(offline);

        } catch (CloudException e) {
            Log.e("SyncService", "Sync operation failed", e);
        } catch (SQLiteException e) {
            Log.e("Sync Service", "Database operation failed", e);
        } catch (NullPointerException e) {
            // Only rethrown while the service is still alive
            if (alive) {
                // While the service is alive the exception escapes the run; otherwise the notice
                // is dropped and the run ends without closing the database, scheduling a retry or
                // notifying clients.
                throw e;
            } else {
                stopForegroundNotice();
                running = false;
                return;
            }
        }

        // close the database
        database.close();

        // On Oreo and later the foreground notice is not removed here.
        if (!AppSettings.isOreoOrLater()) {
            stopForegroundNotice();
        }

        running = false;
        Log.d("SyncService", "Sync is not running.");

        // Retries left by offline steps are booked 60 seconds out; scheduleSyncJob's fixed job id
        // replaces any shorter retry booked earlier in the run.
        if (retryPending) {
            scheduleSyncJob(this, 60000);
        }
        // Sent only on runs that reach the end; early returns above skip it.
        notifyFinished();
    }

    // Check the local db for recordings in a transfer state (3, 4 or 5)
    public boolean hasPendingTransfers() {
        // Reads the database on every call rather than the cache, so uploadRecording's per-entry
        // check sees state written during this run.
        List<RecordingEntry> recordings = database.getAllWithDuration();

        for (RecordingEntry rec : recordings) {
            int state = rec.getState();

            if (state == 3
                    || state == 4
                    || state == 5) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the database's cloud-pending entries by state: 6 is deleted locally, 8 is cleaned up,
     * and 7 is deleted from the cloud and then locally. A failed cloud delete is logged and the
     * entry stays for a later run. A successful delete sets the update-all flag so the metadata
     * file is rebuilt.
     */
    private void applyRecordingChanges(boolean offline, CallDatabase recordingsManager) {
        recordingsManager.getCloudRetry();

        ArrayList<RecordingEntry> recordings = recordingsManager.getCloudPending();

        if (!recordings.isEmpty()) {
            boolean updated = false;

            for (RecordingEntry rec : recordings) {
                int state = rec.getState();

                if (state == 6) {
                    recordingsManager.deleteRecording(rec);

                } else if (state == 8) {
                    recordingsManager.cleanupRecording(rec);

                    // The recording has to be deleted from the cloud
                } else if (state == 7) {

                    // can't upload deletes in offline mode
                    if (offline) {
                        // Cloud deletes wait while offline, and the run books a retry.
                        retryPending = true;
                    } else if (cloudSync != null) {
                        // Posted before the network call so the delete runs under the foreground
                        // notice.
                        startForegroundNotice();
                        // Attempt to delete the file
                        try {
                            cloudSync.delete(rec);

                            updated = true;

                            recordingsManager.deleteRecording(rec);
                        } catch (CloudException e) {
                            Log.e("ERROR", "Failed to delete from cloud", e);
                        }
                    }
                }
            }

            // tell the UI to sync the recording list
            if (updated) {
                RecordSettings.setUpdateAllRequired(this, true);
            }
        }

        // The cloud cleanup runs after the per-entry deletes, and only when online and the client
        // is signed in.
        if (!offline && cloudSync != null && cloudSync.isAuthenticated()) {
            try {
                cloudSync.onCleanup();
            } catch (CloudException e) {
                Log.e("SyncService", "Cleanup after delete failed", e);
            }
        }
    }

    /**
     * Builds one local list from the visible inbox, two saved lists and the cached full list, then
     * compares it against the cloud listing in both directions. Cloud entries with no local match
     * are saved; matched entries whose state differs take the cloud paths and get a call type of 1
     * if they had none. Local entries marked active but absent from the cloud are reset when
     * completed and deleted otherwise. Finally it stores the last-sync time, which stops later
     * runs from being promoted to a full sync.
     */
    private void syncContacts() throws CloudException {
        if (cloudSync != null) {
            startForegroundNotice();

            List<RecordingEntry> local = database.getInboxVisible();
            local.addAll(database.getSavedStandard());
            local.addAll(database.getSavedAll());
            local.addAll(getRecordings());

            List<RecordingEntry> cloud = getCloudRecordings();

            for (RecordingEntry remote : cloud) {
                RecordingEntry match = findMatching(remote, local);
                if (match == null) {
                    // It is in the cloud, but not in the db
                    database.saveEntry(remote);

                    // Will need to notify the UI that a change has occurred
                    synchronized (RecordSettings.lock) {
                        // The three check times are zeroed together while holding
                        // RecordSettings.lock.
                        AppSettings.putLongPref(getBaseContext(), "lastContactsCheckTimeInbox", 0L);
                        AppSettings.putLongPref(getBaseContext(), "lastContactsCheckTimeSaved", 0L);
                        AppSettings.putLongPref(getBaseContext(), "lastContactsCheckTimeHistory", 0L);
                    }

                } else if (remote.getState() != match.getState()) {
                    // The cloud entry takes the local record number so both refer to the same row.
                    remote.setRecordingNumber(match.getRecordingNumber());

                    // Give the local entry a call type if it has none
                    if (match.getCallType() == 0) {
                        match.setCallType(1);
                        database.markSaved(match);
                    }

                    match.toggleStatus(true);
                    match.copyPathsFrom(remote);

                    database.updateCloud(match);
                }
            }

            // Handle local recordings that are marked for the cloud
            // but are missing there
            for (RecordingEntry rec : local) {
                if (rec.isActiveStatus()
                        && findMatching(rec, cloud) == null) {
                    // A completed entry missing from the cloud reverts to a local state; one still
                    // in progress has no cloud copy to finish, so its row is removed.
                    if (rec.isCompletedStatus()) {
                        rec.resetStatus();
                        database.updateCloudLocation(rec.getRecordingNumber(), rec.getState());
                    } else {
                        database.deleteRecording(rec);
                    }

                    // Drops the cached list so later reads in this run see the changed rows.
                    clearCache();
                }
            }

            RecordSettings.setLastSyncTime(this, new Date());
        }
    }

    /**
     * Relocates each entry returned by getPendingLocal, first from the main database and then from
     * the clips database, each through the database that owns it.
     */
    private void migrateData() {
        Log.d("SyncService", "Running data migration");

        // Move all the recordings
        ArrayList<RecordingEntry> recordings = database.getPendingLocal();

        Log.d("SyncService", String.format("Migrating %d recordings", recordings.size()));

        for (RecordingEntry rec : recordings) {
            FileOps.relocateRecording(this, database, rec);
        }

        // Move all the clips
        CallDatabase clipsDb = CallDatabase.forClips(database);
        ArrayList<RecordingEntry> clips = clipsDb.getPendingLocal();

        Log.d("SyncService", String.format("Migrating %d clips", clips.size()));

        for (RecordingEntry rec : clips) {
            FileOps.relocateRecording(this, clipsDb, rec);
        }
    }

    /**
     * Hands each built-in recorder entry to the platform-specific implementation created in
     * onCreate.
     */
    private void applyBuiltinChanges() {
        ArrayList<RecordingEntry> entries = database.getBuiltinRecordings();
        for (RecordingEntry entry : entries) {
            builtinRecorder.processRecording(database, entry);
        }
    }

    /**
     * Runs only with a client and at least one entry in states 3 to 5. Entries reporting status
     * three or four/five go through uploadRecording; a CloudException there stops the loop and
     * propagates. When the client supports a metadata file, the update-all flag is set and each
     * cached entry goes through updateRecording, which acts only on status four or five.
     */
    private void uploadPending() throws CloudException {
        if (cloudSync != null && hasPendingTransfers()) {
            startForegroundNotice();

            List<RecordingEntry> cloudRec = getRecordings();

            List<RecordingEntry> uploadable = new ArrayList<>();

            // Upload any new or updated recordings
            for (RecordingEntry entry : cloudRec) {
                if (entry.isStatusThree() || entry.isStatusFourOrFive()) {
                    uploadRecording(entry);
                }

                if (entry.isActiveStatus()) {
                    uploadable.add(entry);
                }
            }

            List<RecordingEntry> saved = database.getCloudRetry();

            for (RecordingEntry entry : saved) {
                if (entry.isActiveStatus()) {
                    uploadable.add(entry);
                }
            }

            if (cloudSync.isSupported()) {
                RecordSettings.setUpdateAllRequired(this, true);

                for (RecordingEntry entry : cloudRec) {
                    updateRecording(entry);
                }
            }
        }
    }

    /**
     * Rechecks pending transfers in the database for each entry. A non-active entry is uploaded,
     * marked active, advanced and written back; a client without metadata-file support then has
     * the entry updated at once. Failures are logged and rethrown, so the caller stops at the
     * first failed entry.
     */
    private void uploadRecording(RecordingEntry entry) throws CloudException {
        if (cloudSync == null || !hasPendingTransfers()) {
            return;
        }

        startForegroundNotice();

        try {

            if (!entry.isActiveStatus()) {

                Log.d("SyncService", "Uploading...");
                cloudSync.upload(entry, null);

                entry.toggleStatus(true);
                entry.advanceStatus(true);

                database.updateCloud(entry);
            }

            if (!cloudSync.isSupported()) {
                updateRecording(entry);
            }

        } catch (CloudException e) {
            Log.e("SyncService", "Failed to upload recording:", e);

            throw e;
        }
    }

    /**
     * Reloads the local list so the metadata reflects statuses written during this run, then saves
     * only the active entries to the cloud.
     */
    private void refreshRecordsFile() throws CloudException {
        if (cloudSync != null && cloudSync.isSupported()) {
            clearCache();

            // Every recording, the saved ones among them
            List<RecordingEntry> recordings = getRecordings();

            List<RecordingEntry> uploadable = new ArrayList<>();

            for (RecordingEntry entry : recordings) {
                if (entry.isActiveStatus()) {
                    uploadable.add(entry);
                }
            }

            cloudSync.saveMetadata(uploadable);
        }
    }

    /**
     * Inbox data comes from the cached full list and saved data from getSavedAll; an IOException
     * is logged and the run goes on.
     */
    private void backupRecordings() {
        BackupManager backupManager = new BackupManager(this);

        List<RecordingEntry> inboxRecs = getRecordings();
        ArrayList<RecordingEntry> savedRecs = database.getSavedAll();

        try {
            backupManager.saveBackup(inboxRecs, savedRecs);
        } catch (IOException e) {
            Log.e("SyncService", "Failed to get backup files", e);
        }
    }

    /**
     * Restore failures are only logged, so the record limit and any recordings read before the
     * failure are still applied. Saved recordings are restored before inbox ones.
     */
    private void restoreSettings(boolean mockCloud) {
        startForegroundNotice();

        BackupManager backupManager = new BackupManager(this);
        List<RecordingEntry> saved = null;
        List<RecordingEntry> inbox = null;

        try {
            backupManager.restoreBackup(mockCloud);
        } catch (ParseException e) {
            Log.e("SyncService", "Restore settings failed", e);
        } catch (IOException e) {
            Log.e("SyncService", "Restore settings failed", e);
        } catch (JSONException e) {
            Log.e("SyncService", "Restore settings failed", e);
        }

        backupManager.restoreRecLimit();

        saved = backupManager.getSavedRecordings();
        if (saved != null) {

            Log.d("SyncService", String.format("Saved restore available %d", saved.size()));

            restoreRecordings(saved, true);
        }

        inbox = backupManager.getInboxRecordings();
        if (inbox != null) {

            Log.d("SyncService", String.format("Inbox restore available %d", inbox.size()));

            restoreRecordings(inbox, false);
        }
    }

    /**
     * Saved restores have no limit; inbox restores may add only the inbox maximum minus the
     * archive size, floored at zero. Example: a maximum of 100 with 30 archived allows 70 new
     * inbox entries, while 120 archived allows none. Entries already present locally are skipped.
     */
    private void restoreRecordings(List<RecordingEntry> list, boolean savedOnly) {
        ArrayList<RecordingEntry> local;

        int restoreLimit = 0;
        if (savedOnly) {
            local = database.getCloudRetry();
            local.addAll(getRecordings());
        } else {
            local = database.getInboxVisible();
            local.addAll(database.getCloudRetry());
            ArrayList<RecordingEntry> archive = database.getSavedAll();

            // Find out how many are part of the archive
            restoreLimit = archive.size();

            local.addAll(archive);
            local.addAll(getRecordings());

            restoreLimit = getRestoreLimit() - restoreLimit;

            if (restoreLimit < 0) {
                restoreLimit = 0;
            }

            Log.d("SyncService",
                    String.format("Inbox restore allowed for %d", restoreLimit));
        }

        for (RecordingEntry remote : list) {

            RecordingEntry match = findMatching(remote, local);
            if (match == null) {

                if (savedOnly || restoreLimit > 0) {
                    // Restore saved entries always, inbox entries
                    // only while the limit allows it
                    database.saveEntry(remote, savedOnly);

                    if (!savedOnly) {
                        // Only inbox restores use up the limit.
                        restoreLimit--;
                    }

                    // Will need to notify the UI that a change has occurred
                    synchronized (RecordSettings.lock) {
                        AppSettings.putLongPref(getBaseContext(), "lastContactsCheckTimeInbox", 0L);
                        AppSettings.putLongPref(getBaseContext(), "lastContactsCheckTimeSaved", 0L);
                        AppSettings.putLongPref(getBaseContext(), "lastContactsCheckTimeHistory", 0L);
                    }
                }
            } else {
                if (!savedOnly && match.isCallTypeOne()) {
                    Log.d("SyncService", String.format("Already exists %s %s %s",
                            match.getDate(),
                            match.getLookupKey(),
                            match.isCallTypeOne() ? "Saved" : ""));
                }
            }
        }
    }

    /**
     * Builds the notice only when not already foreground. Tapping it opens
     * RecordSettings.serviceClass, with CLEAR_TOP and SINGLE_TOP so an open instance is reused.
     * The channel is created on Oreo and later before startForeground, and FLAG_NO_CLEAR keeps the
     * notice from being swiped away.
     */
    private void startForegroundNotice() {
        if (!foreground) {
            Intent intent = new Intent(this, RecordSettings.serviceClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendIntent = PendingIntent
                    .getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "ChannelSyncing");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RecordingNotification.createChannel(
                        this,
                        "ChannelSyncing"
                );
            }

            builder.setSmallIcon(2131230859);
            builder.setContentTitle(getResources().getString(R.string.call_recorder));
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pendIntent);
            builder.setContentText(getResources().getString(R.string.processing));

            Notification myNotification = builder.build();
            myNotification.flags |= Notification.FLAG_NO_CLEAR;

            startForeground(notificationId, myNotification);
            foreground = true;
        }
    }

    /**
     * Removes the notification as well (true) and only acts when this service put it up.
     */
    private void stopForegroundNotice() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Static, so it reflects whichever instance is handling an intent.
     */
    public static boolean isRunning() {
        return running;
    }

    private void applyChanges(boolean offline) {
        applyRecordingChanges(offline, database);
    }

    /**
     * Acts only on entries with status four or five: sends the file to the cloud, advances the
     * status and writes it back. Both callers have already checked that cloudSync is non-null.
     */
    private void updateRecording(RecordingEntry entry) throws CloudException {
        if (entry.isStatusFourOrFive()) {
            Log.d("SyncService", "Updating...");
            cloudSync.syncFile(entry);
            entry.advanceStatus(false);
            database.updateCloud(entry);
        }
    }

    /**
     * Turns the ids into entries through getUploadCandidates and posts the notice only when there
     * is something to fetch. A FileNotFoundException skips that file and the loop goes on; a
     * CloudException ends the remaining downloads.
     */
    private void downloadRecordings(int[] recIds) throws CloudException {
        ArrayList<RecordingEntry> list = database.getUploadCandidates(recIds);

        if (list.size() > 0) {
            startForegroundNotice();
        }

        for (RecordingEntry rec : list) {
            try {
                cloudSync.download(rec, new File(AppSettings.resolveStoragePath(rec.getFilePath())), true, null);

                rec.advanceStatus(true);
                database.updateCloud(rec);

                Log.d("SyncService", String.format("Downloaded file %s", rec.getFilePath()));
            } catch (FileNotFoundException e) {
                Log.e("SyncService", "File not found", e);
            }
        }
    }

    /**
     * Returns the first element of the given list that equals the entry, so callers get the list's
     * own object; null means no match. The scan is linear.
     */
    private RecordingEntry findMatching(RecordingEntry entry,
                                        List<RecordingEntry> drive) {

        for (RecordingEntry cloudEntry : drive) {
            if (cloudEntry.equals(entry)) {
                return cloudEntry;
            }
        }
        return null;
    }

    /**
     * Lists the cloud files at most once per run; later calls reuse that list until
     * clearCloudCache.
     */
    private synchronized List<RecordingEntry> getCloudRecordings() throws CloudException {
        if (cachedCloudRecordings == null) {
            cachedCloudRecordings = cloudSync.listFiles();
        }

        return cachedCloudRecordings;
    }

    /**
     * Reads every recording with a duration once and serves that same list until clearCache.
     */
    private synchronized List<RecordingEntry> getRecordings() {
        if (cachedRecordings == null) {
            cachedRecordings = database.getAllWithDuration();
        }

        return cachedRecordings;
    }

    private synchronized void clearCache() {
        cachedRecordings = null;
    }

    private synchronized void clearCloudCache() {
        cachedCloudRecordings = null;
    }

    private int getRestoreLimit() {
        return AppSettings.getInboxMaxRecLimit(this);
    }

    /**
     * The factory may return no client; every caller checks cloudSync for null. Called from
     * onCreate and again for each intent, so each run replaces the client and reloads the stored
     * session.
     */
    private void createCloudClient() {
        TranscriptFactory factory = new TranscriptFactory(this);

        cloudSync = factory.createService();

        if (cloudSync != null) {
            // Loads the stored session
            cloudSync.ensureInitialized();
        }
    }

    /**
     * Needs a last-sync time, the update-all flag and an online state. The flag is cleared only
     * when the metadata save succeeds, so a failure is retried on the next run.
     */
    private void refreshRecordsIfIdle(boolean offline) {
        if (RecordSettings.getLastSyncTime(this) != null
                && RecordSettings
                .isUpdateAllRequired(this) && !offline) {
            try {
                refreshRecordsFile();
                RecordSettings.setUpdateAllRequired(this, false);
            } catch (CloudException e) {
                Log.e("SyncService", "failied to update recs file", e);
            }
        }
    }

    /**
     * The flag is set before the service starts, and action 14 clears it once the migration ends.
     */
    public static void requestMigration(Context context) {
        RecordSettings.setMigrateToInternalStorage(context, true);
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", 14);
        AppSettings.startServiceCompat(context, intent);
    }

    // Starts the service up
    public static void startWithAction(Context context, int action) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", action);

        // Start the service
        AppSettings.startServiceCompat(context, intent);
    }

    /**
     * Action 13 only reloads the contact set.
     */
    public static void requestContactSetRefresh(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", 13);

        AppSettings.startServiceCompat(context, intent);
    }

    /**
     * Action 10 links the recording to the contact; a clip id is flagged by is_clip.
     */
    public static void requestContactLink(Context context, long contactId, int recId, boolean clips) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", 10);
        intent.putExtra("recording_id", recId);
        intent.putExtra("is_clip", clips);
        intent.putExtra("contact_id", contactId);

        AppSettings.startServiceCompat(context, intent);
    }

    /**
     * Action 11 unlinks the recording and reloads the contact set.
     */
    public static void requestRecordingUpdate(Context context, int id) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", 11);
        intent.putExtra("recording_id", id);

        AppSettings.startServiceCompat(context, intent);
    }

    /**
     * Only on API 24 and later; older versions book nothing. The fixed id 123 means a new schedule
     * replaces a pending one, so the most recent delay wins. Wi-Fi-only users get an
     * unmetered-network requirement, and the job is persisted across reboots.
     */
    public static void scheduleSyncJob(Context context, int delayMillis) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("SyncService", "Schedule sync job");

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            JobInfo job = new JobInfo.Builder(123,
                    new ComponentName(context, SyncJobService.class))
                    .setRequiredNetworkType((RecordSettings.isSyncWifiOnly(context)) ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(delayMillis)
                    .setPersisted(true)
                    .build();

            scheduler.schedule(job);
        }
    }

    /**
     * True means sync should hold off: Wi-Fi-only is set without Wi-Fi, or a call is being
     * recorded.
     */
    private boolean canSync() {
        MobileDataWarner warner = new MobileDataWarner(this);
        return (RecordSettings.isSyncWifiOnly(this) && !warner.isWifiConnected()) || CallRecorderService.isCallRecording();
    }

    private void notifyFinished() {
        // Each client gets message 2 and is removed, so clients must register again for every run;
        // a dead client's RemoteException is ignored and it is still removed.
        while (clients.size() > 0) {
            try {
                clients.get(0).send(Message.obtain(null, 2));
            } catch (RemoteException exc) {

            }

            clients.remove(0);
        }

        // A local broadcast also reaches in-process listeners that never bound.
        LocalBroadcastManager localService = LocalBroadcastManager.getInstance(this);

        Intent intent = new Intent();
        intent.setAction("com.solsalia.broadcast.sync.finished");
        localService.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return IBinder
        return messenger.getBinder();
    }

    /**
     * Opens the contact-set list and stores it in ContactSetFragment's static field, replacing the
     * previous list.
     */
    private void refreshContactSet() {
        ContactList contactList = ContactList.openList(this, "contacts_list_contact_set", database);
        ContactSetFragment.contactList = contactList;
    }
}
