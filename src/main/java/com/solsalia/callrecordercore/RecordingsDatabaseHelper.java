/*
 * Creates and migrates the app's SQLite store and seeds related shared preferences on the first
 * create and on each upgrade. onCreate builds the recordings, settings and contact-list tables,
 * inserts a placeholder recording, writes default preferences, adjusts the audio source on some
 * Samsung devices and starts CallRecorderService. onUpgrade applies cumulative version-gated steps
 * in ascending order, then restarts the service if the "service_run" preference is set.
 * ConvertContactsFromOldDBtoNewDB rewrites stored contact ids through RecordingEntry lookups when
 * migrating from version 1.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;

import com.viewpagerindicator.R;

import java.util.ArrayList;
import java.util.Date;

public class RecordingsDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept so that onCreate, onUpgrade and the helpers can reach shared preferences, start the
	 * service and look up contacts.
	 */
	Context context;
	
	public RecordingsDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	/**
	 * The name and value are formatted inside single quotes, so each setting is stored as text.
	 */
	private void insertSetting(SQLiteDatabase database, String name,
			String value) {
		database.execSQL(String.format(
				"INSERT INTO settings(name , value) VALUES('%s', '%s');", name,
				value));
	}

	/**
	 * Date is formatted unquoted and so is stored as an integer in milliseconds. CallType is
	 * quoted, which stores the text '0'. Status is fixed at 3.
	 */
	public void addOutgoingEntry(SQLiteDatabase database) throws SQLException {
		database.execSQL(String
				.format("INSERT INTO recordings(Name, FilePath, PhoneNumber, Date, Status,CommentSubject,Comment,CallType) VALUES('%s', '%s', '%s', %s, 3,'%s', '%s', '%s')",
						"Unknown", "Unknown", "0",
						new Date().getTime(), "", "", 0));
	}

	/**
	 * Preferences are written before the audio_source override below, so that override is not
	 * replaced by the defaults.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Creating tables

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
        // With readAgain set to false, setDefaultValues fills in defaults only the first time it
        // runs, leaving values the user already set.
        if (SettingsKeys.ProVersion)
        	PreferenceManager.setDefaultValues(context, R.xml.preferences_pro, false);
        else
        	PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		
		// Create the sql's for each table
		database.execSQL("create table recordings("
				+ "Id integer PRIMARY KEY, "
				+ "PhoneNumber char(20), "
				+ "Name char(20), "
				+ "FilePath varchar, "
				+ "Date integer, "
				+ "Status integer default 0, "
				+ "CommentSubject " 
				+ "NVARCHAR default '',"
				+ "Comment " 
				+ "NVARCHAR default '',"
				+ "CallType " 
				+ "int default 2,"
				+"Duration "
				+"varchar default '');");

		// Runs right after the table is created. In the empty table the placeholder row gets the
		// first rowid, Id 1.
		addOutgoingEntry(database);
		
		database.execSQL("create table settings(name char(20) PRIMARY KEY, value char(60));");
		
		// Boolean.toString yields the text "false" for both dirty flags.
		insertSetting(database, "db-inbox-dirty", new Boolean(false).toString());
		insertSetting(database, "db-archive-dirty", new Boolean(false).toString());
		
		database.execSQL("create table contacts_to_record(contact_id long);");
		database.execSQL("create table contacts_to_ignore(contact_id long);");		
		
		CreateTableContactsToAutosave(database);
		
		CreateFlagPreferences();
		
		// A Samsung device on SDK 10 gets audio source "2", as does one on SDK 16 whose device
		// name contains "m0". A Samsung device on SDK 16 with any other device name is left
		// unchanged.
		if (Build.BRAND.toLowerCase().contains("samsung")
				&& (Build.VERSION.SDK_INT < 14 || Build.DEVICE.toLowerCase().contains("m0"))) { // Samsung before API 14 or "m0" device: use audio source 2.
						SharedPreferences.Editor e = sharedPrefs.edit();
						e.putString("audio_source", "2");
						e.commit();
					}

		// start recorder service
		context.startService(new Intent(context, CallRecorderService.class));
		
		// The message-box alert is enabled only in the pro build.
		SharedPreferences.Editor e = sharedPrefs.edit();
		if (SettingsKeys.ProVersion)
			e.putBoolean("recording_notification_alert_messagebox", true);
		else
			e.putBoolean("recording_notification_alert_messagebox", false);
		e.commit();
	}

	/**
	 * The steps are cumulative and run in order. For example, oldVersion 3 runs the steps gated at
	 * 3, 4, 19, 21, 28 and 32, while oldVersion 1 additionally runs the contact conversion.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (1 == oldVersion) {
			//convert old database to new database
			ConvertContactsFromOldDBtoNewDB(database,myTable.contacts_to_record);
			ConvertContactsFromOldDBtoNewDB(database,myTable.contacts_to_ignore);
		}
		if (3 >= oldVersion) {
			CreateFlagPreferences();
		}
		if (4 >= oldVersion) {
			CreateTableContactsToAutosave(database);
			
			// Any failure of an ALTER, such as the column already existing, is swallowed so that
			// the remaining steps still run.
			try
			{
			   database.execSQL("alter table recordings ADD COLUMN CommentSubject " +

						"NVARCHAR default '';");
			}
			catch (Exception e)
			{

			}
			try
			{
			   database.execSQL("alter table recordings ADD COLUMN Comment " +

				"NVARCHAR default '';");
				
			}
			catch (Exception e)
			{

			}
			try
			{
			   database.execSQL("alter table recordings ADD COLUMN CallType " +

				"int default 2;");
				
			}
			catch (Exception e)
			{

			}
		}
		if (19 >= oldVersion) {
			
			SharedPreferences.Editor e = sharedPrefs.edit();
			e.putBoolean("recording_notification_alert_messagebox", true);
			e.putBoolean("recording_status_notification", true);
			e.commit();
		}
		// Because the version-28 step runs afterwards, an upgrade from version 20 on a Samsung
		// "m0" device with SDK 16 first sets "1" and then sets "2".
		if (21 >= oldVersion) {
			
			if (Build.BRAND.toLowerCase().contains("samsung")
					&& Build.VERSION.SDK_INT >= 14) { // Samsung on API 14+: use audio source 1.
						SharedPreferences.Editor e = sharedPrefs.edit();
						e.putString("audio_source", "1");
						e.commit();
					}
		}
		if (28 >= oldVersion) {
			
			if (Build.BRAND.toLowerCase().contains("samsung")
					&& Build.DEVICE.toLowerCase().contains("m0")) { // Samsung "m0" device: use audio source 2.
						SharedPreferences.Editor e = sharedPrefs.edit();
						e.putString("audio_source", "2");
						e.commit();
					}
		}
		// Adds the Duration column that onCreate includes directly for new databases.
		if (32 >= oldVersion) {
			try
			{
			   database.execSQL("alter table recordings ADD COLUMN Duration " +

				"varchar default '';");
				
			}
			catch (Exception e)
			{

			}
		}		
		
		//restart the service if it was running before the upgrade
		boolean ServiceRunBeforeDBUpdate = sharedPrefs.getBoolean("service_run", false);
		// The "service_run" flag is read from shared preferences and is not written in this class.
		if (ServiceRunBeforeDBUpdate)
			context.startService(new Intent(context, CallRecorderService.class));
	}

	/**
	 * Errors are ignored, so this can be called from both onCreate and onUpgrade even when the
	 * table already exists.
	 */
	private void CreateTableContactsToAutosave(SQLiteDatabase database) {
		try
		{
		    database.execSQL("create table contacts_to_autosave(contact_id long);");
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * The flags are written only when "rate_flag" is absent, so an existing rating state survives
	 * repeated calls.
	 */
	private void CreateFlagPreferences() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!sharedPrefs.contains("rate_flag"))
		{
			SharedPreferences.Editor e = sharedPrefs.edit();
			e.putBoolean("rate_flag", true);
			e.putInt("rate_counter", 0);
			e.commit();
		}
	}
	
	/**
	 * All rows are read and mapped before the table is cleared. Each stored id is turned into a
	 * phone number through the old API, then getContactName writes the matching new id into a
	 * StringBuilder. Ids that resolve to an empty string are dropped, so the table can shrink.
	 */
	public void ConvertContactsFromOldDBtoNewDB(SQLiteDatabase database, myTable table)
	{
		Cursor cursor = null;
		switch (table) {
        case contacts_to_record:
           cursor = database.rawQuery("select contact_id from contacts_to_record", null);
            break;
        case contacts_to_ignore:
           cursor = database.rawQuery("select contact_id from contacts_to_ignore", null);
            break;
        	}
		
		ArrayList<String> entries = new ArrayList<String>();
		 // looping through all rows and adding to list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	
        	long id = cursor.getLong(0);
        	
        	String contactNumber = RecordingEntry.OldAPIgetContactNumbers(context, id);
        	
        	// getContactName fills in the new contact id for the number
        	StringBuilder contactId = new StringBuilder();
        	RecordingEntry.getContactName(context, contactNumber, contactId);
        	
        	if (contactId != null && !contactId.toString().isEmpty())
        		entries.add(contactId.toString());
        	cursor.moveToNext();
        }
        // The cursor is closed before the delete and the inserts modify the same table.
        cursor.close();
        switch (table) {
        case contacts_to_record:
           	database.execSQL("delete "
					+ " FROM contacts_to_record;");

            break;
        case contacts_to_ignore:
        	database.execSQL("delete "
					+ " FROM contacts_to_ignore;");
            break;
        	}
    	// Each id is formatted without quotes, so it is stored as a number.
    	for (String scontact: entries) {
			switch (table) {
	        case contacts_to_record:
	        	database.execSQL(String.format(
	        			"INSERT INTO contacts_to_record(contact_id) VALUES(%s)",
	        			scontact));

	            break;
	        case contacts_to_ignore:
	        	database.execSQL(String.format(
						"INSERT INTO contacts_to_ignore(contact_id) VALUES(%s)",
						scontact));
	            break;
	        	}
		}
	}
	
	/**
	 * Selects which of the two contact tables ConvertContactsFromOldDBtoNewDB reads and rewrites.
	 */
	public enum myTable {
	    contacts_to_record, contacts_to_ignore
	}
}
