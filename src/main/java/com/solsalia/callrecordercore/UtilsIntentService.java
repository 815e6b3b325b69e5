package com.solsalia.callrecordercore;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.solsalia.callrecorderpro.R;

import app.recordings.AndroidVersionHelper;
import app.recordings.RecordingEvents;

/**
 * IntentService that dispatches on the int "action" extra: 5 saves a recording, 6 starts or stops
 * the recording of the call, 8 upgrades the stored contact lists, 9 stores a voice-note reply as the
 * recording's comment, 10 runs the pending device check, 11 takes the caller name read by the
 * accessibility service. Intents are handled one at a time on the worker thread.
 */
public class UtilsIntentService extends IntentService {
	
    private CallDatabase database;
    private int action;
	private Context appContext = null;

	public UtilsIntentService() {
		super("WidgetService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		database = new CallDatabase(appContext);
		// Started through startForegroundService (AppSettings.startServiceCompat, notification
		// actions), so it must go to the foreground at once; it leaves it when the queue is done.
		RecordingNotification.createChannel(this, "ChannelSyncing");
		Notification notification = new NotificationCompat.Builder(this, "ChannelSyncing")
				.setSmallIcon(R.drawable.ic_notification_small_new)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.utils_service_working))
				.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(1240, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			startForeground(1240, notification);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // A missing "action" extra falls back to 1, which no current sender uses.
        action = intent.getIntExtra("action", 1);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		switch (action) {
		case 6:
				// The notification's record button: the manual-recording toggle. The service shows
				// it while a call is not being recorded, and starts (or stops) the recording.
				RecordingEvents.sendStartStopBroadcast(appContext);
				break;
		
        case 5:
                mNotificationManager.cancel(1235);
                // -1 is used when "rec-id" is absent. saveRecording does nothing unless
                // getById returns an unsaved recording.
                int  recId = intent.getIntExtra("rec-id", -1);
                Log.d("UtilsService",String.format("Saving recording with id = %s",recId));
                UtilsIntentService.saveRecording(this,database, recId);
                break;

        case 8:
                try {
                    database.openWritable();
                    database.upgradeContactFlags();
                } catch (SQLiteException e) {
                    Log.e("UtilsService", "Failed to upgrade contact lists", e);
                } finally {
                    database.close();
                }
                break;

        case 9:
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                int noteRecId = intent.getIntExtra("id", -1);
                if (remoteInput != null && noteRecId != -1) {
                    CharSequence note = remoteInput.getCharSequence("extra_voice_note");
                    if (note != null) {
                        database.openReadable();
                        String subject = database.getCommentSubject(noteRecId);
                        // saveRecording opens, saves subject and note, syncs and closes.
                        RecordSettings.saveRecording(appContext, database, noteRecId,
                                subject == null ? "" : subject, note.toString());
                    }
                }
                break;

        case 10:
                // The pending check is the device version check.
                new AndroidVersionHelper().checkVersion(appContext);
                break;

        case 11:
                // Caller name read from the in-call screen; AudioRecorder takes it from here.
                String name = intent.getStringExtra("name");
                if (name != null) {
                    RecordSettings.message = name;
                }
                break;

        default:
                break;
		}
	}

    /**
     * Opens the manager and always closes it in finally, including one passed in by the caller.
     * Only an unsaved recording is saved, then queued for cloud upload.
     */
    public static void saveRecording(Context context,CallDatabase db, int recId) {

        if (db == null)  {
            db = new CallDatabase(context);
        }

        if (db != null) {
            try {
                db.openWritable();
                RecordingEntry recording = db.getById(recId);
                if ((recording != null) && (recording.isCallTypeOne() == false)) {
                    db.markSaved(recording);

                    // Queue it for cloud upload (location 3) as the lists do when saving; the
                    // sync service uploads it when a cloud account is linked.
                    if (!recording.isActiveStatus()) {
                        db.setCloudLocation(recording, 3);
                    }
                    db.requestSyncDownload();
                }

            }
            finally {
                db.close();
            }
        }
    }

}
