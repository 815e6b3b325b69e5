/*
 * Creates the recordings SQLite schema on a fresh install and migrates both the schema and stored
 * app preferences on upgrade. onCreate builds the recordings, clips, features, bookmarks,
 * settings, alerts and contact-list tables in their current form and seeds preferences for new
 * users. onUpgrade runs a chain of blocks, each guarded by a threshold on oldVersion, so a user
 * who skips several versions runs every block whose threshold lies above the old version, in
 * ascending order. Private helpers shared by both paths create single tables, probe or add columns
 * and toggle the connectivity receiver, all through the context stored by the constructor.
 */
package app.recordings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.ConnectivityBroadcastReceiver;
import com.solsalia.callrecordercore.UtilsIntentService;

import app.contact.Alerts;
import audio.presets.PresetManager;
import device.DeviceCapability;
import device.DeviceInfo;

import java.util.Date;
import java.util.Locale;

/**
 * Database helper that creates and upgrades the recordings database.
 */
public class RecordingsDatabaseHelper extends SQLiteOpenHelper {
	private Resources resources = null;
	/**
	 * Context used for every preference write, package manager lookup and service start made by
	 * the migration steps.
	 */
	private Context context;
	/**
	 * Passes name, cursor factory and schema version to SQLiteOpenHelper, which compares that
	 * version with the stored one to choose between onCreate and onUpgrade.
	 */
	public RecordingsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
		super(context, name, factory, version);
		resources = context.getResources();
		this.context = context;
	}

   /**
    * Probes for a column by running a zero-row SELECT and checking the cursor's column names, so
    * no rows are read. Any failure, such as a missing table, is logged and reported as false. The
    * table name is concatenated into the SQL, and callers in this class pass only fixed literals.
    */
   private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
      boolean result = false;
      Cursor cursor = null;
      try {
         cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
         if (cursor.getColumnIndex(columnName) != -1) {
            result = true;
         }
      } catch (Exception e) {
         Log.e("DatabaseHelper","column check",e);
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return result;
   }

	/**
	 * Change connectivity broadcast receiver enable state.
	 */
	private void setReceiverEnabled(boolean enabled) {
		// Toggles the ConnectivityBroadcastReceiver component through the application's package
		// manager; the change persists across restarts.
		PackageManager pm = context.getApplicationContext().getPackageManager();
		ComponentName receiver = new ComponentName(context, ConnectivityBroadcastReceiver.class);
		int state = 2; // PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		if (enabled) {
			state = 1; //PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}

		// DONT_KILL_APP keeps the running process alive while the component state changes, which
		// matters because this is called from inside a database upgrade.
		pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Stores the limit as the string "100", matching the string default that the version 80 step
	 * reads; commit writes synchronously.
	 */
	private static void resetInboxMaxRecLimit(SharedPreferences settings) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("inbox_max_rec_limit", "100");
		editor.commit();
	}
	/**
	 * Default initialization of rating preferences.
	 */
	private void initRatePreferences() {
		Context context = this.context;
		SharedPreferences cp = PreferenceManager.getDefaultSharedPreferences(context);
		// Seeds the three rating keys only when rate_flag is absent, so calling this again from
		// the upgrade path leaves an existing user's counter alone.
		if (!cp.contains("rate_flag")) {
			SharedPreferences.Editor editor = cp.edit();
			editor.putBoolean("rate_flag", true);
			editor.putInt("rate_counter", 0);
			editor.putInt("rate_counter_threshold", 400);
			editor.commit();
		}
	}

	/**
	 * An helper method to add column.
	 */
	private void addColumn(SQLiteDatabase db, String tableName, String columnName) {
		try {
			// Formats with Locale.US so the SQL text does not depend on the device locale; an
			// SQLException, such as the column already existing, is logged rather than thrown.
			db.execSQL(String.format(Locale.US, "alter table %s ADD COLUMN %s varchar deafult '';", tableName, columnName));
		} catch (SQLException e) {
			Log.e("DatabaseHelper", tableName + " table name", e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SharedPreferences cp = PreferenceManager.getDefaultSharedPreferences(context);
		int device_api_level = DeviceInfo.getSdkVersion();
		// Fresh installs get every recordings column at once, including the ones onUpgrade adds
		// one by one for older databases, so a new column has to be added both here and in a new
		// upgrade step.
		db.execSQL("create table recordings(" +
				"Id integer PRIMARY KEY, " +
				"PhoneNumber char(20), " +
				"ContactName NVARCHAR default '', " +
				"Name char(20), " +
				"FilePath varchar, " +
				"Date integer, " +
				"Status integer default 0, " +
				"CommentSubject NVARCHAR default '',"+
				"Comment NVARCHAR default ''," +
				"CallType int default 0, " +
				"Duration varchar default ''," +
				"CloudLocation integer default 0, " +
				"CloudPath NVARCHAR default '', " +
				"CloudMetaPath NVARCHAR default '', " +
				"RecordingDuration int default -1, " +
				"TrashTime integer default -1, " +
				"Editable integer default 0, " +
				"RecordingMode integer default -1, " +
				"RecordingFileLocation integer default 0" +
				");");

		//create a table for bookmark recordings.
		createClipsTable(db);

		//create a recordings feature table.
		createRecordingsFeaturesTable(db);

		// A table to persist bookmarks locally.
		createBookmarksTable(db);

		// Key/value table with the name as primary key.
		db.execSQL("create table settings(name char(20) PRIMARY KEY, value char(60));");

		// Created with contact_key already present, so the version 79 probe finds nothing to add
		// on databases made here.
		db.execSQL("create table contacts_to_record(contact_id long default 0, contact_key varchar default '');");

        db.execSQL("create table contacts_to_ignore(contact_id long default 0, contact_key varchar default '');");

		// Uses the helper that swallows errors, the same one the version 4 upgrade step calls.
		createContactsToAutosaveTable(db);

		// Sets the three contact-list upgrade flags for a fresh install; onUpgrade in this class
		// never writes them.
		AppSettings.putBooleanPref(context, "db-upgrade-contacts-to-ignore-flag", true);
		AppSettings.putBooleanPref(context, "db-upgrade-contacts-to-record-flag", true);
		AppSettings.putBooleanPref(context, "db-upgrade-contacts-to-auto-save-flag", true);

		// init for rating
		initRatePreferences();

		// Databases older than version 143 get this table from the upgrade path instead.
		Alerts.createTable(db,
				"alerts");

		SharedPreferences.Editor editor;
		editor = cp.edit();
		// Legacy mode turns the notification message box on by default; otherwise it is stored as
		// off.
		if (RecordSettings.legacyModeEnabled) {
			editor.putBoolean("recording_notification_alert_messagebox", true);
		}
		else {
			editor.putBoolean("recording_notification_alert_messagebox", false);
		}
		editor.commit();

		//Enable call_subject_comments by default.
		DeviceInfo deviceInfo = new DeviceInfo(context);
		// The same editor is written and committed a second time to turn on call subject comments.
		editor.putBoolean("call_subject_comments", true);
		editor.commit();

		//enable popup alerting disclaimer.
		AppSettings.putBooleanPref(context, "show-disclaimer", true);

		AppSettings.resetBatteryOptimizationCheck(context);

		//updating audio source settings on android 8 and later devices that need it.
		DeviceCapability deviceCapability = new DeviceCapability(deviceInfo);
		// Audio source settings are updated only when the device needs it and runs API 26 or
		// later, the same test as upgrade step 124.
		if (deviceCapability.needsAudioSourceUpdate() && device_api_level >= 26) {
			AppSettings.updateAudioSourceSettings(context);
		}

        // The model is matched against two prefixes produced by AppSettings.parseRot13Prefix;
        // upgrade step 127 repeats this test to apply device presets.
        String device_model = deviceInfo.getModel();
		//enable the BT switch on android 8 and later for matching models.
		if(deviceCapability.isAudioModeDevice() && (device_api_level >= 26)
				&& (device_model.contains(AppSettings.parseRot13Prefix("FZ-T960St_AUDIO_MODE", 8)) ||
				device_model.contains(AppSettings.parseRot13Prefix("FZ-T965St_AUDIO_MODE", 8)))){
			AppSettings.putBooleanPref(context, "bluetooth_switch", true);
		}

		//BT Switch is true on Android Q by default.
		if(device_api_level >= 29){
			// At API 29 and above the switch is set regardless of model, so the model check above
			// changes the outcome only on API 26 to 28.
			AppSettings.putBooleanPref(context, "bluetooth_switch", true);
		}


	}

	/**
	 * Blocks are not exclusive: each one runs for every oldVersion below its threshold, so
	 * upgrading from 100 runs the steps for 107, 108, 110 and every later threshold through 147,
	 * in order. newVersion is not consulted. The guards mix "N >= oldVersion" and "oldVersion <
	 * N", so 3>=oldVersion is the same as oldVersion < 4.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


		SharedPreferences cp = PreferenceManager.getDefaultSharedPreferences(context);
		// One DeviceInfo and DeviceCapability pair is shared by every step below.
		DeviceInfo deviceInfo = new DeviceInfo(context);
		DeviceCapability deviceCapability = new DeviceCapability(deviceInfo);

		if (3>=oldVersion) {
			// initRatePreferences checks rate_flag itself, so this does not reset existing rating
			// state.
			initRatePreferences();
		}
		if (4>=oldVersion) {
			// Each ALTER sits in its own empty catch so that a column already present does not
			// stop the remaining steps.
			createContactsToAutosaveTable(db);
			try{
				db.execSQL("alter table recordings ADD COLUMN CommentSubject NVARCHAR default '';");
			}catch(Exception e){

			}
			try{
				db.execSQL("alter table recordings ADD COLUMN Comment NVARCHAR default '';");
			}catch(Exception e){

			}
			try {
				// Existing rows get CallType 2 here, while rows created under onCreate default to
				// 0.
				db.execSQL("alter table recordings ADD COLUMN CallType int default 2;");
			} catch (Exception e) {

			}
		}
		if (19>=oldVersion) {
			//set alert boolean in settings
			SharedPreferences.Editor editor;
			editor = cp.edit();
			editor.putBoolean("recording_notification_alert_messagebox", true);
			//set Status Bar Recording Notifications enabled
			editor.putBoolean("recording_status_notification", true);
			editor.commit();
		}
		if (32>=oldVersion) {
			try{
				// Adds the Duration text column.
				db.execSQL("alter table recordings ADD COLUMN Duration varchar default '';");
			}catch(Exception e){

			}
		}
		if (36>=oldVersion){
			try{
				db.execSQL("alter table recordings ADD COLUMN CloudPath NVARCHAR default '';");
			}catch(Exception e){
			}
			try{
				// Declared int here but integer in onCreate; both get integer affinity in SQLite.
				db.execSQL("alter table recordings ADD COLUMN CloudLocation int default 0;");
			}catch(Exception e){
			}
			try{
				db.execSQL("alter table recordings ADD COLUMN CloudMetaPath NVARCHAR default '';");
			}catch(Exception e){
			}
			SharedPreferences.Editor editor;
			editor = cp.edit();
			editor.commit();
			// The key name is built from RecordSettings.keyBytes3 using the platform default
			// charset.
			editor.putBoolean(new String(RecordSettings.keyBytes3), false);
			editor.commit();

		}
		// Turns on the connectivity receiver for everyone upgrading from before version 39.
		if (oldVersion<39){
			//enable receiver for supporting all phones
			setReceiverEnabled(true);
		}

		if (oldVersion<48){
			try{
				db.execSQL("alter table recordings ADD COLUMN ContactName NVARCHAR default '';");
			}catch(Exception e){

			}
			//reset last sync time
			RecordSettings.setLastSyncTime(this.context,new Date());
			//reset sync layout appearance
			WelcomeHeaders.setWelcomeHeaderShown(this.context,WelcomeHeaders.HEADER_ONE,false);
			WelcomeHeaders.setWelcomeHeaderShown(this.context,WelcomeHeaders.HEADER_TWO,false);
		}

		if (oldVersion < 51) {
			int rateCounter = cp.getInt("rate_counter", 0);
			boolean rateFlag = cp.getBoolean("rate_flag", true);

			SharedPreferences.Editor editor = cp.edit();
			// Example: a counter of 500 with rate_flag true becomes 350 against a threshold of
			// 400; if rate_flag is false as well, the threshold ends at 1400, because that later
			// put replaces the earlier one.
			if (rateCounter > 410) {
				editor.putInt("rate_counter", 350);
				editor.putInt("rate_counter_threshold", 400);
			}
			if (!rateFlag) {
				editor.putInt("rate_counter_threshold",
					1400);
			}

			editor.commit();
		}
		if (oldVersion < 56) {
			// Only an exact stored threshold of 1000 is lowered to 400; a missing key reads as 400
			// and writes nothing.
			if (1000
					== cp.getInt("rate_counter_threshold",
							400)) {
				SharedPreferences.Editor editor = cp.edit();
				editor.putInt("rate_counter_threshold",
						400);
				editor.commit();
			}
		}

		//reset the auto save to cloud checkbox counter.
		if(oldVersion< 57){
			SharedPreferences.Editor editor;
			editor = cp.edit();
			editor.putInt("checkbox_counter_auto_save_to_cloud",0);
            // Outside legacy mode the pro auto-save preference is turned off as the checkbox
            // counter is reset.
            if (!RecordSettings.legacyModeEnabled) {
                editor.putBoolean("auto_save_to_cloud_pro", 
                                  false);
            }
			editor.commit();
		}


		//Reset the app theme.
		if (oldVersion < 63) {
			SharedPreferences.Editor editor;
			editor = cp.edit();
			editor.commit();
			// Forces the theme preference to the string "1" for all users upgrading from before
			// 63.
			editor.putString("app-theme",
					"1");
			editor.commit();
		}


		if (oldVersion < 64) {
			//in case legacy mode is enabled
			if (RecordSettings.legacyMode) {
				SharedPreferences.Editor editor;
				editor = cp.edit();
				editor.putInt("shake_value",
						RecordSettings.shakeThreshold);
				editor.commit();
			}
		}
		if (79 > oldVersion) {
			// contact_key is added only where the probe finds it missing, which lets this step run
			// on databases of any age.
			if (!hasContactKeyColumn(db, "contacts_to_ignore")) {
				addContactKeyColumn(db, "contacts_to_ignore");
			}
			if (!hasContactKeyColumn(db, "contacts_to_record")) {
				addContactKeyColumn(db, "contacts_to_record");
			}
			if (!hasContactKeyColumn(db, "contacts_to_autosave")) {
				addContactKeyColumn(db, "contacts_to_autosave");
			}

			// The service is started only after the contact_key columns above are in place.
			Intent intent = new Intent(context, UtilsIntentService.class);
			intent.putExtra("action", 8);
			AppSettings.startServiceCompat(context, intent);
		}

 		if (80 > oldVersion) {
 			// The source is stored as a string, so it is compared with "1" and "7"; settings are
 			// reset only when the device also needs a mic source reset.
 			String audioSourceStored = cp.getString("audio_source", AppSettings.getDefaultAudioSourceString());
                                        if((deviceCapability.needsMicSourceReset())&&
								                       (audioSourceStored.equals(String.valueOf(1)) || 
									                    audioSourceStored.equals(String.valueOf(7)))) {
				    AppSettings.resetAudioSettings(context);	
			}
			String maxRecordsStored = cp.getString("inbox_max_rec_limit","100");
			// Only an exact stored value of "40" is raised to "100"; other user choices stay.
			if(maxRecordsStored.equals("40")) {
				//default to 100.
				resetInboxMaxRecLimit(cp);
			}
		}

 		if (84 > oldVersion) {
 			try{
				// Blanks ContactName on every row; a failure is logged and the remaining steps
				// still run.
				db.execSQL("UPDATE recordings SET ContactName='';");
			}catch(Exception e){
 				Log.e("RecordingsManager", "Failed to update contact name", e);
 			}
 		}

		if (85 > oldVersion) {
            SharedPreferences.Editor editor;
 			editor = cp.edit();
 			// The key name comes from RecordSettings.keyBytes2, decoded with the platform default
 			// charset, and its value is set to 0.
 			editor.putInt(new String(RecordSettings.keyBytes2), 0);
 			editor.commit();
 		}

 		if (86 > oldVersion) {
            // Acts only on devices that need the reset and only when the battery message counter
            // is still 0.
            if((deviceCapability.needsBatteryOptimizationReset()) && (AppSettings.getIntPref(context, "bat-optimization-message-counter", 0)==0)) {
 					AppSettings.putBooleanPref(context, "bat-optimization-message-visible", false);
					AppSettings.putLongPref(context, "start-measure-time-stamp", 0L);
             }
		}

		//Making sure automatic call recording works as expected. 
		if (89 > oldVersion) {
            // Audio settings are reset only on devices that report needing it.
            if(deviceCapability.needsAudioSettingsReset()) {
					AppSettings.resetAudioSettings(context);	
            }
        }

	    if (95 > oldVersion) {
         try {
            // SQLite column names are case-insensitive, so recordingduration is the same column
            // onCreate declares as RecordingDuration; the flag is set only when the ALTER
            // succeeds.
            db.execSQL("alter table recordings ADD COLUMN recordingduration int default -1;");
            AppSettings.setRecordingDurationColumnAdded(true);
         } catch (SQLiteException e) {
               AppLog.logErrorWithThrowable("DatabaseHelper","insert recordingduration to table recordings", e);
         }

			// On API 23 and later, a stored audio source of 4, or a missing one, which defaults to
			// "4", triggers an audio settings reset.
			if ((AppSettings.isSdkAtLeast(23) && 
				(Integer.valueOf(AppSettings.getStringSetting(context, "audio_source", String.valueOf(4))) == 4))) {
				AppSettings.resetAudioSettings(context);
			}			
		}

		if (107 > oldVersion) {
			PresetManager pm = AppSettings.getAudioController(context);
			// Device presets are reapplied only when the saved preset uses audio method 3; a null
			// controller skips the step.
			if (pm != null && pm.getPreset(pm.getSavedPresetIndex()).getAudioMethod() == 3) {
				deviceInfo.applyDevicePresets();
			}
		}

		if (108 > oldVersion) {
			int sdk_version = DeviceInfo.getSdkVersion();
			switch (sdk_version) {
				case 23:
					// Only API 23 and 24 act here; && binds tighter than ||, so isAudioModeDevice
					// together with needsMarshmallowPresetReset forms a single alternative.
					if (deviceCapability.needsPresetReset() ||
							deviceCapability.needsPresetResetOnUpgrade() ||
							deviceCapability.needsAudioSourceUpdate() ||
							deviceCapability.isAudioModeDevice() && deviceCapability.needsMarshmallowPresetReset()) {
						deviceInfo.applyDevicePresets();
					}
					break;
				case 24:
					if (deviceCapability.needsPresetReset() ||
							deviceCapability.needsPresetResetOnUpgrade() ||
							deviceCapability.needsAudioSourceUpdate()) {
						deviceInfo.applyDevicePresets();
					}
					break;
				default:
					break;
			}
		}

		if (110 > oldVersion) {
			int loudness_level_value = AppSettings.getIntPref(context, "low-level-recording-gain-decibels",
					0);
			// Caps the gain at 20 dB, for example 25 becomes 20, and writes the capped value back
			// before it is copied below.
			if (loudness_level_value > 20) {
				loudness_level_value = 20;
				AppSettings.putIntPref(context, "low-level-recording-gain-decibels",
						20);
			}
			// These settings are stored as strings and parsed here; a non-numeric stored value
			// throws NumberFormatException out of onUpgrade.
			int presets_list_value = Integer.parseInt(AppSettings.
					getStringSetting(context, "presets_list",
							String.format("%d", 0)));

			int audio_source_value = Integer.parseInt(AppSettings.
					getStringSetting(context, "audio_source", AppSettings.getDefaultAudioSourceString()));

			int file_type_value = Integer.parseInt(AppSettings.
					getStringSetting(context, "file_type", AppSettings.getDefaultFileTypeString()));

			PresetManager pm = AppSettings.getAudioController(context);

			// A presets_list of -1 takes the manual branch; any other value turns on automatic
			// configuration and maps the old list entry to a new preset index.
			if (presets_list_value != -1) {
				AppSettings.putIntPref(context, "loudness_level_presets",
						loudness_level_value);
				AppSettings.putBooleanPref(context, "automatic_configuration_switch", true);
				pm.setAutoSelect(false);
				switch (presets_list_value) {
					case 0:
						AppSettings.resetAudioSettings(context);
						pm.applyPresetIndex(
								0, true);
						break;
					case 1:
						pm.applyPresetIndex(
								1, true);
						break;
					case 2:
						// Example: list entry 2 on API 11 or later applies index 2 when the audio
						// source is 1 and index 3 otherwise; below API 11 it stays at 2.
						if (DeviceInfo.getSdkVersion() >= 11) {
							if (audio_source_value == 1) {
								pm.applyPresetIndex(
										2, true);
							} else {
								pm.applyPresetIndex(
										3, true);
							}
						} else {
							pm.applyPresetIndex(
									2, true);
						}
						break;
					case 3:
						// List entry 3 maps to 4 or 5 by audio source on API 11 or later, and to 3
						// below it.
						if (DeviceInfo.getSdkVersion() >= 11) {
							if (audio_source_value == 1) {
								pm.applyPresetIndex(
										4, true);
							} else {
								pm.applyPresetIndex(
										5, true);
							}
						} else {
							pm.applyPresetIndex(
									3, true);
						}
						break;
					case 4:
						if (audio_source_value == 1) {
							pm.applyPresetIndex(
									6, true);
						} else {
							pm.applyPresetIndex(
									7, true);
						}
						break;
					case 5:
					// Entries 5 and 6 share one mapping: a source of 7 picks index 7 and any other
					// source picks 6, while entry 4 above picks 6 only for source 1.
					case 6:
						if (audio_source_value == 7) {
							pm.applyPresetIndex(
									7, true);
						} else {
							pm.applyPresetIndex(
									6, true);
						}
						break;
					default:
						break;
				}
			} else {
				AppSettings.putBooleanPref(context, "automatic_configuration_switch", false);
				AppSettings.putIntPref(context, "loudness_level",
						loudness_level_value);
				int audio_method_value;
				// File types 2 and 4 map to audio method 2; every other type maps to 1.
				switch (file_type_value) {
					case 2:
					case 4:
						audio_method_value = 2;
						break;
					default:
						audio_method_value = 1;
						break;
				}
				AppSettings.putStringPref(context,
						"audio_method",
						String.valueOf(audio_method_value));
				AppSettings.putStringPref(context,
						"audio_method_view",
						String.valueOf(audio_method_value));

				AppSettings.putStringPref(context,
						"audio_source_view",
						String.valueOf(audio_source_value));
			}

			// File type 4 is rewritten to 3 in both branches, after the audio method above has
			// been derived from the old value.
			if (file_type_value == 4) {
				AppSettings.putStringPref(context, "file_type",
						String.valueOf(3));
			}
		}

		if (112 > oldVersion) {
			AppSettings.putBooleanPref(context, "bat-optimization-message-visible", false);
			AppSettings.resetBatteryOptimizationCheck(context);

			// N_MR1 is API 25; only matching devices with Nougat MR1 preset support get device
			// presets and automatic configuration.
			if ((DeviceInfo.getSdkVersion() == Build.VERSION_CODES.N_MR1)
					&& deviceCapability.supportsNougatMr1Presets()
					&& (deviceCapability.isAudioModeDevice() || deviceCapability.needsNougatMr1PresetReset())) {
				deviceInfo.applyDevicePresets();
				AppSettings.putBooleanPref(context, "automatic_configuration_switch", true);
			} else {
				// Otherwise the call delays are copied into their preset keys, using 500 and 1000
				// ms when unset.
				AppSettings.putIntPref(context, "delay_call_in_presets",
						AppSettings.getIntPref(context, "delay_call_in",
								500));
				AppSettings.putIntPref(context, "delay_call_out_presets",
						AppSettings.getIntPref(context, "delay_call_out",
								1000));
			}
		}

		if (113 > oldVersion) {
			// Copies the voice-call source test state into the "-presets" keys, with false, false
			// and 0 when unset.
			AppSettings.putBooleanPref(context, "audio-source-voice-call-enabled-presets",
					AppSettings.getBooleanSetting(context, "audio-source-voice-call-enabled", false));
			AppSettings.putBooleanPref(context, "audio-source-voice-call-test-done-presets",
					AppSettings.getBooleanSetting(context, "audio-source-voice-call-test-done", false));
			AppSettings.putIntPref(context, "audio-source-voice-call-test-counter-presets",
					AppSettings.getIntPref(context, "audio-source-voice-call-test-counter", 0));

			// Runs only with automatic configuration on and on devices not excluded from preset
			// migration; the switch acts on API 24 to 26 only.
			if (AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false)
					&& !deviceCapability.isPresetMigrationExcluded()) {
				int device_api_level = DeviceInfo.getSdkVersion();
				switch (device_api_level) {
					case 24://Android n
					case 25://Android N, MR1
					case 26://Android O
						// The default here is -1, so a missing presets_list matches no case and
						// nothing changes.
						int presets_list_value = Integer.parseInt(AppSettings.
								getStringSetting(context, "presets_list",
										String.format("%d", -1)));
						switch (presets_list_value) {
							case 0:
							case 6:
							case 7:
								int audio_method_value = Integer.parseInt(AppSettings.
										getStringSetting(context, "audio_method_presets",
												String.valueOf(1)));
								PresetManager pm = AppSettings.getAudioController(context);
								// Audio method 3 on API 25 with at least one preset reapplies the
								// saved preset; otherwise only list entry 0 turns on auto select
								// and applies preset 0 with its delays, so entries 6 and 7 change
								// nothing.
								if (audio_method_value == 3) {
									if (device_api_level == 25 && 0 < pm.getPresetCount()) {
										pm.applyPresetAt(
												pm.getSavedPresetIndex(), true, true);
									}
								} else if (presets_list_value == 0) {
									pm.setAutoSelect(true);
									AppSettings.setAutoPresetsEnabled(context, true);
									pm.applyPresetIndex(0, true);
									pm.applyFirstPresetDelays(true);
								}
								break;
						}
						break;
				}
			}
		}

			if (114 > oldVersion) {
				// Inverts the old disable_bt flag; a missing flag defaults to true, so the switch
				// ends up false.
				AppSettings.putBooleanPref(context, "bluetooth_switch",
						!AppSettings.getBooleanSetting(context, "disable_bt", true));
			}

			if (115 > oldVersion) {
				int device_api_level = DeviceInfo.getSdkVersion();
				// Only API 27 devices flagged as needing presets get auto select turned on.
				if (deviceCapability.needsPresetsOnApi27() && device_api_level == 27) {
					PresetManager pm = AppSettings.getAudioController(context);
					pm.setAutoSelect(true);
					AppSettings.setAutoPresetsEnabled(context, true);
				}
			}
			//existing users are marked as having agreed to the terms.
			if (119 > oldVersion) {
				// Records agreement to the terms for users upgrading from before 119.
				AppSettings.putBooleanPref(context, "user_agree_to_terms", true);
			}
			//updating audio source settings on android 8 and later devices that need it.
			if (124 > oldVersion) {
				int device_api_level = DeviceInfo.getSdkVersion();
				// Same test that onCreate applies for new installs on API 26 and later.
				if (deviceCapability.needsAudioSourceUpdate() && device_api_level >= 26) {
					AppSettings.updateAudioSourceSettings(context);
				}
			}

			//updating presets on android 8 and later for matching models.
			if (127 > oldVersion) {

				int device_api_level = DeviceInfo.getSdkVersion();
				String device_model = deviceInfo.getModel();
				// Same model test as onCreate, but here it applies device presets instead of
				// setting the Bluetooth switch.
				if ((deviceCapability.isAudioModeDevice())
						&& (device_api_level >= 26)
						&& (device_model.contains(AppSettings.parseRot13Prefix("FZ-T960St_AUDIO_MODE", 8))
						|| device_model.contains(AppSettings.parseRot13Prefix("FZ-T965St_AUDIO_MODE", 8)))) {
					deviceInfo.applyDevicePresets();
				}
			}

		if (130 > oldVersion) {
			int default_mode_num = Integer.parseInt(AppSettings.getStringSetting(context, "default_mode",
					String.valueOf(0)));

			// These values are read before the switch below may clear them, so the _ui copies keep
			// the user's previous settings.
			boolean shake_enabled = AppSettings.getBooleanSetting(context, "shake_enable", false);
			boolean auto_speaker_enabled = AppSettings.getBooleanSetting(context, "auto_speaker", false);
			boolean manual_mode_enabled = AppSettings.getBooleanSetting(context, "manual_controls", false);

			//reset shake, auto speaker, and overlay controls values to be displayed in UI as part of general settings update.
			AppSettings.putBooleanPref(context, "shake_enable_ui", shake_enabled);
			AppSettings.putBooleanPref(context, "auto_speaker_ui", auto_speaker_enabled);
			AppSettings.putBooleanPref(context, "overlay_controls_ui", manual_mode_enabled);

			// Modes 0 and 2 map to recording_mode 1 and mode 1 maps to 0; any other value writes
			// no recording_mode.
			switch (default_mode_num) {
				case 0:
					//updating recording modes to use current selection.
					AppSettings.putIntPref(context, "recording_mode", 1);
					break;

				case 1:
					//updating recording modes to use current selection.
					AppSettings.putIntPref(context, "recording_mode", 0);

					//reset manual modes override.
					AppSettings.putBooleanPref(context, "shake_enable_manual_mode", shake_enabled);
					// In mode 1 each feature's value moves to its manual-mode key and the original
					// key is cleared.
					AppSettings.putBooleanPref(context, "shake_enable", false);

					AppSettings.putBooleanPref(context, "auto_speaker_manual_mode", auto_speaker_enabled);
					AppSettings.putBooleanPref(context, "auto_speaker", false);

					AppSettings.putBooleanPref(context, "overlay_controls_manual_mode", manual_mode_enabled);
					AppSettings.putBooleanPref(context, "manual_controls", false);
					break;

				case 2:
					//updating recording modes to use current selection.
					AppSettings.putIntPref(context, "recording_mode", 1);
					AppSettings.putBooleanPref(context, "record_contacts_switch", false);
					break;
			}
			// add the TrashTime column to the recordings table
			try {
				// Declared long here but integer in onCreate; both get integer affinity in SQLite,
				// and existing rows get -1.
				db.execSQL("alter table recordings ADD COLUMN TrashTime long default -1;");
			} catch (Exception e) {
			}
           }

		//Add the Editable column and show the partial recording intro.
		if (oldVersion<142){
			try{
				db.execSQL("alter table recordings ADD COLUMN Editable integer default 0;");
			}catch(Exception e){

			}
			// Sets the flag so the partial recording intro is shown after upgrade.
			AppSettings.putBooleanPref(
					context, "show_partial_intro", true);
		}

		if (oldVersion < 143) {
			// Databases older than 143 never got the alerts table that onCreate makes.
			Alerts.createTable(db, "alerts");
		}

		//Add recording mode and file location columns to Recordings table
		if (oldVersion < 145) {
			// Existing rows get -1 and 0, the same defaults onCreate declares for these columns.
			db.execSQL("alter table recordings ADD COLUMN RecordingMode integer default -1;");
			db.execSQL("alter table recordings ADD COLUMN RecordingFileLocation integer default 0;");

		}

		//bookmark clips table creation,which contains the details of clip records.
		if (oldVersion < 146) {
			// Creates the clips table for databases older than 146; onCreate creates it for new
			// installs.
			createClipsTable(db);
		}

		//create Recordings features and bookmarks tables
		if(oldVersion < 147){
			// Both tables are created here because databases older than 147 have neither.
			createRecordingsFeaturesTable(db);
			createBookmarksTable(db);
		}
	}

    /**
     * Probes the given table for contact_key through columnExists, so a missing table also reads
     * as false.
     */
    private boolean hasContactKeyColumn(SQLiteDatabase db, String tableName) {
        return columnExists(db, tableName, "contact_key");
    }

    /**
     * Adds contact_key through addColumn, which logs failures and does not rethrow.
     */
    private void addContactKeyColumn(SQLiteDatabase db, String tableName) {
        addColumn(db, tableName, "contact_key");
    }

	private void createBookmarksTable (SQLiteDatabase db){
		// recording_id and recording_type default to 0, bookmark_time to 0 and the comment to
		// empty.
		db.execSQL("create table bookmarks(" +
				"bookmark_id integer PRIMARY KEY," +
				"recording_id integer default 0, " +
				"recording_type integer default 0, " +
				"bookmark_time integer default 0, " +
				"bookmark_comment NVARCHAR default ''" +
				");");
	}

	private void createClipsTable(SQLiteDatabase db){

		// Carries every recordings column plus parentId, which defaults to -1.
		db.execSQL("create table clips(" +
				"Id integer PRIMARY KEY, " +
				"PhoneNumber char(20), " +
				"ContactName NVARCHAR default '', " +
				"Name char(20), " +
				"FilePath varchar, " +
				"Date integer, " +
				"Status integer default 0, " +
				"CommentSubject NVARCHAR default ''," +
				"Comment NVARCHAR default ''," +
				"CallType int default 0, " +
				"Duration varchar default ''," +
				"CloudLocation integer default 0, " +
				"CloudPath NVARCHAR default '', " +
				"CloudMetaPath NVARCHAR default '', " +
				"RecordingDuration int default -1, " +
				"TrashTime integer default -1," +
				"Editable integer default 0, " +
				"RecordingMode integer default -1, " +
				"RecordingFileLocation integer default 0, " +
				"parentId integer default -1)");

	}

	private void createRecordingsFeaturesTable(SQLiteDatabase db){

        // The composite primary key lets the same id appear once per recording_type.
        db.execSQL("create table recordings_features_table(id integer default 0, recording_type integer default 0, " +
				"unlimited_bookmarks integer default 0, PRIMARY KEY (id, recording_type) );");
	}

	private void createContactsToAutosaveTable(SQLiteDatabase db){

		// Creation errors are swallowed, so running this on a database that already has the table
		// does not abort the caller.
		try {
			db.execSQL("create table contacts_to_autosave(contact_id long default 0,contact_key varchar default '');");
		} catch (Exception e) {

		}
	}
}
