package com.solsalia.callrecordercore;

import android.content.Context;

import app.recordings.RecordingModeState;

/**
 * The call recording rules the service applies, from the recording mode settings and the contact
 * lists. Default mode 0 (automatic) records every call except those from contacts on the ignore
 * list; modes 1 (manual) and 2 (automatic, listed contacts only) record only contacts on the
 * record list. A recording the user starts by hand is always allowed.
 */
public class RecordingRules {
	private final Context context;
	private final CallDatabase database;
	private final RecordingModeState modeState;

	public RecordingRules(Context context, CallDatabase database) {
		this.context = context;
		this.database = database;
		this.modeState = new RecordingModeState(context, database);
	}

	/** Reloads the mode settings after they change. */
	public void reload() {
		modeState.load();
	}

	public RecordingModeState getModeState() {
		return modeState;
	}

	public boolean isSpeakerEnabled() {
		return modeState.isAutoSpeaker();
	}

	/**
	 * @param recordingMode 0 when the call starts by itself, 1 when the user started the recording
	 */
	public boolean shouldRecord(int recordingMode, String phoneNumber) {
		if (recordingMode == 1)
			return true;
		if (modeState.getDefaultMode() == 0)
			return !isListed("contacts_to_ignore", phoneNumber);
		return isListed("contacts_to_record", phoneNumber);
	}

	/** A finished recording is kept when the rules still allow the call at its end. */
	public boolean shouldKeep(int recordingMode, String phoneNumber) {
		return shouldRecord(recordingMode, phoneNumber);
	}

	private boolean isListed(String listName, String phoneNumber) {
		if (phoneNumber == null || phoneNumber.isEmpty())
			return false;
		ContactList list = ContactList.openList(context, listName, database);
		return list != null && list.hasNumber(context, phoneNumber);
	}
}
