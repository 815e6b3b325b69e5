/*
 * Loads recording preferences from the app's default shared preferences and three contact lists
 * (record, ignore, auto-save) from RecordingsManager, then decides for each call whether to record
 * it and whether to auto-save it. The constructor fills every list once, so later preference or
 * contact changes are only seen by a new instance. Each list holds both contact IDs and those
 * contacts' phone numbers with hyphens removed. A lookup matches either the raw number string or
 * the contact ID resolved from it. For direction 1, the number in the manager's outgoing entry
 * replaces the passed number when that entry exists.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class RecordingSettings {
	
	private boolean autoSpeaker;
	private boolean ongoingNotification;
	/**
	 * Parsed from the "default_mode" preference string; 0, 1 and 2 select the rules in
	 * is2BRecorded, and any other value makes it return false.
	 */
	private int defaultMode;
	
	private ArrayList<String> ignoreList;
	private ArrayList<String> recordList;
	private ArrayList<Long> ignoreListContactID;
	private ArrayList<Long> recordListContactID;
	private RecordingsManager recordingManager;
	
	private ArrayList<String> autoSaveList;
	private ArrayList<Long> autoSaveListContactID;
	
	private Context context;
	
	
	/**
	 * The lists must be created before the load calls, because each loader calls clear() on its
	 * own pair of lists.
	 */
	public RecordingSettings(Context cntxt,RecordingsManager recordingMgr){
		this.recordingManager = recordingMgr;
		this.context = cntxt;
		this.autoSpeaker = false;
		this.ongoingNotification = false;
        this.ignoreList = new ArrayList<String>();
        this.recordList = new ArrayList<String>();
        this.autoSaveList = new ArrayList<String>();
        
        this.ignoreListContactID = new ArrayList<Long>();
        this.recordListContactID = new ArrayList<Long>();
        this.autoSaveListContactID = new ArrayList<Long>();
        
        
		loadSettings();
		loadRecordContacts();
		loadIgnoreContacts();
		loadAutoSaveContacts();
		
	}
	
	private void loadSettings(){
		SharedPreferences sharedPrefs =(SharedPreferences) PreferenceManager.getDefaultSharedPreferences(context);
		this.autoSpeaker = sharedPrefs.getBoolean("auto_speaker", false);
		this.ongoingNotification = sharedPrefs.getBoolean("ongoing_service_notification", false);
	
		String defaultVal = "0";
		String defaultID = sharedPrefs.getString("default_mode", defaultVal);
		// new Integer(String) throws NumberFormatException when the stored text is not an integer,
		// and the exception escapes the constructor.
		defaultMode = new Integer(defaultID);
	}
	
	/**
	 * Works in two passes over the same entries: first the contact IDs, then every number of each
	 * contact, normalized. A contact with several numbers adds each of them, and duplicates are
	 * kept; the record and auto-save loaders follow the same pattern.
	 */
	private void loadIgnoreContacts(){
		ignoreList.clear();
        ignoreListContactID.clear();
        ArrayList<ContactEntry> ignoreEntires = recordingManager.getContact2Ignore();
        for (ContactEntry contactEntry : ignoreEntires) {
        	long contactID = contactEntry.getId();
        	ignoreListContactID.add(contactID);
		}
        
      for (ContactEntry contactEntry : ignoreEntires) {
      	long contactID = contactEntry.getId();
      	ArrayList<String> numbers = RecordingEntry.getContactNumbers(context, contactID);

      	for (String phnum : numbers) {

      		ignoreList.add(normalPhoneNumber(phnum));
      	}
      }
       
	}
	
	private void loadRecordContacts(){
		recordList.clear();
        recordListContactID.clear();
        ArrayList<ContactEntry> recordEntires = recordingManager.getContact2Record();
        
        for (ContactEntry contactEntry : recordEntires) {
        	long contactID = contactEntry.getId();
        	recordListContactID.add(contactID);
		}
          
      for (ContactEntry contactEntry : recordEntires) {
      	long contactID = contactEntry.getId();
      	ArrayList<String> numbers = RecordingEntry.getContactNumbers(context, contactID);

      	for (String phnum : numbers) {

      		recordList.add(normalPhoneNumber(phnum));
      	}
      }
	} 
	
	private void loadAutoSaveContacts(){
		autoSaveList.clear();
        autoSaveListContactID.clear();
        ArrayList<ContactEntry> autoSaveEntires = recordingManager.getContact2AutoSave();
        
        for (ContactEntry contactEntry : autoSaveEntires) {
        	long contactID = contactEntry.getId();
        	autoSaveListContactID.add(contactID);
		}
          
      for (ContactEntry contactEntry : autoSaveEntires) {
      	long contactID = contactEntry.getId();
      	ArrayList<String> numbers = RecordingEntry.getContactNumbers(context, contactID);

      	for (String phnum : numbers) {

      		autoSaveList.add(normalPhoneNumber(phnum));
      	}
      }
	} 
	
	/**
	 * Removes hyphens only, so "555-123-4567" splits into "555", "123" and "4567" and becomes
	 * "5551234567"; spaces and parentheses stay. The incoming call number is not normalized before
	 * lookup.
	 */
	private String normalPhoneNumber(String phoneNumber){
		String[] temp = phoneNumber.split("-");
		StringBuilder stringBuilder = new StringBuilder();
		for (String string : temp) {
			stringBuilder.append(string);
		}
		
		return stringBuilder.toString();
	}
	
	public boolean isAutoSpeakerOn(){
		return this.autoSpeaker;
	}
	
	public void setAutoSpeakerflag(boolean bAutoSpeaker){
		this.autoSpeaker = bAutoSpeaker;
	}
	
	public boolean isOngoingServiceNotificationOn(){
		return this.ongoingNotification;
	}
	
	/**
	 * A continuous type of RECORDING or NOT_RECORDING decides the result outright; any other type
	 * falls through to defaultMode. Mode 0 records everyone not in the ignore list, mode 1 records
	 * only record-list contacts, and mode 2 records unknown numbers plus known contacts on the
	 * record list. For example, in mode 2 a number with no contact name gives true.
	 */
	public boolean is2BRecorded(int direction,String phoneNumber,RecordingNotification.NotificationType ContinuousRecordType){
		boolean to2BRecorded = true;
		if(direction == 1){
			RecordingEntry entry = recordingManager.getOutgoingEntry();
			if(entry != null){
				phoneNumber = entry.getPhoneNumber();
			}
		}

		switch (ContinuousRecordType) {
		case RECORDING:
			return true;
		case NOT_RECORDING:
			return false;
		}
		
		// Reset to false so that a defaultMode outside 0 to 2 returns false.
		to2BRecorded = false;
		switch (defaultMode) {		
		case 0:
			if(isInIgnoreContacts(phoneNumber)){
				to2BRecorded = false;
			}else {
				to2BRecorded = true;
			}
			
			break;
		case 1:
			to2BRecorded = isInRecordContacts(phoneNumber);
			break;
			
		case 2:
			if(isInContacts(phoneNumber)){
				if(isInRecordContacts(phoneNumber)){
					to2BRecorded = true;
				}else {
					to2BRecorded = false;
				}
			}else {
				to2BRecorded = true;
			}
			break;
		}
		
		return to2BRecorded;
	}
	
	public boolean is2BAutoSave(int direction,String phoneNumber){
		boolean to2BAutoSaved = false;
		if(direction == 1){
			RecordingEntry entry = recordingManager.getOutgoingEntry();
			if(entry != null){
				phoneNumber = entry.getPhoneNumber();
			}
		}
		// Any exception from the lookup leaves the result false, so auto-save fails closed.
		try {
			to2BAutoSaved = isInAutoSaveContacts(phoneNumber);
		}catch(Exception ex){
		}
		
		
		return to2BAutoSaved;
	}
	
	/**
	 * A known contact is inferred when the looked-up name is non-empty and differs from the number
	 * itself.
	 */
	private boolean isInContacts(String phoneNumber){
		String name = RecordingEntry.getContactName(context, phoneNumber, null);
		if(name != null && name.length() > 0 && !name.equals(phoneNumber)){
			return true;
		}
		return false;
	}
	/**
	 * getContactName writes the contact ID into the StringBuilder. That text is trimmed and
	 * parsed, and text Long.parseLong rejects gives 0.
	 */
	private Long getContactIDFromNumber(String contactNumber)  
	{  
	    Long lContactIDLong = Long.valueOf(0);  
	    StringBuilder iContactID = new StringBuilder();
	    @SuppressWarnings("unused")
		String sContactName = RecordingEntry.getContactName(context,contactNumber,iContactID);  
	    if (iContactID!=null && ""!= iContactID.toString())
	    {  
            String iContactID1 = iContactID.toString();   
         	try {
				lContactIDLong = Long.parseLong(iContactID1.trim());  
         	}catch(Exception ex){
         		lContactIDLong = Long.valueOf(0);
         	}  
	    }
	    return lContactIDLong;
	}
	
	/**
	 * A match on either the raw number or its resolved contact ID counts, so a contact stored with
	 * a different number format can still match by ID.
	 */
	private boolean isInIgnoreContacts(String phoneNumber){	
		if(ignoreList.contains(phoneNumber)||
				ignoreListContactID.contains(getContactIDFromNumber(phoneNumber))){
			return true;
    	}else {
    		return false;
    	}
	}
	
	private boolean isInRecordContacts(String phoneNumber){
		if(recordList.contains(phoneNumber)||
				recordListContactID.contains(getContactIDFromNumber(phoneNumber))){
			return true;
    	}else {
    		return false;
    	}
	}
	
	private boolean isInAutoSaveContacts(String phoneNumber){
		if(autoSaveList.contains(phoneNumber)||
				autoSaveListContactID.contains(getContactIDFromNumber(phoneNumber))){
			return true;
    	}else {
    		return false;
    	}
	}
}
