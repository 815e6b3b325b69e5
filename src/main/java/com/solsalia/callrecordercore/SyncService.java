package com.solsalia.callrecordercore;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import com.solsalia.callrecorderpro.R;

/**
 * An {@link IntentService} subclass that provides an operation for syncing all
 * call recordings with Drop Box.
 */
public class SyncService extends IntentService {

	/**
	 * Indicates which sync task should be performed, taken from the intent's
	 * "action" extra (1 by default).
	 */
	private int syncAction;

	private RecordingManager recordingManager;

	private DropboxHelper dropboxManager;
	private boolean foregroundActive;

	// Foreground notification stuff
	private static int notificationId = 1001;
	private Messenger messenger;
	List pendingMessengers;

	public SyncService() {
		super("SyncService");
		// The observer and the reply messenger are created per service instance, before onCreate
		// runs.
		new SyncStatusObserver(this);
		messenger = new Messenger(new SyncMessageHandler(this));
	}

	/**
	 * Initialize the procedure using existing dropbox session.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		foregroundActive = false;
		AppConfig.init();
		// The default action is 1, which processes pending records and then downloads remote
		// changes.
		syncAction = 1;
		pendingMessengers = new ArrayList();
		recordingManager = new RecordingManager(this);
		dropboxManager = new DropboxHelper(this);
		dropboxManager.init();
	}

	/**
	 * Bring up a foreground notification that will prevent the service from
	 * being killed.
	 */
	private void startForegroundNotification() {
		if (!foregroundActive) {
			// Open activity if clicked
			Intent intent = new Intent(this, AppConfig.mainActivityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

			Notification notification = new Notification(
					R.drawable.sync,
					getResources().getString(R.string.drop_box_syncing),
					System.currentTimeMillis());
			notification.setLatestEventInfo(this,
					getResources().getString(R.string.call_recorder),
					getResources().getString(R.string.drop_box_syncing), pi);
			// The notification cannot be swiped away while the sync holds the service in the
			// foreground.
			notification.flags |= Notification.FLAG_NO_CLEAR;

			startForeground(notificationId, notification);
			// This flag makes repeated calls within one intent post the notification only once.
			foregroundActive = true;
		}
	}

	/**
	 * Process through local pending records & perform the requested action for
	 * each.
	 *
	 * @param ignoreRemote - Whether to ignore actual operations on remote resources (Dropbox)
	 */
	private void processPendingRecords(boolean ignoreRemote) {
		List<PendingRecord> pendingRecords = recordingManager.getPendingRecords();
		for (PendingRecord pendingRecord : pendingRecords) {
			switch (pendingRecord.getAction()) {
			// Action 6 only drops the local record. Action 7 deletes the remote copy and then
			// drops the record, even if the Dropbox delete failed. Action 8 stops tracking the
			// remote copy.
			case 6:
				recordingManager.removePendingRecord(pendingRecord);
				break;

			case 7:
				// When remote work is skipped, the delete record is kept so that a later run can
				// retry it.
				if (!ignoreRemote) {
					startForegroundNotification();
					try {
						dropboxManager.deleteRemote(pendingRecord); // Delete from remote storage
					} catch (com.dropbox.client2.a.a_2 e) {
						Log.e("ERROR", "Failed to delete from dropbox",
								e);
					}
					// Update local state
					recordingManager.removePendingRecord(pendingRecord);
				}
				break;

			case 8:
				recordingManager.stopTrackingRemote(pendingRecord);
				break;
			}
		}
	}

	/**
	 * Runs Dropbox "download" sync, namely processing of remote (dropbox)
	 * changes.
	 *
	 * @throws IOException
	 * @throws JSONException
	 */
	private void runDropboxDownload() throws IOException, JSONException,
			com.dropbox.client2.a.a_2 {
		// Post a foreground notification so the activity and service won't be
		// killed
		if (dropboxManager.hasRemoteChanges()) {
			startForegroundNotification();
			dropboxManager.downloadRemote();
		}
	}

	/**
	 * Runs Dropbox "upload" sync, namely processing of local changes.
	 *
	 * @throws JSONException
	 * @throws IOException
	 */
	private void runDropboxUpload() throws IOException, JSONException,
			com.dropbox.client2.a.a_2 {
		// Post a foreground notification so the activity and service won't be
		// killed
		startForegroundNotification();
		dropboxManager.uploadPending();
	}

	/**
	 * Entry point of Sync intent. Which sync task is performed depends on the
	 * intent's extra parameter "action".
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		syncAction = intent.getIntExtra("action", 1);
		NetworkManager nm = new NetworkManager(this);
		// Remote work is skipped only when sync is limited to Wi-Fi and there is no connection.
		boolean ignoreRemote = AppConfig.isSyncWifiOnly(this) && !nm.hasConnection();
		// The flag is reset for each intent, because the cleanup below depends on it.
		this.foregroundActive = false;
		try {
			switch (syncAction) {
			case 2:
				if (!ignoreRemote) {
					runDropboxDownload();
				}
				break;
			case 3:
				if (!ignoreRemote) {
					runDropboxUpload();
				}
				break;
			case 4:
				processPendingRecords(ignoreRemote);
				break;
			case 5:
				// Action 5 runs remote steps regardless of the Wi-Fi-only setting.
				processPendingRecords(false);
				runDropboxDownload();
				runDropboxUpload();
				break;
			default:
				// Handle local changes first
				processPendingRecords(ignoreRemote);
				// Handle remote changes
				if (!ignoreRemote) runDropboxDownload();
				break;
			}
		} catch (IOException e) {
			Log.e("ERROR", "IO operation failed", e);
		} catch (JSONException e) {
			Log.e("ERROR", "JSON operation failed", e);
		} catch (com.dropbox.client2.a.a_2 e) {
			Log.e("ERROR", "Dropbox operation failed", e);
		}
		catch (Exception e) {
			// To support unexpected behaviour
			Log.e("ERROR", "Unexpected Exception", e);
	    }

		// Leave the foreground state
		if (this.foregroundActive) {
			// Removes the notification, because the foreground state must not outlast this intent.
			stopForeground(true);
			this.foregroundActive = false;
		}

		// Return completion messages through the pending messengers
		while (pendingMessengers.size() > 0) {
			Messenger messanger = (Messenger) pendingMessengers.get(0);
			try {
				messanger.send(Message.obtain(null, 2));
			} catch (RemoteException e) {}
			pendingMessengers.remove(0);
		}
		android.support.v4.a.h localBroadcastManager = android.support.v4.a.h
				.a(this);
		Intent localIntent = new Intent();
		// Local listeners are notified on every run, whether or not the sync succeeded.
		localIntent.setAction("com.solsalia.broadcast.sync.finished");
		localBroadcastManager.a(localIntent);

	}

	/**
	 * We only need it to provide the messenger binder in order to notify when
	 * sync finished.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
