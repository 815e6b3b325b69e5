/*
 * Stores call recordings and contact lists in a local SQLite database, and deletes the matching
 * audio files along with their rows. Each recording row has a Status. Rows are inserted with 0,
 * the inbox that countInbox and getUnsaved read. saveRecording moves a row to 1, which getSaved
 * reads. The row with Status 3 holds the pending outgoing call that updateNewOutgoing fills and
 * saveOutgoing reads. Adding, saving and deleting recordings set dirty flags in the settings
 * table, which callers check with isInboxDirty or isArchiveDirty and reset with the clear methods;
 * many of these also broadcast a widget update.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RecordingsManager {
	private Context ctx;
	private RecordingsDatabaseHelper databaseHelper;
	/**
	 * Opened once in the constructor and shared by every query for the life of this object.
	 */
	private SQLiteDatabase database;
	
	public RecordingsManager(Context context){
		ctx = context;
		int versionCode = 0;
		
		try
		{
			// The app's version code becomes the database version, so a higher code makes
			// SQLiteOpenHelper run the helper's upgrade handling on open; if the lookup fails the
			// value stays 0.
			versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			
		}
		
		databaseHelper = new RecordingsDatabaseHelper(context, "recordings.db", null, versionCode);
		// Opens or creates the database file right away, so constructing this class touches disk.
		database = databaseHelper.getWritableDatabase();
	}
	
	public int countInbox(){
    	Cursor c = database.rawQuery("select count(*) from recordings where status=0", null); 
		c.moveToFirst();
		int nCount = 0;
		
		// count(*) yields one row even on an empty table; the check only guards the read, and 0
		// stays the fallback.
		if (!c.isAfterLast()){			
			nCount = c.getInt(0);			
		}
			
		c.close();
		return nCount;
	}
	
	public void add(String name, String filePath, String phoneNumber, long date, int callType) throws SQLException 
	{
		// The date and call type are formatted into the SQL text, while the three strings are
		// bound as parameters; String.valueOf turns a null into the text "null". Status is fixed
		// at 0, so every new row lands in the inbox.
		database.execSQL(String.format("INSERT INTO recordings" +
		"(Name, FilePath, PhoneNumber, Date, Status,CallType) VALUES(?, ?, ?, %s, 0,%s)", date, callType),
				new Object[]{String.valueOf(name), String.valueOf(filePath), String.valueOf(phoneNumber)});

		setInboxDirty();
	}
	
	public int getID(String name, String filePath, String phoneNumber, long date) throws SQLException 
	{
		int Id = 0;
		// Matches all four values among Status 0 rows only; if several rows match, the first one
		// the cursor returns wins.
		Cursor c = database.rawQuery("select Id from recordings where status=0 and Name = ? and FilePath = ? and PhoneNumber = ? and Date = ?",
				new String[]{String.valueOf(name), String.valueOf(filePath), String.valueOf(phoneNumber), String.valueOf(date)}); 
		c.moveToFirst();
		try{
			// Returns 0 when nothing matches or the read throws, so 0 means no id was found.
			if (c.getCount()>0)
					Id = c.getInt(0);	
		}
		catch (Exception e)
		{}
		return Id;
	}
	
	public int getMaxID() throws SQLException 
	{
		int Id = 0;
		// Max(id) always returns one row; on failure the method falls back to 0.
		Cursor c = database.rawQuery(String.format("select Max(id) from recordings;"), null); 
		c.moveToFirst();
		try{
			if (c.getCount()>0)
					Id = c.getInt(0);	
		}
		catch (Exception e)
		{}
		return Id;
	}
	
	//status=3 marks the pending outgoing call entry.
	public void updateNewOutgoing(String phoneNumber) throws SQLException 
	{
		// Only updates existing rows: every Status 3 row gets the placeholder Name and FilePath
		// "Unknown", the current time and the given number, and nothing changes if no such row
		// exists.
		database.execSQL(String.format("UPDATE recordings " +
		  "SET Name='%s', FilePath='%s', PhoneNumber=?, Date=%s WHERE Status=3;", "Unknown", "Unknown", new Date().getTime()),
				new Object[]{String.valueOf(phoneNumber)});
	}
	
	public void updateRecordingFilePath(int id, String newFilePath) throws SQLException 
	{
		database.execSQL(String.format("UPDATE recordings " +
		  "SET FilePath=? WHERE id=%d;", id), new Object[]{String.valueOf(newFilePath)});
	}
	
	public int add(String name, String filePath, String phoneNumber, int callType) throws SQLException 
	{
		
		// Dashes are stripped so stored numbers share one format, e.g. "555-123-4567" becomes
		// "5551234567".
		phoneNumber = phoneNumber.replace("-", "");
		// The timestamp is taken once and passed to both calls, so getID matches the exact row
		// just inserted.
		long date = new Date().getTime();
		add(name, filePath, phoneNumber, date, callType);
		return getID(name, filePath, phoneNumber, date);

	}
	
	public RecordingEntry getOutgoingEntry(){
    	Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status,Duration,CommentSubject from recordings where status=3", null); 
		c.moveToFirst();		
		
		RecordingEntry rec = null;
		
		if (!c.isAfterLast()) {			
			// This query returns Duration in column 6, so the shorter constructor without CallType
			// is used.
			rec = new RecordingEntry(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getInt(5),c.getString(6),c.getString(7));			
		}
			
		c.close();
		return rec;
	}
	
	/**
	 * Copies the phone number of the pending outgoing entry into a new inbox row and returns that
	 * row's id. The Status 3 row is left in place. When there is no pending entry, it logs, flags
	 * the inbox and refreshes the widget, then returns 0.
	 */
	public int saveOutgoing(String name, String filePath, int callType){
		RecordingEntry recordingEntry;
		recordingEntry = getOutgoingEntry();
		
		if (recordingEntry != null){
			String phoneNumber = recordingEntry.getPhoneNumber();
			int Id = add(name, filePath, phoneNumber,  callType);
			return Id;
		}
		else{
			Log.e("ERROR","Illegal State: No outgoing call entry.");
			setInboxDirty();
			updateWidget();
		}
		return 0;
	}
	
	/**
	 * Trims from the end of the list. Because getUnsaved prepends rows, the end holds the rows the
	 * cursor returned first. For example, with a limit of 10 and 12 rows, the first two rows read
	 * are deleted along with their files.
	 */
	private void enforceLimit(ArrayList<RecordingEntry> recordings, int nLimit){
		// Make sure that there is no need to delete records, due to limit
		while (recordings.size() > nLimit)
		{
			RecordingEntry rec = recordings.get(recordings.size()-1);
			deleteRecording(rec);
			recordings.remove(rec);
		}
	}
	
	/**
	 * Returns inbox rows in reverse cursor order. As a side effect, it deletes every row beyond
	 * the preference limit, which defaults to "10".
	 */
	public ArrayList<RecordingEntry> getUnsaved(){
    	Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, " +
    			"Status,CallType,Duration,CommentSubject from recordings where status=0;", null); 
		c.moveToFirst();		
		
		ArrayList<RecordingEntry> recordings = new ArrayList<RecordingEntry>();
		
		while (!c.isAfterLast()) {	
			recordings.add(0, new RecordingEntry(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), 
					c.getInt(5),c.getInt(6),c.getString(7),c.getString(8)));
			c.moveToNext();	
		}  
		c.close();	
		
		// Get limit parameter
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String sMaxRecordings = sharedPrefs.getString("inbox_max_rec_limit", "10"); 
		int nLimit = new Integer(sMaxRecordings);
		enforceLimit(recordings, nLimit);
				  
		return recordings;
	}
	
	public int getUnsavedCount(){
    	Cursor c = database.rawQuery("select Id from recordings where status=0", null); 
    	String sMaxRecordings = PreferenceManager.getDefaultSharedPreferences(ctx).getString("inbox_max_rec_limit", "10"); 
		int nLimit = new Integer(sMaxRecordings);
    	// Caps the count at the same limit without deleting anything, so it matches the size
    	// getUnsaved would return after trimming.
    	int nCount = Math.min(c.getCount(),nLimit); 
    	c.close();
    	return nCount;
	}
	
	public int getSavedCount(){
    	Cursor c = database.rawQuery("select Id from recordings where status=1", null); 
    	int nCount = c.getCount(); 
    	c.close();
    	return nCount;
	}
	
	public ArrayList<RecordingEntry> getSaved(){
    	Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, " +
    			"Date, Status,CallType,Duration,CommentSubject from recordings where status=1", null); 
		c.moveToFirst();		
		
		ArrayList<RecordingEntry> recordings = new ArrayList<RecordingEntry>();
		
		while (!c.isAfterLast()) {	
			// Rows are prepended, so the list is in reverse cursor order.
			recordings.add(0, new RecordingEntry(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), 
					c.getLong(4), c.getInt(5), c.getInt(6),c.getString(7),c.getString(8)));
			c.moveToNext();	
		}  
		c.close();	
				  
		return recordings;
	}

	public RecordingEntry[] getSaved(String phoneNumber){
    	Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, " +
    			"Date, Status,CallType,Duration,CommentSubject from recordings where status=1 and PhoneNumber=?", 
    			new String[]{String.valueOf(phoneNumber)});    	
		
		// The array is sized from the row count before iterating, so each slot is filled exactly
		// once.
		RecordingEntry[] recordings = new RecordingEntry[c.getCount()]; 
		
		int i=0;
		c.moveToFirst();	
		
		while (!c.isAfterLast()) {	
			recordings[i++] = new RecordingEntry(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), 
					c.getLong(4), c.getInt(5), c.getInt(6),c.getString(7),c.getString(8));
			c.moveToNext();	
		}  
		c.close();	 
				  
		return recordings;
	}
	
	public ArrayList<RecordingEntry> getHistory(Context myContext,String sNumber){

		// Builds one "PhoneNumber = ?" term per number, joined by OR. For two numbers, trimming
		// the last two characters leaves " PhoneNumber = ? OR PhoneNumber = ? ".
		ArrayList<String> myNumbers = RecordingEntry.getContactNumbers(myContext, sNumber);
		String sqlDynamicNumbers = "";
		ArrayList<String> numberArgs = new ArrayList<String>();
		for (String myNumber : myNumbers) {
			sqlDynamicNumbers += " PhoneNumber = ";	
			sqlDynamicNumbers += "?";
			// Dashes are stripped to match the format that add stores.
			numberArgs.add(myNumber.replace("-", ""));
			sqlDynamicNumbers += " OR";	
		}
		
		// Remove last occurrence of OR 
		sqlDynamicNumbers = sqlDynamicNumbers.substring(0, sqlDynamicNumbers.length() - 2);
		
    	// Status 3 is excluded, so the pending outgoing entry never shows in history.
    	Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, " +
    			"Status,CallType,Duration,CommentSubject from recordings where status <> 3 " +
    			"AND (" + sqlDynamicNumbers + ");", numberArgs.toArray(new String[0])); 
		c.moveToFirst();		
		
		ArrayList<RecordingEntry> recordings = new ArrayList<RecordingEntry>();
		
		while (!c.isAfterLast()) {	
			recordings.add(0, new RecordingEntry(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), 
					c.getLong(4), c.getInt(5),c.getInt(6),c.getString(7),c.getString(8)));
			c.moveToNext();	
		}  
		c.close();	
				  
		return recordings;
	}
	
	
	public void saveRecording(int Id){
		// A saved row leaves the inbox and enters the archive, so both flags are set.
		database.execSQL(String.format("UPDATE recordings SET status=1 where id=%s", Id));
		setInboxDirty();
		setArchiveDirty();
		updateWidget();
	}
	
	public void updateRecordingDuration(int Id,String strDuration){
		database.execSQL(String.format("UPDATE recordings SET Duration=? where id=%s", Id), new Object[]{String.valueOf(strDuration)});
	}
	
	
	public void saveRecording(RecordingEntry rec){
		saveRecording(rec.getId());
	}
	
	
	public void deleteRecording(RecordingEntry rec){
		//delete the file
		File f = new File(rec.getFilePath());
		// The file is removed first, whatever happens to the row; File.delete reports failure only
		// through its return value, which is ignored.
		f.delete();
		
		//remove from database		
		database.execSQL(String.format("DELETE FROM recordings WHERE id=%s and status <> 3", rec.getId()));
		
		setInboxDirty();
		setArchiveDirty();
		updateWidget();
	}
	
	
	/***
	 * The function send an intent to update the widget.
	 */
	private void updateWidget(){
		//Update the widget		
        Intent intent = new Intent();
        // A broadcast with this custom action; any receiver registered for it refreshes the
        // widget.
        intent.setAction("solsalia.callrecorder.custom.intent.UPDATE_WIDGET");
        ctx.sendBroadcast(intent);
		
	}
	
	public void deleteUnsaved(){
		
		// getUnsaved already deletes the rows over the limit, so this loop only handles the rest.
		// All Status 0 rows are then removed in one statement.
		ArrayList<RecordingEntry> unsaved = getUnsaved();
		
		//delete files
		for (RecordingEntry e : unsaved){
			File f = new File(e.getFilePath());
			f.delete();
		}
		
		//remove from database
		database.execSQL(String.format("DELETE FROM recordings WHERE status=0"));
		
		setInboxDirty();
		updateWidget();
	}
	
	
	
	public void deleteSaved(){
		
		ArrayList<RecordingEntry> saved = getSaved();
		
		//delete files
		for (RecordingEntry e : saved){
			File f = new File(e.getFilePath());
			f.delete();
		}
		
		//remove from database
		database.execSQL(String.format("DELETE FROM recordings WHERE status=1"));
		setArchiveDirty();
		updateWidget();
	}
	
	public String getSettingsValue(String name){
    	// Returns null when no setting has this name.
    	Cursor c = database.rawQuery(String.format("SELECT value FROM settings WHERE name='%s';", name), null); 
		c.moveToFirst();
		String value = null;
		
		if (!c.isAfterLast()){			
			value = c.getString(0);			
		}
			
		c.close();
		return value;
	}
	
	public void setSettingsValueNoDirty(String name, String value){
		// Only updates an existing row, so a name missing from the settings table stores nothing.
		// It sets no dirty flag itself; the flag setters use it.
		database.execSQL(String.format("UPDATE settings SET value='%s' WHERE name='%s';", value, name));	
	}
	public void updateComments(int Id, String CommentSubject,String CommentBody){
		// Apostrophes become backticks before the text goes into a quoted SQL literal, e.g. "Bob's
		// call" becomes "Bob`s call"; any failure is silently ignored.
		String cSubject = CommentSubject.replace("'", "`");
		String cBody = CommentBody.replace("'", "`");
		try	{
			database.execSQL(String.format("UPDATE recordings SET CommentSubject='%s',Comment = '%s' WHERE ID='%s';",  cSubject,cBody, Id));
		}
		catch(Exception e)
		{
			
		}
	}
	public String getCommentSubject(int Id){
		// "" is returned when no row matches; a NULL column still comes back as null from
		// getString.
		String CommentSubject="";
    	Cursor c = database.rawQuery(String.format("SELECT CommentSubject FROM recordings WHERE Id='%s';", Id), null); 
		c.moveToFirst();		
		
		if (!c.isAfterLast()){			
			CommentSubject = c.getString(0);			
		}
			
		c.close();
		return CommentSubject;
	}
	public String getCommentBody(int Id){
		String CommentBody="";
    	Cursor c = database.rawQuery(String.format("SELECT Comment FROM recordings WHERE Id='%s';", Id), null); 
		c.moveToFirst();		
		
		if (!c.isAfterLast()){			
			CommentBody = c.getString(0);			
		}
			
		c.close();
		return CommentBody;
	}
	
	public void setInboxDirty(){
		// Flags are stored as the text "true" or "false". new Boolean(String) reads only "true"
		// (any case) as true, so a missing value counts as not dirty.
		setSettingsValueNoDirty(SettingsKeys.DB_INBOX_DIRTY, new Boolean(true).toString());
	}
	
	public void clearInboxDirty(){
		setSettingsValueNoDirty(SettingsKeys.DB_INBOX_DIRTY, new Boolean(false).toString());
	}
	
	public boolean isInboxDirty(){
		return (new Boolean(getSettingsValue(SettingsKeys.DB_INBOX_DIRTY))).booleanValue();
	}
	
	public void setArchiveDirty(){
		setSettingsValueNoDirty(SettingsKeys.DB_ARCHIVE_DIRTY, new Boolean(true).toString());
	}
	
	public void clearArchiveDirty(){
		setSettingsValueNoDirty(SettingsKeys.DB_ARCHIVE_DIRTY, new Boolean(false).toString());
	}
	
	public boolean isArchiveDirty(){
		return (new Boolean(getSettingsValue(SettingsKeys.DB_ARCHIVE_DIRTY))).booleanValue();
	}
//	Returns list of Contacts to Record
	public ArrayList<ContactEntry> getContact2Record(){
		Cursor c= database.rawQuery("select contact_id from contacts_to_record", null);
		return CreateContactList(c);
	}
	
//	Returns list of Contacts to Ignore
	public ArrayList<ContactEntry> getContact2Ignore(){
		Cursor c= database.rawQuery("select contact_id from contacts_to_ignore", null);
		return CreateContactList(c);
	}
//	Returns list of Contacts to Auto Save
	public ArrayList<ContactEntry> getContact2AutoSave(){
		Cursor c= database.rawQuery("select contact_id from contacts_to_autosave", null);
		return CreateContactList(c);
	}
	
	/**
	 * Takes ownership of the cursor and closes it. Each contact id is resolved to a name through
	 * RecordingEntry, and entries are prepended, so the list is in reverse cursor order.
	 */
	private ArrayList<ContactEntry> CreateContactList(Cursor c){
		ArrayList<ContactEntry> contact_lst = new ArrayList<ContactEntry>();
		c.moveToFirst();		
		while (!c.isAfterLast()) {	
			long ContactID = c.getLong(0);
			String contactName = RecordingEntry.getContactName(ctx,ContactID);
			contact_lst.add(0,new ContactEntry(ContactID, contactName));
			c.moveToNext();	
		}  
		c.close();	
		return contact_lst;
	}
	
	public boolean ContactInIgnoreList(long ContactID){
		boolean bReturn=false;
		// Scans every ignored id and stops at the first match.
		Cursor c= database.rawQuery("select contact_id from contacts_to_ignore", null);
		c.moveToFirst();		
		while (!c.isAfterLast()) {	
			long IgnoreID = c.getLong(0);
			if (ContactID==IgnoreID){
				bReturn=true;
				break;
			}else
				c.moveToNext();
		}
		c.close();
		return bReturn;
	}
	
	public boolean ContactInAutoSaveList(long ContactID){
		boolean bReturn=false;
		Cursor c= database.rawQuery("select contact_id from contacts_to_autosave", null);
		c.moveToFirst();		
		while (!c.isAfterLast()) {	
			long AutoSaveID = c.getLong(0);
			if (ContactID==AutoSaveID){
				bReturn=true;
				break;
			}else
				c.moveToNext();
		}
		c.close();
		return bReturn;
	}
			
	public void addContact2Record(long ContactID)throws SQLException 
	{
		// The id is formatted into the SQL as a number.
		database.execSQL(String.format("INSERT INTO contacts_to_record" +
		"(contact_id) VALUES(%s)", ContactID));
	}
	
	public void addContact2Ignore(long ContactID)throws SQLException 
	{
		database.execSQL(String.format("INSERT INTO contacts_to_ignore" +
		"(contact_id) VALUES(%s)", ContactID));
	}
	
	public void addContact2AutoSave(long ContactID)throws SQLException 
	{
		database.execSQL(String.format("INSERT INTO contacts_to_autosave" +
		"(contact_id) VALUES(%s)", ContactID));
	}
	
	public void deleteRecordContact(long ContactID){
		// Removes every row with this contact id.
		database.execSQL(String.format("DELETE FROM contacts_to_record WHERE contact_id=%s", ContactID));
	}
	
	public void deleteIgnoreContact(long ContactID){
		database.execSQL(String.format("DELETE FROM contacts_to_ignore WHERE contact_id=%s", ContactID));
	}
	
	public void deleteAutoSaveContact(long ContactID){
		database.execSQL(String.format("DELETE FROM contacts_to_autosave WHERE contact_id=%s", ContactID));
	}
}
