/*
 * Builds and posts the app's status notifications: an ongoing recording-state notification under
 * id 1234, and new-call and issue notifications under id 1235. A lazily created shared instance is
 * used alongside a static active flag and a per-instance state field. onRecordingStarted and
 * onIgnoredCall set active and then call updateNotification. That rebuilds the ongoing
 * notification only while the recorder service is running and active is set; otherwise it
 * dismisses the new-call notification. The ongoing notification goes to CallRecorderService as its
 * foreground notification when getInstance returns non-null. Other notifications go to
 * NotificationManager through postNotification, which logs and drops a SecurityException.
 */
package com.solsalia.callrecordercore;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.recordings.AudioSupport;
import app.recordings.BitmapLoader;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecorderpro.R;
import device.DeviceInfo;

public class RecordingNotification {

	/**
	 * Created lazily by getInstance; newInstance itself returns a fresh object on every call, so
	 * shared state needs getInstance.
	 */
	private static RecordingNotification instance;

	/**
	 * Static, so shared across instances; onRecordingStarted and onIgnoredCall set it, stop and
	 * reset clear it, and updateIfRunning shows nothing unless it is true.
	 */
	public static boolean active = false;

	/**
	 * Reassigned from the passed context at the start of each show method before any string is
	 * read from it.
	 */
	private Resources resources = null;



	private RecordingNotification() {

	}

	public static RecordingNotification newInstance() {
		return new RecordingNotification();
	}
	
	public void release() {
	}
	
	
	/**
	 * Values written to the state field: the recording path sets RECORDING or NOT_RECORDING, the
	 * new-call path ICON_TEXT, and the cancel methods EMPTY.
	 */
	public static enum NotificationState {
		EMPTY,
		ICON_ONGOING,
		ICON_TEXT,
		ICON_TEXT_ONGOING,
		RECORDING,
		NOT_RECORDING
	}
	
	/**
	 * Per instance, not static; showNewCallNotification reads it back to choose between setting a
	 * large icon and marking the notification ongoing.
	 */
	private NotificationState state = NotificationState.EMPTY;
	

	/**
	 * synchronized, so two threads racing on the first call still end up sharing one instance.
	 */
	public static synchronized RecordingNotification getInstance() {
		if (instance == null)
			instance = newInstance();

		return instance;
	}

	
	/**
	 * Creates channels for notification category
	 * 
	 * @param context
	 * @param channelId
	 */
	public static void createChannel(Context context, String channelId) {
        // Every channel gets low importance; an id that matches no case still gets a channel, with
        // empty name and description.
        int importance = NotificationManager.IMPORTANCE_LOW;
        String name = "";
        String description = "";

        switch (channelId) {
            case "ChannelNewCall":
                name = context.getResources().getString(R.string.notification_channel_new_recording_name);
                description = context.getResources().getString(R.string.notification_channel_new_recording_desc);
                break;

            case "ChannelRecording":
                name = context.getResources().getString(R.string.notification_channel_call_recording_name);
                description = context.getResources().getString(R.string.notification_channel_call_recording_desc);
                break;

            case "ChannelSyncing":
                name = context.getResources().getString(R.string.notification_channel_sync_name);
                description = context.getResources().getString(R.string.notification_channel_sync_desc);
                break;

            // The new-clip channel uses the converted-notification title for both its name and its
            // description.
            case "ChannelNewClip":
                name = context.getResources().getString(R.string.converted_notification_title);
                description = context.getResources().getString(R.string.converted_notification_title);
                break;

        }

        // NotificationChannel needs API 26, which is why every caller in this class wraps
        // createChannel in an SDK_INT >= O check.
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        // No launcher badge, and the full content is visible on the lock screen.
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
	}

	
	/**
	 * Reports true only when a running service's class name equals the flavour's service class.
	 */
	private boolean isServiceRunning(Context context) {
		// Asks for up to Integer.MAX_VALUE entries, i.e. the whole list, and stops at the first
		// service whose class name matches.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (RecordSettings.getSettings().getServiceClass().getName().equals(service.service.getClassName())) {
	        	return true;
	        }
	    }
	    return false;
	}

	private void updateIfRunning(Context context, boolean forcePrimaryRecording) {
		// Both gates must pass; if the service is stopped or active is false, the currently posted
		// notification is left as it is.
		if (!isServiceRunning(context)) return;
	
		if (!RecordingNotification.active)
		{
			return;
		}

		showNotification(context, forcePrimaryRecording);
	}


	/**
	 * isIgnored marks an ignored call; forcePrimaryRecording picks the recording look, hides the
	 * stop button, and posts at default rather than high priority.
	 */
	private void showRecordingNotification(Context context, boolean isIgnored, boolean forcePrimaryRecording) {
		// With no service class set, only a short toast appears; nothing is posted and state keeps
		// its previous value.
		Class<?> activityClass = RecordSettings.serviceClass;
		
		if (activityClass == null) {
			Toast.makeText( context, context.getString(R.string.recording), Toast.LENGTH_SHORT).show();
			return;
		}

		resources = context.getResources();
	    String notificationText = String.format(resources.getString(R.string.built_in_mode));
	    
		Intent intent = new Intent(context, activityClass);

		// The channel id is fixed on the builder first; on API 26 and above the channel is then
		// created, and recreating an existing id leaves its importance as the user set it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ChannelRecording");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			createChannel(context, "ChannelRecording");
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.recording_in_prgress_notification);

	    // Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of the same
	    // PendingIntent, and FLAG_IMMUTABLE keeps its Intent from being filled in.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (!forcePrimaryRecording) {

			// The recordAction button sends action 6 to UtilsIntentService under request code
			// 7001, started as a foreground service on API 26 and above.
			Intent stopIntent = new Intent(context, UtilsIntentService.class);
			stopIntent.putExtra("action", 6);

			// Needs to run service in foreground for Android O and above due to background
			// execution limitation
			PendingIntent servicePendingIntent;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				servicePendingIntent = PendingIntent.getForegroundService(context, 7001, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				servicePendingIntent = PendingIntent.getService(context, 7001, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}

			views.setOnClickPendingIntent(R.id.recordAction, servicePendingIntent);
			views.setViewVisibility(R.id.recordAction, View.VISIBLE);
			views.setViewVisibility(R.id.separator, View.VISIBLE);


			// Text cases when not forced: auto-record on and not ignored keeps built-in mode;
			// auto-record on and ignored gives "<built-in mode> - <ignoring>"; auto-record off
			// gives not_recording or not_recording_ignored.
			if (CallRecorderService.getInstance().isAutoRecordEnabled()) {

				if (isIgnored) {
					notificationText = String.format("%s - %s", resources.getString(R.string.built_in_mode), resources.getString(R.string.ignoring));
				}
			} else {
				notificationText = resources.getString(isIgnored ? R.string.not_recording_ignored : R.string.not_recording);
			}

			// An ignored call hides the button shown just above, so it appears only for a call
			// that is not ignored.
			if (isIgnored) {
				// Hide the stop recording button
				views.setViewVisibility(R.id.recordAction, View.GONE);
				views.setViewVisibility(R.id.separator, View.GONE);
			}
		} else {
			// Hide the stop recording button
			views.setViewVisibility(R.id.recordAction, View.GONE);
			views.setViewVisibility(R.id.separator, View.GONE);

			// When forced, the text stays built-in mode if auto-record is on and becomes the
			// recording string if it is off.
			if (!CallRecorderService.getInstance().isAutoRecordEnabled()) {
				notificationText = resources.getString(R.string.recording);
			}
		}

		views.setTextViewText(R.id.notificationText, notificationText);
		// The image inside the custom view depends only on legacyModeEnabled, not on either flag.
		views.setImageViewResource(R.id.appImage, RecordSettings.legacyModeEnabled ? R.drawable.ic_boost_built_in_notification : R.drawable.ic_baseline_phone_push_pin_24);

		// Forced with auto-record on picks the built-in recording icon, forced with it off the
		// plain recording icon, and not forced the not-recording icon.
		builder.setSmallIcon(forcePrimaryRecording ? (CallRecorderService.getInstance().isAutoRecordEnabled() ? R.drawable.ic_built_in_recording_notification : R.drawable.ic_recording) : R.drawable.ic_not_recording);
		builder.setContentTitle(resources.getString(R.string.call_recorder));
		builder.setContentText(notificationText);
		builder.setContentIntent(pendingIntent);
		builder.setCustomContentView(views);
		// Ongoing, so a swipe does not clear it; cancelNotification with id 1234 removes it.
		builder.setOngoing(true);

		// On API 26 and above the channel's low importance governs and this builder priority has
		// no effect.
		int priority = forcePrimaryRecording ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH;
		builder.setPriority(priority);

		Notification notification = builder.build();
		// When a service instance exists, it takes this as its foreground notification; otherwise
		// the notification is posted under 1234, the id that stop and cancelRecordingNotification
		// cancel.
		if (CallRecorderService.getInstance() != null)
			CallRecorderService.getInstance().startForegroundNotification(notification);
		else
			postNotification(context, notification, 1234);

		state = forcePrimaryRecording ? NotificationState.RECORDING : NotificationState.NOT_RECORDING;
	}


	/**
	 * Dismiss Recording state notification
	 * 
	 * @param context Context used for find notification service
	 * @param notificationId Notification Id which will be removed
	 */
	public void cancelNotification(Context context, int notificationId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// refreshForeground runs first whatever id is being cancelled; an exception anywhere
			// in the block is printed and leaves state unchanged.
			CallRecorderService rs = CallRecorderService.getInstance();
			if (rs != null)
				rs.refreshForeground();

			if (nm != null) {
				nm.cancel(notificationId);
			}

			// Reset to EMPTY whichever id was cancelled, 1234 or 1235.
			state = NotificationState.EMPTY;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void showIssueNotification(final Context context) {
		// Unlike showNewCallNotification, this checks neither the running service nor the
		// newcall_status_notification setting.
		resources = context.getResources();
		
		Intent intent = new Intent(context, IntroductionActivity.class);
		
		// Extras tell IntroductionActivity which intro set to open and who sent the request.
		intent.putExtra("intro_set_type", 3);
		intent.putExtra("sender", "RecordingNotification");

		PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Shares id 1235 with the new-call notification, so posting either one replaces the other.
		final int notificationId = 1235;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ChannelNewCall");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		    createChannel(context, "ChannelNewCall");
		}

        builder.setSmallIcon(R.drawable.ic_warning_24dp);
		builder.setContentTitle(resources.getString(R.string.new_call_recorded));
        builder.setColor(ContextCompat.getColor(context, R.color.appthemePrimaryColorDark));

		// When needsPermissionFix is true the text asks for the permission fix; otherwise it
		// reports that recording failed.
		if (AudioSupport.needsPermissionFix(context)) {
			builder.setContentText(resources.getString(R.string.permission_to_fix_recording_issue));
		} else {
			builder.setContentText(resources.getString(R.string.unable_to_record));
		}

		// Tapping opens the intro screen and auto-cancel removes the notification.
		builder.setContentIntent(pendingIntent).setAutoCancel(true);

		Notification note = builder.build();

		postNotification( context, note, notificationId);

	}

	public void showNewCallNotification(final Context context) {
		// Returns early when the context is null or the service is not running.
		if (context == null || !isServiceRunning(context)) return;

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// A missing setting counts as on; when it is off, any posted 1235 notification is removed
		// and nothing new is posted.
		if (pref.getBoolean("newcall_status_notification", true) == false) {
			cancelNotification(context, 1235);
			return;
		}

		resources = context.getResources();
		cancelNotification(context, 1234); //dismiss recording notification if active

		if (RecordSettings.serviceClass != null)
		{

			final CallDatabase crm = new CallDatabase(context);
			Intent intent = new Intent(context, RecordingDetailsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("load-last", true);

			// The database is open only long enough to read the latest recording; a null result
			// means nothing is posted.
			crm.openReadable();

			// The new call notification always shows icon and text
			state = NotificationState.ICON_TEXT;

			final RecordingEntry re = crm.getLatestRecording();
			crm.close();

			if (re != null) {

				re.resolveDisplayName(context);
				
				String contentText = re.getName();
				
				// The recording number is the request code, so each recording gets its own
				// PendingIntent; SINGLE_TOP lets an existing top RecordingDetailsActivity receive
				// the intent instead of stacking a new one.
				PendingIntent pendingIntent =  PendingIntent.getActivity(context, re.getRecordingNumber(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				final int notificationId = 1235;

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ChannelNewCall");

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				    createChannel(context, "ChannelNewCall");
				}

				builder.setSmallIcon(2131231034);

                // Entries with hasSourceThree get the new-recording title and no content text at
                // all.
                builder.setContentTitle(re.hasSourceThree() ? resources.getString(R.string.new_recording) : resources.getString(R.string.new_call_recorded));

                builder.setColor(ContextCompat.getColor(context, R.color.appthemePrimaryColorDark));

                if (!re.hasSourceThree()) {
                    // With the caller-image setting on (the default), the resolved name is shown,
                    // or the direction label if the name is null; with the setting off, only the
                    // direction label is shown.
                    if (AppSettings.getBooleanSetting(context, "newcall_notification_caller_image", true))
                        builder.setContentText( contentText == null ? AppSettings.getDirectionLabel(context, re.getCategory()) : contentText);
                    else
                        builder.setContentText(AppSettings.getDirectionLabel(context, re.getCategory()));
                }

				builder.setContentIntent(pendingIntent);

		        builder.setAutoCancel(true);

				String replyLabel = resources.getString(R.string.add_notes);

				// Replies typed into this input arrive in the extras of
				// extraVoiceNotesPendingIntent, which is why that PendingIntent is FLAG_MUTABLE.
				RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_note").setLabel(replyLabel).build();

				Intent replyIntent = new Intent(context, CommentsActivity.class);

				replyIntent.putExtra("id", re.getRecordingNumber());
				replyIntent.putExtra("back-to-details", true);
				replyIntent.putExtra("recordingmode", re.getSource());
				// NEW_TASK with CLEAR_TASK opens CommentsActivity as the root of a fresh task.
				replyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				// Request code 4001 is reused by the voice-notes PendingIntent, but one targets an
				// activity and the other a service, so the two stay distinct.
				PendingIntent pi = PendingIntent.getActivity(context, 4001, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				builder.addAction(R.drawable.ic_add_notes_dot_24dp, context.getString(R.string.add_notes), pi);

				//IMPORTANT: handle extra vocie comments
				Intent extraVoiceNotesIntent = new Intent(context, UtilsIntentService.class);

				extraVoiceNotesIntent.putExtra("id", re.getRecordingNumber());
				extraVoiceNotesIntent.putExtra("action", 9);

				PendingIntent extraVoiceNotesPendingIntent = PendingIntent.getService(context, 4001, extraVoiceNotesIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

				NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

                // The action carrying the RemoteInput is added only to the wearable extender; the
                // phone shows the plain add-notes action without inline reply.
                NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_add_notes_dot_24dp, context.getString(R.string.add_notes), extraVoiceNotesPendingIntent).addRemoteInput(remoteInput).build();
                wearableExtender.addAction(action);

                // The save action is added only in the pro flavour and when the call is not of type
                // one. It sends action 5 with the recording id.
                if (RecordSettings.legacyModeEnabled && !re.isCallTypeOne()) {
                    Intent saveIntent = new Intent(context, UtilsIntentService.class);
                    saveIntent.putExtra("action", 5);
                    saveIntent.putExtra("rec-id", re.getRecordingNumber());
                    saveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    PendingIntent pendingSaveIntent;
                    // Needs to run service in foreground for Android O and above due to background
                    // execution limitation
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // Request code 4003 keeps the save PendingIntent separate from the two
                        // 4001 ones.
                        pendingSaveIntent = PendingIntent.getForegroundService(context, 4003, saveIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingSaveIntent = PendingIntent.getService(context, 4003, saveIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }

                    builder.addAction(R.drawable.ic_save_mic_24dp, context.getString(R.string.save),  pendingSaveIntent);

                    action = new NotificationCompat.Action.Builder(R.drawable.ic_save_mic_24dp, context.getString(R.string.save),  pendingSaveIntent).build();
                    wearableExtender.addAction(action);
                }

                // Apply the wearable actions to the notification
                builder.extend(wearableExtender);

				// Voice entries use a fixed drawable; for calls, when the caller-image setting is
				// on and the prefix is non-empty, the code tries the cached 64-pixel rounded
				// contact photo, then falls back to a default image chosen by SDK level.
				if (state == NotificationState.ICON_TEXT) {
					Bitmap bitmap = null;
					if (re.hasSourceThree()) {
						bitmap = BitmapLoader.getBitmapFromDrawable(context, R.drawable.ic_voice_recording_64dp);
					}
					else {
						if (AppSettings.getBooleanSetting(context, "newcall_notification_caller_image", true) && !re.getPrefix().isEmpty())
							bitmap = RecordingEntry.loadRoundedContactPhotoWithCache(re.getPrefix(), context, 64, false);

                        if (bitmap == null) {
                            if (DeviceInfo.getSdkVersion() < 21)
                                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_caller_image);
                            else
                                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_anonymous_dialer);
                        }
					}

					builder.setLargeIcon(bitmap);
				}
				else
					builder.setOngoing(true);


				Notification note = builder.build();

				// Posted under 1235, replacing any issue notification or earlier new-call
				// notification.
				postNotification( context, note, notificationId);
			}
		}
	}
	
	
	public void showIgnoredNotification(final Context context) {
		// Not forced and ignored: the text mentions ignoring when auto-record is on, and the stop
		// button stays hidden.
		showRecordingNotification(context, true, false);
	}
	
	private void showNotification(Context context, boolean forcePrimaryRecording) {
		showRecordingNotification(context, false, forcePrimaryRecording);
	}

	/**
	 * Clears the active flag and dismisses the recording notification.
	 */
	public void stop(Context context) {
		// Does nothing where the flavour does not show the recording notification. There the
		// active flag is left unchanged.
		if (!RecordSettings.getSettings().canShowNotification(context, 1234)) return;

		// With active cleared, later updateNotification calls dismiss the new-call notification
		// instead of rebuilding the recording one.
		RecordingNotification.active = false;
		cancelNotification(context, 1234);
	}
	
	public void removeNewCallNotificationIfDisabled(Context context) {
		// Same running-service gate as showNewCallNotification, so while the service is stopped
		// nothing is cancelled here.
		if (!isServiceRunning(context)) return;

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// As in showNewCallNotification, a missing setting counts as on.
		if (pref.getBoolean("newcall_status_notification", true) == false) {
			cancelNotification(context, 1235);
		}
	}

	/**
	 * Updates the ongoing notification when recording call
	 * starts.
	 */
	public void onRecordingStarted(Context context) {
		// active must be set first; otherwise updateNotification would take its dismiss branch.
		RecordingNotification.active = true;

		updateNotification(context, false);
	}

	public void onIgnoredCall(Context context) {
		// Passes forcePrimaryRecording as true, so the result has the recording look with no stop
		// button.
		RecordingNotification.active = true;

		//In case of ignored call, update notification to matched notification
		updateNotification(context, true);
	}

	public void reset() {
		// Leaves the posted notification in place; only the next updateNotification call acts on
		// the cleared flag.
		RecordingNotification.active = false;
		RecordSettings.listState = NotificationState.EMPTY;
	}
	
	public void dismissNewCallNotification(Context context) {
		cancelNotification(context, 1235);
		
		// The recording notification is rebuilt only while active; when inactive this returns, so
		// its mutual calls with updateNotification cannot loop.
		if (RecordingNotification.active) {
			updateNotification(context, false);
		}
	}

	public void refreshNotification(Context context) {
		updateNotification(context, false);
	}
	
	public void updateNotification(Context context, boolean forcePrimaryRecording) {

		// Saved in whole seconds on every call, even when nothing is shown or dismissed; for
		// example 5,999 ms stores 5.
		AppSettings.putLongPref(context, "last-recording-notification-time-stamp", System.currentTimeMillis() / 1000);
		
        if (RecordingNotification.active) {
	            updateIfRunning(context, forcePrimaryRecording);
        }
        else if (!RecordingNotification.active) {
        	dismissNewCallNotification(context);
        }
    }
		
	
	public void cancelNewCallNotification(Context context) {
		// Unlike cancelNotification, this skips the service's refreshForeground call and only
		// cancels id 1235.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			if (nm != null) {
				nm.cancel(1235);
			}

			state = NotificationState.EMPTY;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelRecordingNotification(Context context) {
		cancelNotification(context, 1234);
	}

	public void postNotification(Context context, Notification note, int notificationId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// A SecurityException is logged and the notification is dropped; any other exception
			// reaches the caller.
			nm.notify(notificationId, note);
		} catch (SecurityException exception) {
			Log.e("RecordingNotification", "SecurityException when notify");
		}
	}
}
