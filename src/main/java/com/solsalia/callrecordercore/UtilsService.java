/*
 * Runs background jobs on the IntentService worker thread, one intent at a time, choosing the job
 * from the integer "action" extra. Action 1, also the default, syncs the recordings database, 5
 * cancels notification 1235 and saves a recording by id, 6 refreshes widgets, and 7 checks whether
 * the OS build fingerprint changed. The database helper is built once in onCreate from the
 * application context and reused across intents. saveRecording is static and accepts a null
 * helper, creating its own in that case.
 */
package com.solsalia.callrecordercore;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;

import com.solsalia.callrecordercore.cloud.CloudLoader;
import com.solsalia.callrecordercore.cloud.CloudUploader;
import com.solsalia.callrecordercore.device.DeviceVersionChecker;
import com.solsalia.callrecordercore.device.SdkSupport;

public class UtilsService extends IntentService {
	
    private RecordingManager database;
    private int action;
	private Context appContext = null;

	public UtilsService() {
		super("WidgetService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		database = new RecordingManager(appContext);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // A missing extra defaults to 1, the sync job.
        action = intent.getIntExtra("action", 1);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		switch (action) {
		case 1:
			try {
				// If the read-only open fails, the error is logged and the job ends without
				// syncing or closing.
				database.openReadOnly();
			} catch (SQLiteException e) {
				Log.e("Sync Service", "Failed to open database file for read only", e);
				
				// TODO: Handle this situation
				break;
			}
			database.sync();
			
			database.close();
			break;

		case 6:
				WidgetUpdater.updateWidgets(this);
				break;
		
        case 5:
                // The notification is cancelled before saving; a missing rec-id extra becomes -1,
                // which is passed on to getRecording unchanged.
                mNotificationManager.cancel(1235);
                int  recId = intent.getIntExtra("rec-id", -1);
                Log.d("UtilsService",String.format("Saving recording with id = %s",recId));
                UtilsService.saveRecording(this,database, recId);
                break;
        
        case 7:
                DeviceVersionChecker versionChecker = new DeviceVersionChecker();
                
                String currentVervionFingerprint = Build.FINGERPRINT;
                String savedVersionFingerprint = CallRecorderSettings.getPreference(appContext, "device-version-fingerprint", "");
                
                // With nothing stored, the saved value is "", so on first run any non-empty
                // fingerprint counts as a change.
                boolean isAndroidVersionChanged = !currentVervionFingerprint.equals(savedVersionFingerprint);
                
                // Check if there is an actual version change
                if(isAndroidVersionChanged) {
                    // Save version fingerprint
                    CallRecorderSettings.setPreference(appContext, "device-version-fingerprint", currentVervionFingerprint);
                    
                    // The new fingerprint is stored before this call, so one build change triggers
                    // the handler at most once.
                    if(SdkSupport.isVersionCheckRequired()) {
                        CallRecorderSettings.onDeviceVersionChanged(appContext);
                    }
                }
                
                break;

        default:
                break;
		}
	}

    /**
     * Opens the database and saves the recording only if it exists and is not already saved, so
     * repeating the call for the same id does nothing more. After a save, it queues the recording
     * and starts a cloud sync only when cloud sync is enabled and the uploader reports itself
     * linked.
     */
    public static void saveRecording(Context context,RecordingManager db, int recId) {


        boolean isGDriveSyncEnable;
        if (db == null)  {
            db = new RecordingManager(context);
        }

        if (db != null) {
            try {
                db.open();
                Recording recording = db.getRecording(recId);
                if ((recording != null) && (recording.isSaved() == false)) {
                    db.save(recording);

                    // Get Cloud account
                    if (CallRecorderSettings.isCloudSyncEnabled(context)) {

                        CloudUploader cloudUploader = new CloudLoader(context).getCloudUploader();
                        if (cloudUploader != null) {
                            // refresh runs before isLinked so the linked state is read after the
                            // uploader updates.
                            cloudUploader.refresh();
                        }
                        isGDriveSyncEnable = (cloudUploader==null)?(false):(cloudUploader.isLinked());
                    }
                    else {
                        isGDriveSyncEnable = false;
                    }
                    if (isGDriveSyncEnable) {
                        db.addToCloudQueue(recording);
                        db.startCloudSync();
                    }

                }

            }
            finally {
                // Runs even when open, lookup or save throws, so the database is closed on every
                // path past open.
                db.close();
            }
        }
    }

}
