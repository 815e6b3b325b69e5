/*
 * Holds process-wide static settings for the recorder. Each preference is read from the default
 * SharedPreferences on first use and kept in a nullable static cache. Each setter commits
 * synchronously and, for cached values, refreshes the cache so later reads skip storage.
 * Build-specific values come from one shared ProBuildConfig, read while the class initializes. The
 * class also builds confirm dialogs that delete bookmarks, open URLs or start a retry flow, and
 * wraps CallDatabase edits in openWritable/close pairs, after which triggerCloudSync may move a
 * recording's cloud state and start SyncService.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecordercore.player.BookmarksFragment;
import com.solsalia.callrecorderpro.R;

import ads.AdControllerFactory;
import ui.player.Bookmark;
import cloud.RecordingAccount;
import cloud.TranscriptFactory;
import app.recordings.ProBuildConfig;
import app.recordings.ProLicenseChecker;

import java.util.List;
import java.util.Locale;

public class RecordSettings {
	// Environment
	private static final ProBuildConfig environment = new ProBuildConfig();

	/**
	 * These byte arrays become preference key strings through new String(...).
	 * needsMigrationPrompt uses all three, and shouldShowSyncPrompt shares the second and third.
	 */
	public static final byte [] keyBytes1 = new byte[] {116, 105, 109, 105, 110, 103, 95, 102, 108, 97, 103, 115} ;
	public static final byte [] keyBytes2 = new byte[] {114, 101, 99, 101, 110, 116, 95, 99, 97, 108, 108, 115} ;
	public static final byte [] keyBytes3 = new byte[]{111, 117, 116, 99, 97, 108, 108, 97, 100, 95, 102, 108, 97, 103} ;

	public enum LoginResult {
		L,
		NL,
		RETRY
	};

	/**
	 * These initializers call getSettings() while the class initializes, and statics initialize in
	 * textual order. environment must therefore stay declared above them, or getSettings() would
	 * return null here.
	 */
	public static Class<?> serviceClass = getSettings().getMainActivityClass();
	public static String serviceName = getSettings().getAppName();
	private static String packageName = getSettings().getAppPackage();
	/**
	 * Both flags start from isPassiveModeSupported. shouldShowSyncPrompt reads legacyMode, while
	 * needsMigrationPrompt asks the config directly.
	 */
	public static boolean legacyMode = getSettings().isPassiveModeSupported();
	public static boolean legacyModeEnabled = getSettings().isPassiveModeSupported();

	// Result of the last URL opened from a confirm dialog
    private static boolean launchResult = false;

	private static Boolean cachedFlag = null;

	/** Cached auto save to cloud setting */
	private static Boolean autoSaveToCloud = null;

	private static Boolean cachedBlockFlag = null;

	/** Cached block recording flag */
	private static Boolean blockRecordingCache = null;

	/** Cached service run setting */
	private static Boolean serviceRun = null;

	/** Previous state of the service */
	private static Boolean serviceRunLastState = null;

	/** Cached update all required setting */
	private static Boolean updateAllRequired = null;

	private static long lastCheckTime = 0;

	/** Cached counter of the auto save to cloud checkbox */
	private static int checkboxCounter = -1;

	/** Should we sync over wifi only? */
	private static Boolean syncWifiOnly = null;

	/** When the last sync took place */
	private static java.util.Date lastSyncTime = null;

	public static String message = "";

	/* Default shake threshold */
	public static int shakeThreshold = 20;

	public static RecordingNotification.NotificationState listState = RecordingNotification.NotificationState.EMPTY;

	/**
	 * Holds layout id specific to the platform
	 */
	public static int platformLevel = getSettings().getWidgetLayoutId();

	/**
	 * Holds a class specific to the platform
	 */
	public static Class fallbackClass = getSettings().getWidgetProviderClass();

	// Supported locales
	public final static String[] supportedLocales = {"en", "fr", "es_ES", "es", "pt_BR", "pt_PT", "ja", "ko", "de", "ru", "ar",
			"zh_CN", "zh_TW", "nl", "it", "sv", "pl", "tr", "hi", "vi", "th", "sk", "no", "lt", "lv", "in", "hu", "el",
			"fi", "et", "da", "cs", "ca", "ro", "bg", "hr", "iw", "fil", "sr", "uk", "fa", "az", "bn", "kn", "mk", "ml",
			"ms", "my", "sl", "ta", "te", "af", "am", "be", "eu", "or"};

	// Current locale
	public static Locale currentLocale = null;

	/** Cached boost volume setting */
	private static Boolean boostVolume;

	// Synchronization object
	public static final Object lock = new Object();

	/**
	 * Changed only through setSuppressed and read by isSuppressed. It is never persisted, so a new
	 * process starts with false.
	 */
	private static boolean suppressed = false;

	private static int retryCount = 0;

	/**
	 * Increments the in-memory counter and persists it through setCheckboxCounter. The stored
	 * value is loaded only by shouldShowCheckboxPrompt, so a call made before that starts from the
	 * initial -1 and stores 0.
	 */
	public static void incrementCheckboxCounter(Context c) {
		checkboxCounter += 1;
		RecordSettings.setCheckboxCounter(c, checkboxCounter);
	}


	/**
	 * Read from storage on every call with no cache, defaulting to false when never set.
	 */
	public static boolean isDropboxLegacyAuth(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("dropbox_legacy_auth", false);
	}

	/**
	 * In passive-mode builds the prompt is needed while the flag under keyBytes3 is unset and the
	 * count under keyBytes2 is at most 6; for example, a count of 6 gives true and 7 gives false.
	 * Other builds return the stored flag under keyBytes1, which defaults to false.
	 */
	public static boolean needsMigrationPrompt(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		if (RecordSettings.getSettings().isPassiveModeSupported()) {
			boolean usLastWarningchecked = prefs.getBoolean(new String(keyBytes3), false);
			int numCalls = prefs.getInt(new String(keyBytes2), 0);
			return (!usLastWarningchecked && numCalls <= 6);
		} else {
			boolean needMigration = prefs.getBoolean(new String(keyBytes1), false);
			return needMigration;
		}
	}

	/**
	 * Runs the same test as the passive branch of needsMigrationPrompt but adds one to the count.
	 * A stored 5 becomes 6 and gives true, while a stored 6 becomes 7 and gives false. It is gated
	 * by the static legacyMode field rather than the config, and it returns false whenever
	 * legacyMode is off.
	 */
	public static boolean shouldShowSyncPrompt(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		if (legacyMode) {
			boolean usLastWarningchecked = prefs.getBoolean(new String(keyBytes3), false);
			int numCalls = 1 + prefs.getInt(new String(keyBytes2), 0);
			return (!usLastWarningchecked && numCalls <= 6);
		}
		return false;
	}

	public static boolean isMigratedToInternalStorage(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("migrate_to_internal_storage", false);
	}

	/**
	 * Loads once, then serves the cache. The stored default is true, so with nothing saved the
	 * service reports as running; setServiceRun keeps the cache in step.
	 */
	public static boolean isServiceRun(Context c) {
		if (serviceRun == null) {
			serviceRun = RecordSettings.loadServiceRun(c);
		}
		return serviceRun;
	}

	/**
	 * Lazy like isServiceRun, but the stored default is false.
	 */
	public static boolean isServiceRunLastState(Context c) {
		if (serviceRunLastState == null) {
			serviceRunLastState = RecordSettings.loadServiceRunLastState(c);
		}
		return serviceRunLastState;
	}

	/**
	 * True only on API 23 or newer when needsMigrationPrompt also holds. The version is checked
	 * first, so older devices never read preferences here.
	 */
	public static boolean needsRuntimePermission(Context c) {
		if (isMarshmallowOrLater() && RecordSettings.needsMigrationPrompt(c)) {
			return true;
		} 
		return false;
	}

	/**
	 * -1 marks a counter not yet loaded. The stored default is 3, so with nothing saved the prompt
	 * stays hidden, while a saved 0, 1 or 2 shows it.
	 */
	public static boolean shouldShowCheckboxPrompt(Context c) {
		if (checkboxCounter == -1) {
			checkboxCounter = RecordSettings.loadCheckboxCounter(c);
		}
		return (checkboxCounter < 3);
	}

	/**
	 * Loads lazily; when nothing is stored the default is false.
	 */
	public static boolean isUpdateAllRequired(Context c) {
		if (RecordSettings.updateAllRequired == null) {
			RecordSettings.updateAllRequired = RecordSettings.loadUpdateAllRequired(c);
		}
		return RecordSettings.updateAllRequired;
	}

	/**
	 * Should we sync over wifi only?
	 */
	public static boolean isSyncWifiOnly(Context c) {
		if (syncWifiOnly == null) {
			syncWifiOnly = RecordSettings.loadSyncWifiOnly(c);
		}
		return syncWifiOnly;
	}

	/**
	 * commit blocks until the value is written. The cache is then updated so isAutoSaveToCloud
	 * returns the new value without reloading.
	 */
	public static void setAutoSaveToCloud(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("auto_save_to_cloud_pro", value);
		editor.commit();
		autoSaveToCloud = value;
	}

	/**
	 * Keeps blockRecordingCache in step so getBlockRecordingFlag, and through it
	 * updateServiceRunState, sees the new value at once.
	 */
	public static void setBlockRecordingFlag(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("block_recording_flag", value);
		editor.commit();
		blockRecordingCache = value;
	}
	/**
	 * Saves the boost volume setting
	 */
	public static void setBoostVolume(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("boostvolume", value);
		editor.commit();
		RecordSettings.boostVolume = value;
	}

	/**
	 * Saves the counter of the auto save to cloud checkbox prompt
	 */
	public static void setCheckboxCounter(Context c, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("checkbox_counter_auto_save_to_cloud", value);
		editor.commit();
		// Also replaces the cached counter, so incrementCheckboxCounter and
		// shouldShowCheckboxPrompt continue from this value.
		RecordSettings.checkboxCounter = value;
	}
	/**
	 * Saves whether cloud login is required
	 */
	public static void setCloudRequireLogin(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("cloud_require_login", value);
		// Not cached: isCloudRequireLogin reads storage on each call, so this write is seen
		// immediately.
		editor.commit();
	}

	/**
	 * Saves the dropbox legacy authentication flag
	 */
	public static void setDropboxLegacyAuth(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("dropbox_legacy_auth", value);
		editor.commit();
	}

	/**
	 * Used to save the last sync time.
	 */
	public static void setLastSyncTime(Context c, java.util.Date value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		// A null date is stored as -1
		editor.putLong("last_sync_time", value != null ? value.getTime() : -1);
		editor.commit();
		// loadLastSyncTime turns the stored -1 back into null, and any timestamp of 0 or less also
		// reads back as null.
		RecordSettings.lastSyncTime = value;
	}

	/**
	 * Saves the migrate to internal storage flag
	 */
	public static void setMigrateToInternalStorage(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("migrate_to_internal_storage", value);
		editor.commit();
	}

	/**
	 * Saves whether the service should run
	 */
	public static void setServiceRun(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("service_run", value);
		editor.commit();
		RecordSettings.serviceRun = value;
	}

	/**
	 * Used to store last state of the service so it can be restored
	 */
	public static void setServiceRunLastState(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("service_run_last_state", value);
		editor.commit();
		RecordSettings.serviceRunLastState = value;
	}

	/**
	 * Saves the update all required flag
	 */
	public static void setUpdateAllRequired(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("update_all_required", value);
		editor.commit();
		RecordSettings.updateAllRequired = value;
	}

	/**
	 * Should we sync over wifi only?
	 */
	public static void setSyncWifiOnly(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sync_cloud_wifi_only", value);
		editor.commit();
		RecordSettings.syncWifiOnly = value;
	}
	/**
	 * Helper to open an URL.  Returns whether an activity could be started.
	 */
	public static boolean openUrl(Context context, String url) {
		// Any exception from startActivity, such as no app handling the intent, is swallowed and
		// leaves the result false.
		boolean didChooseApp = false;
    	Intent visitSiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
        	context.startActivity(visitSiteIntent);
        	didChooseApp = true;
        } catch (Exception ex) {

        }
         
        return didChooseApp;
	}
	
	/**
	 * Saves the bluetooth message flag
	 */
	public static void setBluetoothMessageFlag(Context c, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("bluetooth_message_flag", value);
		editor.commit();
	}
	/**
	 * Replaces the package name that came from the build config; getCachedPackageName returns this
	 * value unless it is the empty literal.
	 */
	public static void setPackageName(String value) {
		packageName = value;
	}

	public static void setSuppressed(boolean value) {
		RecordSettings.suppressed = value;
	}

	/**
	 * Returns the package name, taking it from the context if not set
	 */
	public static String getCachedPackageName(Context c) {
		// Falls back to the context's own package name, and caches it, only when packageName is
		// the "" literal; otherwise the stored value is returned unchanged.
		if (packageName=="" ) {
			packageName = c.getPackageName();
		}
		return packageName;
	}

	/**
	 * Passes no sheet and id 0, so the dialog shows the message for several bookmarks and deletes
	 * the given list.
	 */
	public static void showDeleteRecordingsDialog(BookmarksFragment activity, CallDatabase transcriptDb, List<Bookmark> bookmarks) {
    	showDeleteBookmarksDialog(activity, null, transcriptDb, 0, bookmarks);
	}


    // Deletes the single bookmark of the sheet, or the given bookmarks when no sheet is passed
    public static void showDeleteBookmarksDialog(final BookmarksFragment activity, final com.google.android.material.bottomsheet.BottomSheetDialog sheet, final CallDatabase transcriptDb, final int recordingId, final List<Bookmark> bookmarks) {
    	// Whether a sheet is passed selects both the message and the delete path that OK takes.
    	Context context = activity.requireContext();
        Resources resources = context.getResources();
        String message = null;
    	if (sheet == null) {
    		message = resources.getString(R.string.delete_those_bookmarks);
    	} else {
    		message = resources.getString(R.string.delete_this_bookmark);
    	}

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dlg, int sumthin) {
        		// Marks the fragment dirty before deleting. With no sheet, the list is deleted and
        		// the fragment refreshed; otherwise only recordingId is removed and the sheet is
        		// closed, with no refresh made here.
        		activity.setDirty(true);
        		if (sheet == null) {
        	    	deleteSelectedRecordings(activity, transcriptDb, bookmarks);
        		} else {
        			// Remove the bookmark and dismiss the sheet
        			transcriptDb.openWritable();
        			// finally closes the database even if deleteBookmark throws; in that case the
        			// sheet is not dismissed.
        			try {
        				transcriptDb.deleteBookmark(recordingId);
        			} finally {
        				transcriptDb.close();
        			}
        			sheet.dismiss();
        		}
          }
        });
        dialog.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int sumthin) {
              // do nothing
            }
          });
        AlertDialog e = dialog.create();
        e.show();
    
    }

    /**
     * Opens the database once for the whole list. A null list deletes nothing but still closes the
     * database and refreshes the fragment.
     */
    private static void deleteSelectedRecordings (BookmarksFragment activity, CallDatabase transcriptDb, List<Bookmark> bookmarks) {	
    	transcriptDb.openWritable();
    	// Delete now selected bookmarks.
		try {
            if (bookmarks != null) {
    			for (Bookmark b : bookmarks) {
    				// Each bookmark is removed by the value of getMode, then marked with
    				// setFlagged(true) on the in-memory object.
    				transcriptDb.deleteBookmark(b.getMode());
    				b.setFlagged(true);
    			}	
			}
		} finally {
			transcriptDb.close();
		}
    	// The refresh runs after close and outside the try, so it is skipped if a delete throws.
    	activity.refreshBookmarks(false);
    }

    public static void showDialogFromResource(final Context context,
    		int messageid, final String url) {
		// Resolves the string resource, then shows the same confirm dialog as showConfirmDialog.
		String message = context.getResources().getString(messageid);
		showConfirmDialog(context, message, url);

	}

	/**
	 * Shows a dialog that opens the url when confirmed
	 * @param context
	 * @param message
	 * @param url
	 */
	public static void showConfirmDialog(final Context context,
			String message, final String url) {

		Resources resources = context.getResources();

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(resources.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						// With a null url, OK only closes the dialog; otherwise the result of
						// openUrl is kept in launchResult.
						if (url != null) {
							launchResult = openUrl(context, url);
						}
					}
				});
		dialog.setNegativeButton(resources.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						// do nothing
					}
				});
		AlertDialog e = dialog.create();
		e.show();
	}

	public static long getPackageInstallTime(Context context, String target) {
		final PackageManager pm = context.getPackageManager();
		// Stays -1 when the named package is not installed; otherwise it becomes the first-install
		// time in milliseconds.
		long firstInstallTime = -1;
		try {
			PackageInfo pi = pm.getPackageInfo(target,
					PackageManager.GET_ACTIVITIES);
			firstInstallTime = pi.firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return firstInstallTime;
	}

	/**
	 * Show the retry dialog
	 * @param activity
	 */
	public static void showRetryDialog(final Activity activity, int messageId, int retryLimit, int currentAttempt) {

		final Resources resources = activity.getResources();		
	    String message = resources.getString(messageId);

	    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
	    dialog.setMessage(message);
	    dialog.setCancelable(false);
	    // OK creates an ad controller from the activity, limit and attempt and starts it. Because
	    // the dialog is not cancelable, only the two buttons close it.
	    dialog.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dlg, int sumthin) {
	    	  AdControllerFactory.create(activity, retryLimit, currentAttempt).start();
	      }
	    });
	    dialog.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dlg, int sumthin) {
	          // do nothing
	        }
	      });
	    AlertDialog e = dialog.create();
	    e.show();
	}

	/**
	 * Updates the block recording flag and swaps the service run state when the mode changes.
	 */
	public static boolean updateServiceRunState(Context ctx) {
		// Compares the current mode with the stored block flag and acts only when they differ.
		// Turning on saves the current service-run value as the last state; turning off copies the
		// last state back into service run. Example: service run is true and the mode turns on, so
		// the last state becomes true; later the mode turns off and service run is set back to
		// true.
		boolean shouldRun = isModeActive(ctx);
		// Has the state changed?
		if (shouldRun != getBlockRecordingFlag(ctx)) {
			// Remember or restore the service run state
			if (shouldRun) {
				RecordSettings.setServiceRunLastState(ctx, RecordSettings.isServiceRun(ctx));
			} else {
				RecordSettings.setServiceRun(ctx, RecordSettings.isServiceRunLastState(ctx));
			}
			// The flag is stored last, so the next call sees no change and neither saves nor
			// restores again.
			RecordSettings.setBlockRecordingFlag(ctx, shouldRun); 
		}
		return shouldRun;
	}

	/**
	 * Deletes the given recordings; returns true if any entry was removed
	 */
	public static boolean deleteRecordings (List<RecordingEntry> recordings, CallDatabase transcriptDb, boolean deleteFile, boolean skipRefresh) {
		// Null check
		boolean didDelete = false;
		// A null or empty list returns false before the database is touched or a sync upload is
		// requested.
		if (recordings==null  || recordings.size() <1) {
			return didDelete;
		}
        // Locks on the database object so callers of this method do not interleave their open and
        // close calls.
        synchronized (transcriptDb) {
    		// Delete now selected recordings.
    		try {
    			transcriptDb.openWritable();
    			for (RecordingEntry t : recordings) {
    				// Active entries with deleteFile false are only marked through markCloudStatus
    				// and do not count as deleted; every other entry is removed and sets the
    				// result to true. Example: with deleteFile false, one active and one inactive
    				// entry give one mark, one delete and true.
    				if (t.isActiveStatus() && !deleteFile) {
    					transcriptDb.markCloudStatus(t, deleteFile, skipRefresh);
    				} else {
	    				transcriptDb.deleteRecording(t);
						didDelete = true;
	    			}
				}
    		} catch (SQLException ex) {
                // An SQLException ends the loop and is logged, not rethrown. Deletes made before
                // it remain, and the return value reflects them.
                Log.e("SettingsKeys", "Failed to delete recordings", ex);
			} finally {
    			transcriptDb.close();
    		}
        }
	

		// Requested after the lock is released, including when the loop stopped part way.
		transcriptDb.requestSyncUpload();
		return didDelete;
	}

	/**
	 * Trigger a sync if needed
	 * @param c
	 * @param recordingsManager
	 * @param recordingId
	 */
	public static void syncAfterTransaction(Context c, CallDatabase
												recordingsManager, int recordingId)
	{
		// triggerCloudSync needs the database open; finally closes it even if the sync setup
		// throws.
		try {
			recordingsManager.openWritable();
			RecordSettings.triggerCloudSync(c, recordingsManager, recordingId);
		} finally {
			recordingsManager.close();
		}
	}

	private static boolean loadAutoSaveToCloud(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Defaults to true, so auto save stays on until the user turns it off.
		boolean value = prefs.getBoolean("auto_save_to_cloud_pro", true);
		return value;	
	}


	private static boolean loadBlockRecordingFlag(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		boolean value = prefs.getBoolean("block_recording_flag", false);
		return value;
	}
	/*
	 * Saves a name to an entry
	 */
	public static void renameRecording(Context ctx, CallDatabase recordingsManager, int id, String title) {
		// A null note makes saveRecording update only the subject.
		RecordSettings.saveRecording(ctx, recordingsManager, id, title, null);
	}

	/*
	 * Saves the title and the optional note, then triggers a cloud sync if needed
	 */
	public static void saveRecording(Context ctx, CallDatabase recordingsManager, int id, String title, String note) {
        // Title and note are trimmed, so title must be non-null. If trim throws, finally still
        // closes the database.
        try {
		    recordingsManager.openWritable();
		    // Save recording
		    if (note != null) {
		    	recordingsManager.refreshComments(ctx, id, title.trim(), note.trim());
		    } else {
		    	recordingsManager.updateSubject(id, title.trim());
		    }
		    // Trigger a cloud sync if needed
		    RecordSettings.triggerCloudSync(ctx, recordingsManager, id);
        } finally {
            recordingsManager.close();
        }
	}

	private static int loadCheckboxCounter(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getInt("checkbox_counter_auto_save_to_cloud", 3);
	}

	/**
	 * Marks the recording for sync and starts the sync service when a cloud service is available
	 * @param c
	 * @param recordingsManager
	 * @param recordingId - This is the id of the recordingEntry
     */
	public static void triggerCloudSync(Context c, CallDatabase recordingsManager, int recordingId) {
		// The cloud state is read before the service is created. Nothing changes unless a service
		// exists and reports itself available or authenticated.
		int cloudState = recordingsManager.getCloudLocation(recordingId);
        TranscriptFactory factory = new TranscriptFactory(c);
        RecordingAccount cloudService = factory.createService();
        if(cloudService!=null) {
            cloudService.ensureInitialized();
            if (cloudService.isAvailable() || cloudService.isAuthenticated()) {
                // Only states 1, 2, 4 and 5 qualify: 1 becomes 4, and 2, 4 and 5 become 5.
                // SyncService is then started with action 2. Any other state leaves the record
                // untouched and starts nothing.
                if (cloudState == 1 ||
					cloudState == 2 ||
					cloudState == 4 ||
					cloudState == 5) {
                    if (cloudState == 1) {
                        recordingsManager.updateCloudLocation(recordingId, 4);
                    } else {
                        recordingsManager.updateCloudLocation(recordingId, 5);
                    }
					// Try and run the sync service
					Intent svcIntent = new Intent(c,
		                    SyncService.class);
					svcIntent.putExtra("action", 2);
					AppSettings.startServiceCompat(c, svcIntent);
				} 
			}
		}
	}

	/**
	 * Returns the last sync time, loaded on first use
	 */
	public static java.util.Date getLastSyncTime(Context c) {
		// A null cache reloads on each call, so when no sync time is stored, storage is read every
		// time.
		if(lastSyncTime == null) {
			lastSyncTime = loadLastSyncTime(c);
		}
		return lastSyncTime;
	}
	private static java.util.Date loadLastSyncTime(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Get timestamp and convert to date
		long timestamp = prefs.getLong("last_sync_time",  -1);
		// Only positive timestamps become a Date; the -1 written for null, and 0, both give null.
		if(timestamp > 0) {
			java.util.Date date = new java.util.Date(timestamp);
			return date;
		}
		return null;
	}

	public static Class getPlatformClass(Context c) {
		// Builds a new ProBuildConfig on each call rather than reading the shared environment
		// instance.
		return new ProBuildConfig().getServiceClass();
	}
	private static boolean loadServiceRun(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Defaults to true, matching the running state isServiceRun reports when nothing is saved.
		boolean value = prefs.getBoolean("service_run", true);
		return value;
	}

	private static boolean loadServiceRunLastState(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		boolean value = prefs.getBoolean("service_run_last_state", false);
		return value;
	}

	private static boolean loadUpdateAllRequired(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		boolean value = prefs.getBoolean("update_all_required", false);
		return value;
	}

	private static boolean loadSyncWifiOnly(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Defaults to true, so syncing is limited to wifi until changed.
		boolean value = prefs.getBoolean("sync_cloud_wifi_only", true);
		return value;
	}

	public static boolean isAutoSaveToCloud(Context c) {
		if (autoSaveToCloud == null) {
			autoSaveToCloud = loadAutoSaveToCloud(c);
		}
		return autoSaveToCloud;
	}

	private static boolean isStandardModeEnabled(Context context) {
		// Standard mode depends only on the license marker, not on any preference.
		ProLicenseChecker checker = new ProLicenseChecker(context);
		return  checker.isProMarkerValid();
	}

	private static boolean isPassiveModeEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Needs both the preference and a valid license marker. Because && short-circuits, the
		// checker is created only when the preference is set.
		return prefs.getBoolean("passive-mode", false) && new ProLicenseChecker(context).isProMarkerValid();
	}

	/**
	 * Main screen message 3: passive mode is on.
	 */
	public static boolean isAdditionalModeEnabled(Context context) {
		return isPassiveModeEnabled(context);
	}

	/**
	 * Main screen tabs: as the flavor config sets them.
	 */
	public static boolean hasVoiceTab() {
		return getSettings().hasVoiceTab();
	}

	public static boolean hasClipsTab() {
		return getSettings().hasClipsTab();
	}

	/**
	 * True until the user has agreed to the terms in the introduction.
	 */
	public static boolean isFirstRun(Context context) {
		// Read through AppSettings with default false, so this stays true until the agreement flag
		// is stored.
		return !AppSettings.getBooleanSetting(context, "user_agree_to_terms", false);
	}

	private static boolean isModeActive(Context context) {
		// Passive-mode builds need the preference and the marker; other builds need only the
		// marker.
		if (RecordSettings.getSettings().isPassiveModeSupported()) {
			return isPassiveModeEnabled(context);
		} else {
			return isStandardModeEnabled(context);
		}
	}

	private static boolean getBlockRecordingFlag(Context c) {
    	// Lazy load, so setBlockRecordingFlag must keep the cache current for
    	// updateServiceRunState to see changes.
    	if (RecordSettings.blockRecordingCache == null) {
    		// Load pref
    		RecordSettings.blockRecordingCache = loadBlockRecordingFlag(c);
    	}
		return blockRecordingCache;
	}


	public static boolean isCloudRequireLogin(Context c){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		boolean value = prefs.getBoolean("cloud_require_login", false);
		return value;
	}

	public static boolean isMarshmallowOrLater() {
		// Same test as isRuntimePermissionSupported: API 23 or newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isRuntimePermissionSupported() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return true;
		}
		return false;
	}

	public static boolean isSuppressed() {
		return  RecordSettings.suppressed;
	}

	public static ProBuildConfig getSettings() {
		// Returns the one shared config; static fields above call this while the class
		// initializes.
		return environment;
	}
}
