/*
 * Shows one call recording's details and a list of actions that work on it: play, delete, share,
 * save or sync with Dropbox, comment, call back, and manage contact lists. onCreate builds the
 * error dialog, the optional banner and the Dropbox helper, then calls load, which turns the
 * launching intent's extras into a PendingRecord and fills the header and the action list through
 * updateList. onResume refreshes the comment and registers a local sync receiver, and onPause
 * unregisters it and stores the list's scroll position in AppConfig. Downloads and cloud saves run
 * on worker threads behind progressManager, and errors come back through raiseError.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.progress.ProgressManager;

import com.solsalia.callrecorderpro.R;
import com.dropbox.client2.exception.DropboxException;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The static NewRecordingDetailsActivityPTR always points at the most recently created instance,
 * because onCreate assigns it.
 */
public class NewRecordingDetailsActivity extends ListActivity {

	/**
	 * playRecording uses this to hold back a cloud download until runWhenConnected finds a
	 * connection.
	 */
	NetworkManager netMgr;

	/***
	 * Whether a count down is shown
	 */
	boolean bCountDown = false;

	/**
	 * load resets this to false each time it runs.
	 */
	boolean itemClickFlag = false;

	/***
	 * Used to control if we need to close the activity
	 */
	boolean finishFlag = false;

	/**
	 * Built once in onCreate with a single OK button; raiseError rewrites its title and message
	 * before each showing.
	 */
	AlertDialog msgDialog;
	SharedPreferences preferences = null;
	/**
	 * Default preferences, read for the banner check, recording_path and default_mode.
	 */
	SharedPreferences sharedPrefs = null;
	/**
	 * Created in load, so every method that uses it, onResume included, depends on load having run
	 * first from onCreate.
	 */
	RecordingManager recordingManager;

	/**
	 * Progress task for the current cloud download; downloadFromCloud and playFromCloud replace it
	 * on each call.
	 */
	ProgressTask upd;

	public static NewRecordingDetailsActivity NewRecordingDetailsActivityPTR = null;
	/**
	 * path, Id and contactid are set from intent extras in load: Id is -1 when missing, and
	 * contactid is 0 when the recording has no contact.
	 */
	String path;
	int Id;
	long contactid;

	ProgressManager progressManager;
	ProgressDialog progressDialog;
	NotificationManager notificationManager;

	/**
	 * Parallel lists: entry i of titles is drawn with icon i. updateList rebuilds both, and
	 * SyncFinishedReceiver reuses them as they are.
	 */
	private ArrayList icons;
	private ArrayList titles;
	/**
	 * Initialised in onCreate before load, because updateList asks it whether Dropbox is linked.
	 */
	DropboxHelper dbm;

	/**
	 * Rebuilt by every load from the intent extras and the current comment subject.
	 */
	PendingRecord recordingEntry;

	private ActionListAdapter adapter;
	private TextView callerTextView;
	private TextView timeTextView;

	/**
	 * Filled in load with the comment subject stored for Id.
	 */
	String commentSubject = "";
	Resources appRes = null;

	/**
	 * The order matters: resources and progressManager come first, setContentView runs before the
	 * ad container is looked up, and dbm.init runs before load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressManager = new ProgressManager(NewRecordingDetailsActivity.this);
		appRes = getResources();
		netMgr = new NetworkManager(this);
		
		// Create dialog to send alerts
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // The dialog's only button, used for every error that raiseError shows.
	    builder.setPositiveButton(appRes.getString(R.string.ok), new DismissDialogListener(this));
	    msgDialog = builder.create();
		
		NewRecordingDetailsActivityPTR = this;
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.recording_detail);
	    
		// No banner appears when the build is pro and the preference stored under
		// AppConfig.prefKeyBytes is false; every other case gets a banner.
		if (AppConfig.isPro && !sharedPrefs.getBoolean(new String(AppConfig.prefKeyBytes), false))
		{
			
		}
		else
		{
		
			// adView exists only in this branch, and onResume loads an ad into it only under the
			// same condition, so the two checks must stay in step.
			adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.adContainer2);
			layout.setGravity(Gravity.BOTTOM);
			layout.addView(adView);
		}
         
		// Dropbox manager
		dbm = new DropboxHelper(this);
		// Initialised before load so that the Dropbox entries in updateList see the current link
		// state.
		dbm.init();
		load();				
	}

	private View localView = null;
	Resources res = null;
	private AdView adView;
	Handler handler = null;

	/**
	 * Keeps the CountDownHandler in the handler field and starts the timer with 10000 and 1000,
	 * written as counts times 1000.
	 */
	public void countDown() {
		findViewById(R.id.count_down);

		handler = new CountDownHandler(this);
		new CountDownTimerImpl(this, 10 * 1000, 1 * 1000).start();

	}

	
	/**
	 * Refreshes the comment each time the screen returns, so text edited in CommentsActivity
	 * appears without a new load.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		//Update comments
		int id = getIntent().getIntExtra("id", -1);
		TextView comment = (TextView) findViewById(R.id.signature);		
		String commentText = recordingManager.getCommentSubject(id);
		
		// An empty comment hides the view with GONE, so it takes up no space in the layout.
		if (commentText.length() == 0)
		{
			comment.setVisibility(View.GONE);
		}
		else
		{
			comment.setVisibility(View.VISIBLE);
			comment.setText(commentText);
		}
		
		// This local shadows the preferences field and reads the default preferences again.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The same banner condition as in onCreate; an ad is requested only when onCreate created
		// adView.
		if (AppConfig.isPro && !preferences.getBoolean(new String(AppConfig.prefKeyBytes), false))
		{
			
		}
		else
		{
			// Start look for banner ad
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}		
		// Each resume registers a new receiver, and onPause unregisters it, so registrations stay
		// paired.
		registerSyncReceiver();
	}

	/**
	 * Runs from onCreate and again after each list toggle. Each run creates a new
	 * RecordingManager, reads the same intent again and redraws the header and list.
	 */
	public void load() {
		recordingManager = new RecordingManager(this);
		Intent intent = getIntent();
		itemClickFlag = false;
		
		// When count_down is true the timer starts, and the list later gets a return entry.
		bCountDown=intent.getBooleanExtra("count_down", false);
		if (bCountDown) {
			countDown();
		}

		// Missing extras fall back to defaults: id -1, status -1, time 0, contactid 0, call_type 0
		// and cloud_location 0.
		Id = intent.getIntExtra("id", -1);
		String name = intent.getStringExtra("name");
		String phoneNumber = intent.getStringExtra("phoneNumber");
		path = intent.getStringExtra("path");
		long time = intent.getLongExtra("time", 0);
		int status = intent.getIntExtra("status", -1);
		contactid = intent.getLongExtra("contactid", 0);
		int callType = intent.getIntExtra("call_type", 0);
		String duration = intent.getStringExtra("call_duration");
		int cloudLocation = intent.getIntExtra("cloud_location", 0);
		String cloudPath = intent.getStringExtra("cloud_path");
		String metaPath = intent.getStringExtra("cloud_meta_path");
		String comment = recordingManager.getCommentSubject(Id);
		commentSubject = comment;

		recordingEntry = new PendingRecord(Id, name, path, phoneNumber, time,
				status, contactid, callType, duration, comment, cloudLocation, cloudPath, metaPath);
		

		res = getResources();

		// With no recording_path preference this gives "/sdcard/CallRecordings/.tmp".
		tmpDirPath = String.format("%s/%s",
				sharedPrefs.getString("recording_path", "/sdcard/CallRecordings"), ".tmp");
		// Cleared so that playRecording downloads the cloud copy again instead of reusing an
		// earlier one.
		tmpDownloaded = false;

		ShowContactPhoto(contactid);
		ShowInOutCallIcon(callType);
		updateList();
		
		// Scroll to last selected position 
		if (AppConfig.listPosition != 0)
		{
		  getListView().setSelection(AppConfig.listPosition);
		}
	}

	/**
	 * Builds the action rows in a fixed order, and each row is added only when its condition
	 * holds. The same row index can therefore mean different actions. Example: not in count-down
	 * mode, cloud_location 0, a known number and no contact gives 8 rows: Play, Delete, Share,
	 * Save, Edit comment, History, Call, Add contact card.
	 */
	final void updateList() {
		getIntent();
		titles = new ArrayList();
		icons = new ArrayList();

		// The return entry appears only in count-down mode and is always the first row.
		if (bCountDown) {
			titles.add(res
					.getString(R.string.return_to_auto_call_recorder));

			icons.add(R.drawable.back);
		}

		titles.add(res.getString(R.string.rec_detail_play));

		icons.add(R.drawable.play);

		
		//Delete
		titles.add(res.getString(R.string.delete));
		icons.add(R.drawable.trash);
		
	    
		// /Share
		if (AppConfig.isPro || !bCountDown) {
			titles.add(res.getString(R.string.share));
		} else {
			titles.add(res.getString(R.string.share) + " ("
					+ res.getString(R.string.only_in_pro) + ")");
		}
		icons.add(R.drawable.share);

		// Save
		if (recordingEntry.getCloudLocation() == 0)
		{
			titles.add(res.getString(R.string.save));
			icons.add(R.drawable.save);
		}
		else
		{
			// Upload local file to dropbox
			if (dbm.isLinked() && recordingEntry.isLocal() && (!recordingEntry.isInCloud()) && (! recordingEntry.isUploading()))
			{
				titles.add(res.getString(R.string.rec_detail_dropbox_upload));
				icons.add(R.drawable.save);
			}
			
			// Delete local dropbox file
			if (dbm.isLinked() && (! recordingEntry.isLocal()) && (recordingEntry.isInCloud()))
			{
				titles.add(res.getString(R.string.rec_detail_offline));
				icons.add(R.drawable.offline);
			}
		}

		// Comments
		if (AppConfig.isPro || !bCountDown) {
			titles.add(res.getString(R.string.rec_detail_edit_comment));
		} else {
			titles.add(res.getString(R.string.rec_detail_edit_comment) + " ("
					+ res.getString(R.string.only_in_pro) + ")");
		}
		icons.add(R.drawable.edit);

		// Contact history
		if (!recordingEntry.getPhoneNumber().equals(
				appRes.getString(R.string.unknown))) {
			titles.add(res.getString(R.string.rec_detail_contact_calls_history));
			icons.add(R.drawable.history);
		}

		//Call back button
		if (recordingEntry.getPhoneNumber() != null && recordingEntry.getPhoneNumber().length() > 0 && (!recordingEntry.getPhoneNumber().equals(appRes.getString(R.string.unknown))))
		{
		  titles.add(res.getString(R.string.rec_detail_call));
		  icons.add(R.drawable.call);
		}
		
		// Contact card
		if (contactid != 0) {
			// Add to contact card
			titles.add(res.getString(R.string.rec_detail_contact_card));
			icons.add(R.drawable.contact);

			// A default_mode of "0" offers the ignore-list toggle; any other number offers the
			// record-list toggle.
			String defaultMode = sharedPrefs.getString("default_mode", "0");
			
			if (new Integer(defaultMode) == 0)
			{
				// Add ignore contact
				if (recordingManager.isInIgnoreList(contactid)) {
					titles.add(res.getString(R.string.rec_detail_remove_from_ignore_list));
					icons.add(R.drawable.record_contact);
				} else {
					titles.add(res.getString(R.string.rec_detail_ignore_list));
					icons.add(R.drawable.ignore_contact);
				}								
			}
			else
			{
				//Add record contact
				if (recordingManager.isInRecordList(contactid))
				{
					titles.add(res.getString(R.string.rec_detail_remove_from_record_list));
					icons.add(R.drawable.ignore_contact);	
				}
 		        else
		        {	
					 titles.add(res.getString(R.string.rec_detail_record_list));
					 icons.add(R.drawable.record_contact);
		        }
			}
			
			
            // Both auto-save labels carry the pro suffix when the build is not pro; the row is
            // listed either way.
            if (recordingManager.isInAutoSaveList(contactid))
			{				
            	// Remove auto save list
            	if (!AppConfig.isPro)
            		titles.add(res.getString(R.string.rec_detail_remove_from_autosave_list) + " ("
            				+ appRes.getString(R.string.only_in_pro) + ")");
            	else
            		titles.add(res.getString(R.string.rec_detail_remove_from_autosave_list));
            	
                icons.add(R.drawable.autosave_remove);				
			}
			else
			{
                // Add to auto save list
            	if (!AppConfig.isPro)
            	   titles.add(res.getString(R.string.rec_detail_autosave_list) + " ("
                      + appRes.getString(R.string.only_in_pro) + ")");
            	else
             	   titles.add(res.getString(R.string.rec_detail_autosave_list));
            	
				icons.add(R.drawable.autosave_add);
			}			
		} else {
			// if the phone number is not unknown
			if (!recordingEntry.getPhoneNumber().equals(appRes.getString(R.string.unknown))) {
				titles.add(res.getString(R.string.rec_detail_add_contact_card));
				icons.add(R.drawable.contact);
			}

		}

		// The adapter is built from titles and icons, so both lists must have the same length.
		adapter = new ActionListAdapter(this, R.layout.settings, titles, icons);
		setListAdapter(adapter);

		TextView callerTextView = (TextView) findViewById(R.id.callingNumber);
		String callerStr = "";

		// callerStr holds the display name. When there is no name it is empty if a number exists
		// and "unknown" if not. Example: no name and number "12345" gives the caller text "12345
		// ".
		if (recordingEntry.getDisplayName(this).length() == 0) {
			if (recordingEntry.getPhoneNumber().length() > 0) {
				// Only the phone number is shown
			} else {
				callerStr = appRes.getString(R.string.unknown);
			}
		} else {
			callerStr = recordingEntry.getDisplayName(this);
		}

		// Takes the extension from the recording path, for example "amr", for the file-name line.
		String extStr = MimeTypeMap.getFileExtensionFromUrl(PendingRecord.toUri(
				path).getEncodedPath());

		// Set caller text
		if (recordingEntry.getPhoneNumber().length() == 0) {
			callerTextView.setText(callerStr);
		} else {
			callerTextView.setText(recordingEntry.getPhoneNumber() + "  "
					+ callerStr);
		}

		// Set time text
		callerTextView = (TextView) findViewById(R.id.timingTextTextView);
		callerStr = recordingEntry.getDisplayTime(this, true);
		callerTextView.setText(callerStr);

		// Set time to text
		callerTextView = (TextView) findViewById(R.id.recordingTimeValue);
		callerStr = recordingEntry.formatTime(recordingEntry.getTime());
		callerTextView.setText(callerStr);

		// Set ext and file name
		callerTextView = (TextView) findViewById(R.id.IncomingCallUnknown);
		callerStr = extStr + "  " + recordingEntry.getDisplayFileName();
		callerTextView.setText(callerStr);

		ListView listView = getListView();
		// Row clicks go to RecordingItemClickListener, which is given the list view.
		listView.setOnItemClickListener(new RecordingItemClickListener(this,
				listView));
	}

	/**
	 * The progress dialog is shown on the UI thread, and the cloud save runs on a new thread so
	 * the screen stays responsive.
	 */
	public void saveToCloud() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(appRes
				.getString(R.string.processing));
		progressManager.show(progressDialog);
		new Thread(new SaveToCloudRunnable(this)).start();

	}

	/**
	 * The default contactid of 0 still passes the > -1 check, so a photo lookup is attempted; a
	 * null bitmap falls back to the default image.
	 */
	public void ShowContactPhoto(long contactDataId) {
		ImageButton mImagebtn = (ImageButton) findViewById(R.id.imageView1);
		if (contactDataId > -1) {
			Bitmap bitmap = PendingRecord
					.loadContactPhoto(contactDataId,
							getBaseContext(),
							1);
			if (bitmap != null) {
				mImagebtn.setImageBitmap(bitmap);
			} else {
				mImagebtn.setImageResource(R.drawable.contact_68x68);
			}
		} else {
			mImagebtn.setImageResource(R.drawable.contact_68x68);
		}
	}

	// call type: 0 = incoming call / 1 = outgoing call
	public void ShowInOutCallIcon(int callType) {
		ImageView InOutCall = (ImageView) findViewById(R.id.imageView2);

		// Any callType other than 0 or 1 leaves the image from the layout unchanged.
		if (callType == 0)
			InOutCall.setImageResource(R.drawable.in_call);
		else if (callType == 1)
			InOutCall.setImageResource(R.drawable.out_call);

	}

	/**
	 * A contact id of 0 creates a new contact card; any other id opens the existing card.
	 */
	public void onContactPhotoClick(View v) {
		if (recordingEntry.getContactId() != 0) {
			// Open contact card
			OpenContactCard();
		} else {
			CreateNewContactCard();
		}
	}

	private BroadcastReceiver receiver;

	/**
	 * The new receiver is kept in the receiver field so that onPause unregisters the same
	 * instance. LocalBroadcastManager delivers only broadcasts sent inside this process.
	 */
	private void registerSyncReceiver() {
			SyncFinishedReceiver syncReceiver = new SyncFinishedReceiver();
		    receiver = syncReceiver;
			IntentFilter	intentFilter = new IntentFilter("com.solsalia.broadcast.sync.finished");
			LocalBroadcastManager.getInstance(this)
			.registerReceiver(syncReceiver, intentFilter);
	}

	/**
	 * This class is used to receive sync finished command
	 */
	class SyncFinishedReceiver extends BroadcastReceiver 
	{	
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		     // Passes any sync error from the extra to progressManager and then hides the progress
		     // display.
		     progressManager.setErrorMessage(intent.getStringExtra("dl_sync_error")); 
		     progressManager.hide();
		     ListView listView = getListView();
			 // Rebuilds the adapter from the existing titles and icons without calling updateList,
			 // so the rows stay as they were last built.
			 adapter = new ActionListAdapter(NewRecordingDetailsActivity.this, R.layout.settings, titles, icons);
			 setListAdapter(adapter);
	         listView.invalidate();
		}

	}

	//End sync finished receiver
	
	@Override
	protected void onPause() {
		// Unregister since the activity is not visible
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		
		// Store list scroll position
		AppConfig.listPosition = getListView().getFirstVisiblePosition();		
		// Finishes the activity on pause only when it is in count-down mode and finishFlag has
		// been set.
		super.onPause();		
		if (bCountDown && finishFlag) {			
			finish();
		}
	}

	/**
	 * Toggles the contact's ignore-list membership, sends a global refresh broadcast to the
	 * settings screens, and then reloads so the row label flips.
	 */
	public void AddRemoveFromIgnoreList(long contactId) 
	{
		if (recordingManager.isInIgnoreList(contactId)) {
			recordingManager.removeFromIgnoreList(contactId);
			
		} else {
			recordingManager.addToIgnoreList(contactId);
		}

		Intent intent = new Intent();
		intent.setAction("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
		sendBroadcast(intent);
		
		load();
	}

	/**
	 * Works the same way as AddRemoveFromIgnoreList, but on the record list.
	 */
	public void AddRemoveFromRecordList(long contactId) 
	{
		if (recordingManager.isInRecordList(contactId)) {
			recordingManager.removeFromRecordList(contactId);
		} else {
			recordingManager.addToRecordList(contactId);
		}

		Intent intent = new Intent();
		intent.setAction("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
		sendBroadcast(intent);
		
		load();
	}
	
	/**
	 * Works the same way as the other toggles, but on the auto-save list.
	 */
	public void AddRemoveFromAutoSaveList(long contactId) 
	{
		if (recordingManager.isInAutoSaveList(contactId)) {
			recordingManager.removeFromAutoSaveList(contactId);
		} else {
			recordingManager.addToAutoSaveList(contactId);
		}

		Intent intent = new Intent();
		intent.setAction("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
		sendBroadcast(intent);
		
		load();
	}

	public void OpenContactCard() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Appends the contact id to the Contacts content URI to address that contact.
		intent.setData(Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_URI,
				String.valueOf(recordingEntry.getContactId())));
		startActivity(intent);
	}

	public void CreateNewContactCard() {

		// Opens the contacts app's insert screen with the recording's number filled in, using
		// request code 100.
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		intent.putExtra(ContactsContract.Intents.Insert.PHONE,
				recordingEntry.getPhoneNumber());

		startActivityForResult(intent, 100);
	}

	/**
	 * CommentsActivity edits the comment for this id, and onResume shows the change on return.
	 */
	final void editComment(int id) {
		Intent intent = new Intent(NewRecordingDetailsActivity.this,
				CommentsActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);

	}

	/**
	 * The player receives the display name, or the stored name when the display name is empty. It
	 * receives "" when recordingEntry is null.
	 */
	private void openInternalPlayer(String path) {
		String name = "";

		if (recordingEntry != null) {
			name = recordingEntry.getDisplayName(this);
			if ("".equals(name)) {
				name = recordingEntry.getName();
			}
		}

		Intent intent = new Intent(this, PlayerActivity.class);

		intent.putExtra("id", Id);
		intent.putExtra("contactid", contactid);
		intent.putExtra("filepath", path);
		intent.putExtra("name", name);

		this.startActivity(intent);
	}

	/**
	 * The MIME type comes from the lowercased path extension, so "call.amr" is looked up as "amr".
	 * The id parameter is used only to fetch the comment subject and body, which are attached only
	 * when non-empty.
	 */
	public void shareRecording(int id) {
		String extStr = MimeTypeMap.getFileExtensionFromUrl(PendingRecord.toUri(
				path).getEncodedPath());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extStr.toLowerCase());

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		File receivedFile = new File(this.path);

		String commentSubject = recordingManager.getCommentSubject(id); // Retrieve the message from the comment text
		String commentBody = recordingManager.getCommentBody(id);

		shareIntent.setType(mimeType);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(receivedFile));

		if (!"".equals(commentSubject)) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, commentSubject);
		}
		
		if (!"".equals(commentBody)) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, commentBody);
		}

		// If starting the chooser throws, a long toast tells the user to share with another
		// program.
		try {
			startActivity(Intent.createChooser(shareIntent, appRes
					.getString(R.string.share_recording)));
		} catch (Exception e) {
			// Handle the case where the recording cannot be shared
			String errorMessage = appRes
					.getString(R.string.failed_to_share)
					+ "!"
					+ "\n"
					+ appRes.getString(R.string.please_use_external_program);
			Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * runOnUiThread posts the two runnables in this order, so the title and message are set before
	 * ShowErrorRunnable runs. When called on the UI thread, each runnable runs at once, in the
	 * same order.
	 */
	final void raiseError(final String msg)
	{
		// The title and message are set and the dialog is shown on the UI thread, so raiseError
		// can be called from worker threads.
		runOnUiThread(new Runnable() {
			public void run() {
				msgDialog.setTitle(appRes.getString(R.string.error));
				msgDialog.setMessage(msg);
			}
		});
		runOnUiThread(new ShowErrorRunnable(this));
	}

	/**
	 * Runs on the calling thread: the progress dialog is shown, the recording is deleted
	 * synchronously with the given cloud and local flags, the notification is refreshed, and the
	 * screen closes.
	 */
	final void deleteActions(boolean cloudDelete, boolean localDelete)
	{
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(appRes
				.getString(R.string.deleting) + "...");
		progressManager.show(progressDialog);
		
		//Delete
		recordingManager.deleteRecording(recordingEntry, cloudDelete, localDelete);				
		//Refresh notification
		recordingManager.refreshNotification();
		//Close activity
		finish();
	}

	// Delete the recording
	public void deleteRecording() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		
		// String.format with no arguments still interprets any % sequence in the resource text.
		String deleteText = String.format(
				appRes.getString(R.string.are_you_sure_delete_recording));

		builder.setCancelable(true);

		// A recording in the cloud gets three choices (delete both copies, delete the local copy
		// only, or cancel); otherwise a yes/cancel pair deletes the local copy.
		if (recordingEntry.isInCloud())
		{
			deleteText = String.format(
					appRes.getString(R.string.delete_recording_dropbox_and_device));
			
			builder.setPositiveButton(appRes.getString(R.string.yes),
					new DeleteAllListener(this));
						
			builder.setNeutralButton(appRes.getString(R.string.local_only),
					new DeleteLocalOnlyListener(this));

			builder.setNegativeButton(appRes.getString(R.string.cancel), new CancelDeleteListener(this));
		}
		else
		{
			deleteText = String.format(
					appRes.getString(R.string.delete_this_recording));

			builder.setPositiveButton(appRes.getString(R.string.yes),
					new DeleteLocalListener(this));
						
	        builder.setNegativeButton(appRes.getString(R.string.cancel), new CancelLocalDeleteListener(this));
		}
		
		builder.setMessage(deleteText);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Saves the recording and closes the activity.
	 */
	public void saveRecording() {
		// The recording is identified to the manager by its time, and the screen then closes.
		recordingManager.saveRecording(recordingEntry.getTime());
		finish();
	}

	/**
	 * The argument becomes the internal-player flag of playFile(boolean, boolean), and the
	 * original path is used, not the .tmp copy.
	 */
	public void playFile(boolean toTempDir) {
		playFile(false, toTempDir);
	}

	/**
	 * Plays the .tmp copy, passing the argument on as the internal-player flag.
	 */
	private void playTmpFile(boolean toTempDir) {
		playFile(true, toTempDir);
	}

	/***
	 * Plays file externally or locally
	 * 
	 * @param tmpFile play the copy in the .tmp dir
	 * @param iternal use the internal player
	 */
	final void playFile(boolean tmpFile, boolean iternal) {
		// Falls back to "video/3gpp" when the extension matches none of the checks below.
		String filePath = path;
		String type = "video/3gpp";

		if (tmpFile) {
			filePath = getTmpPath();
		}

		Intent intent;
		Uri uri = PendingRecord.toUri(filePath);

		if (iternal) {
			openInternalPlayer(filePath);
		} else {
			String extStr = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());
			MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extStr.toLowerCase());

			// Launch intent to play the recording externally
			intent = new Intent(Intent.ACTION_VIEW);

			File file = new File(filePath);

			// Substring matching picks the type; for example "wav" gives "audio/wav", and "mp4"
			// keeps "video/3gpp".
			if (extStr.toLowerCase().contains("3gp"))
				type = "video/3gpp";
			else if (extStr.toLowerCase().contains("amr"))
				type = "audio/amr";
			else if (extStr.toLowerCase().contains("wav"))
				type = "audio/wav";

			intent.setDataAndType(Uri.fromFile(file), type);
			// If no app can open the file, a long toast suggests using an external player.
			try {
				startActivity(intent);
			} catch (Exception e) {
				// Handle the case where the recording cannot be opened
				String errorMessage = appRes
						.getString(R.string.failed_to_play)
						+ "!"
						+ "\n"
						+ appRes.getString(R.string.please_use_external_player);
				Toast.makeText(getBaseContext(), errorMessage,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Downloads from cloud
	 */
	final void downloadFromCloud() {
		// The progress task is shown first, and the download runs on a new thread.
		upd = new ProgressTask(this, this, appRes
				.getString(R.string.downloading) + "...");
		progressManager.show(upd);
		new Thread(new DownloadFromCloudRunnable(this)).start();
	}

	private String tmpDirPath;
	boolean tmpDownloaded;

	/**
	 * Creates the .tmp dir, or clears it if it exists.
	 */
	final void prepareTmpDir() {
		// A new directory gets a ".nomedia" file, while an existing one keeps ".nomedia" and loses
		// every other entry. File.delete fails on a subdirectory that is not empty.
		File tmpDir = new File(tmpDirPath);

		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
			// Create hidden file so gallery apps will not reveal the tmp media files
			File nomediaFile = new File(String.format("%s/%s", tmpDirPath,
					".nomedia"));
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
				Log.e("NewRecordingDetailsActivity",
						"Failed to create '.nomedia' file", e);
			}
		} else {
			for (String child : tmpDir.list()) // Remove all previous files
			{
				if (!child.equals(".nomedia")) {
					new File(String.format("%s/%s", tmpDirPath, child)).delete();
				}
			}
		}
	}

	/**
	 * Gives, for example, "/sdcard/CallRecordings/.tmp/" followed by the file name; tmpDirPath
	 * must already have been set by load.
	 */
	final String getTmpPath() {
		return String.format("%s/%s", tmpDirPath, recordingEntry.getFileName());
	}

	/***
	 * Plays the file from cloud (download original from dropbox)
	 * 
	 * @param toTmp
	 */
	final void playFromCloud(boolean toTmp) {
		// The progress task is shown before the download thread starts; toTmp is passed to the
		// runnable.
		upd = new ProgressTask(this, this, "Downloading...");
		progressManager.show(upd);
		new Thread(new PlayFromCloudRunnable(this, toTmp)).start();
	}

	/**
	 * Plays this recording.
	 */
	public void playThisRecording(boolean toTempDir) {
		String errorMessage;

		try {
			// playRecording declares no checked exceptions; these keep the handlers compilable
			if (false) {
				throw (DropboxException) null;
			}
			if (false) {
				throw (FileNotFoundException) null;
			}
			playRecording(toTempDir);
		} catch (DropboxException e) {
			// Each handler logs the failure and shows the error dialog through raiseError.
			Log.e("AutoCallRecorderLog",
					"Something went wrong while downloading.");
			// Show dialog with error info
			raiseError(appRes.getString(R.string.failed_to_download_recording));
			
			errorMessage = appRes
					.getString(R.string.something_went_wrong_while_downloading);
			Toast.makeText(NewRecordingDetailsActivity.this,
					errorMessage, 0);

		} catch (FileNotFoundException e) {
			raiseError(appRes.getString(R.string.cant_find_recording));
			Log.e("AutoCallRecorderLog", "File not found.");

			errorMessage = appRes.getString(R.string.cant_find_recording);
			Toast.makeText(NewRecordingDetailsActivity.this,
					errorMessage, 0);
		}
	}

	/**
	 * Plays locally when Dropbox is not linked, the recording is not in the cloud, or a local copy
	 * exists. Example: linked, in the cloud, not local and tmpDownloaded false waits for a
	 * connection before playing; with tmpDownloaded true, playFromCloud starts immediately.
	 */
	public void playRecording(boolean toTempDir) {
		if (!dbm.isLinked() || !recordingEntry.isInCloud() || recordingEntry.isLocal()) //Play local
		{
			playFile(toTempDir);	
		}
		else
		{
			if (!tmpDownloaded)
			{ //Download first
				netMgr.runWhenConnected(new PlayAfterNetCheck(this, toTempDir));
			}
			else //File already exists in .tmp
			{
				playFromCloud(toTempDir);
			}
		}
		
	}

	/**
	 * This will dial the number that was passed along with the recording.
	 */
	final void callContact() {
		// The entry is refreshed before the number is read. ACTION_DIAL opens the dialer with the
		// number filled in and does not place the call.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String str = getResources().getString(R.string.call);
		builder.setTitle(str);

		recordingEntry.refresh();

		recordingEntry.getPhoneNumber();

		String call = "tel:" + recordingEntry.getPhoneNumber();
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(call));
		startActivity(intent);
	}
}
