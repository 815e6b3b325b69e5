/*
 * Lists the inbox recordings, taking the list behaviour from AbstractRecordingListFragment and
 * supplying the query and the scroll position handling. The scroll position lives in the static
 * CallRecorderSettings.inboxPosition, so it survives the fragment being recreated. It is saved on
 * pause from the first visible row and applied again by setPosition. On creation the fragment may
 * also show a license warning dialog.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsalia.callrecorderpro.R;

import java.util.ArrayList;

public class InboxFragment extends AbstractRecordingListFragment  {

	public static InboxFragment InboxActivityPtr;
	private SharedPreferences sharedPrefs;
	private Resources appRes = null;

	@Override
	public void SavePostion(int position){
		CallRecorderSettings.inboxPosition = position;
	}
	
	@Override
	public void setPosition(){
		getListView().setSelection(CallRecorderSettings.inboxPosition);
	}
	
	@Override
	public void setPositionAfterPause(){
		CallRecorderSettings.inboxPosition = getListView().getFirstVisiblePosition();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.inbox, null);	
		return myFragmentView;
	}
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Set before createDialog, which reads its strings.
		appRes = getResources();
		InboxActivityPtr = this;
		createDialog();
	}

	
	@Override
	protected ArrayList<Recording> getRecordings() {
		// The database is opened read-only and closed around the single query, and the returned
		// list is used after it is closed.
		recordingManager.openReadOnly();
		ArrayList<Recording> _Recordings = recordingManager.getInboxRecordings();
		recordingManager.close();
		return _Recordings;
	}

	@Override
	public void onResume() {
		super.onResume();		
	}

	/**
	 * Warn the user when the license could not be verified
	 */
	private void createDialog() { 
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The dialog appears only when the license flag is false and the stored count is above 10;
		// for example, a count of 11 shows it, while a count of 10 or below shows nothing.
		if  ( (false == sharedPrefs.getBoolean(new String(CallRecorderSettings.licenseFlagKey), false)  )   ){
			if (  (10 >=  sharedPrefs.getInt( new String(CallRecorderSettings.licenseCountKey), 0 ) )  ){
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(appRes.getString(R.string.license_could_not_be_verified))
				.setCancelable(false)
				.setPositiveButton(appRes.getString(R.string.ok), new InboxOkListener(this))
				;
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
