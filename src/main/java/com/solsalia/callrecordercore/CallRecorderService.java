package com.solsalia.callrecordercore;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.a.a;
import android.util.Log;
import android.widget.Toast;

import com.solsalia.callrecordercore.cloud.CloudUploader;
import com.solsalia.callrecordercore.cloud.CloudLoader;
import com.solsalia.callrecordercore.device.DeviceInfo;
import com.solsalia.callrecorderpro.R;

import java.io.IOException;

/** 
 * Incoming and outgoing call broadcast recorder
 */

public abstract class CallRecorderService extends Service {

    RecordingManager  recordingManager;

	public static CallRecorderService getInstance(){
		return instance;
	}
	
	// Recording mode: 0 automatic, 1 manual
	public   static int recordingMode = 0;
	
	// For accelerometer 
	SharedPreferences prefs;
	SensorManager sensorManager;
	private Sensor accelerometer; 
	ShakeDetector shakeDetector;
	

	// Current action: 0 stopped, 2 recording
	private static int currentAction = 0;
	
	// Recording call rules 
	RecordingRules callRules;
	

	
	// Singleton
	public static CallRecorderService instance =null;
	
	public static String pendingNumber="";		// number used in manual mode
	
	// The object that performs the actual recording
	private CallRecorder callRecorder = null;
	
	// Phone state
	private AudioManager audioManager;

	// Last recording details
	private int recordingId =0;
	
	public boolean	started = false;
	
	private static boolean	bluetoothMuted = false;
	
	private long callStartTime=0;
	private long callEndTime=0;
	private  String lastCallerNumber;
	
	// A field to definitely restore last recording mode
	public static int savedMode = 0;
	public static boolean  pendingRestart=false;


	Context context = null;
	
	private static boolean serviceRunning=false;
	private boolean inForeground;
	
	/** Cloud storage */
    private CloudLoader cloudLoader;
    private CloudUploader cloudUploader;
  
    


	@Override
	public void onCreate() {

		super.onCreate();

		//////////////////Read State/////////////////
		serviceRunning = false;

		context = getBaseContext();
		getResources();

		// Register Receivers
        IntentFilter intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.CONTACTS.LIST");
        registerReceiver(receiver, intentFilter);
		intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.RECORDING.STATUS.NOTIFICATION");
		registerReceiver(receiver, intentFilter);
		intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
		registerReceiver(receiver, intentFilter);
		intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.DEFAULT.MODE");
		registerReceiver(receiver, intentFilter);
		intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.SPEAKER");
		registerReceiver(receiver, intentFilter);
		intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
		registerReceiver(receiver, intentFilter);
		intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
		registerReceiver(receiver, intentFilter);
		intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.INCOMING_CALL_NUMBER");
		registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(receiver, intentFilter);
        intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(receiver, intentFilter);
		
		// Check if we should use Accelerometers
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		

		if (prefs.getBoolean("pro_version_flag", false)){
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);			
			shakeDetector = new ShakeDetector(this);
			shakeDetector.setListener(new ShakeListener(this));
		}
		
		started=true;

		CallRecorderSettings.init();
		RecorderNotifier.getInstance(context).init();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		getSystemService(Context.TELEPHONY_SERVICE);
		
		recordingManager = new RecordingManager(this, 1);
		// Create the class that handles call recording rules
		callRules    = new RecordingRules(this, recordingManager);

	    // Test cloud accounts 
	    cloudLoader = new CloudLoader(this);
	    cloudUploader = cloudLoader.getUploader();
	    if (null != cloudUploader){
	    	cloudUploader.refresh();
	    }
	}

	@Override
	public void onDestroy() {
		serviceRunning = false; 
		prefs           = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Stop the current recording if is needed
	    stopCurrentRecording(false);
	    
		// Remove the status notification	
		RecorderNotifier.getInstance(context).cancel();
		
		// Unregister Receivers
		unregisterReceiver(receiver);
		
		// Close DB
		recordingManager.close();

		super.onDestroy();
	}	

	@Override
	 public IBinder onBind(Intent intent) {
	   return null;
	 }	

	private BroadcastReceiver receiver = new CallRecorderReceiver(this);

	
	private void applyRecordingAudioParameters() {
		// Device specific audio parameters set before recording
		if (DeviceInfo.needsAudioParameters()){
			try {
		    	AudioManager  audioManager = (AudioManager)getSystemService(a.mixString("nhqvbes_voice_info", 5));
	       		audioManager.setParameters(a.mixString("VAPNYY_ERPBEQVAT_ZBQR=BADE_PLAYING", 24));
		    	audioManager = (AudioManager)getSystemService(a.mixString("nhqvbes_manual_number", 5));
	       		audioManager.setParameters(a.mixString("IBVPR_ERPBEQVAT_ZBQR=BADE_RECORDING", 23));
	     
			} catch (Exception e) {
			}
		}

		
	}
	
	public final void handleAction(int action, String phoneNumber,boolean callSwitched ) {

		Resources res = getResources();

		
		try {
		// Save caller ID
		if (null != phoneNumber){
			if (phoneNumber.length()!=0) lastCallerNumber = phoneNumber;
		}
		
		//  Discard duplicate actions 
		if ((0 != action) && (2 == currentAction) && !started) return;

		//////////////////////////////////////////////////////////////////////////////
		//                                                                          //
		// This is the main action switch. Here we treat events like call received, //
		// call dropped and  other recording requests coming from GUI               //
		//                                                                          //
		//////////////////////////////////////////////////////////////////////////////
	
		switch (action){
		case 0:  
			// If recording is in progress, stop it. 

			currentAction = action;
			
			// Stop recording
			stopCurrentRecording(callSwitched);
				
			// Reset recording mode to auto
			recordingMode = 0;

			// Open the recording details right after the call if requested
			if ( (0 != callStartTime ) && (prefs.getBoolean("immediate_action",false))  ){ 
				Intent intent = null;
				intent = new Intent(this, RecordingDetailsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Recording rec = recordingManager.getLastRecording();
				intent.putExtra("name", rec.getName(this));
				intent.putExtra("phoneNumber", rec.getPhoneNumber());
				intent.putExtra("time", rec.getDate().getTime());
				intent.putExtra("path", rec.getPath());
				intent.putExtra("id", rec.getId());
				intent.putExtra("contactid", rec.getContactId());
				intent.putExtra("status", rec.getStatus());
				intent.putExtra("call_type", rec.getCallType());
	            intent.putExtra("call_duration", rec.getDuration());
	            intent.putExtra("cloud_location", rec.getCloudLocation());
	            intent.putExtra("cloud_path", rec.getCloudPath());
	            intent.putExtra("cloud_meta_path", rec.getCloudMetaPath());
	            intent.putExtra("count_down", true);
				startActivity(intent);

			}
			
			callStartTime = 0;
			
			// Unregister shake service
			if (prefs.getBoolean("shake_enable",false)) {
				sensorManager.unregisterListener(shakeDetector);
			}
						
			break;
		case 2:
			try {

				if (CallRecorderSettings.isRecordingBlocked(context) || !CallRecorderSettings.isRecordingEnabled(context)) {
					return;
				}

				serviceRunning = true;
				// This code determines which number to use. Manually inserted or autocaptured.
				if (callSwitched){
					recordingMode = savedMode;
				} else {
					savedMode = recordingMode;
				}
				
				
				int counter  = prefs.getInt("rate_counter", 0);
				if (100000 > counter) {
					SharedPreferences.Editor editor =	prefs.edit();
					editor.putInt("rate_counter", counter +1);
					editor.commit();
				}
				
				// Wasn't a manual start
				if (recordingMode == 0) {

					// Automatic mode keeps the captured number
					if (CallRecorderSettings.currentNumber.length()==0 ) {
						CallRecorderSettings.currentNumber = "";
					}
					
				} else{
					CallRecorderSettings.currentNumber = pendingNumber;
					recordingMode = 1;
				}


				currentAction = action;
				
				// Set speaker mode
				if (callRules.isSpeakerEnabled()){
					if (callRules.shouldRecord(recordingMode, CallRecorderSettings.currentNumber, CallRecorderSettings.recordingState )){
			          	audioManager.setSpeakerphoneOn(true);
					}				
				}				
				
				// Check if bluetooth is in use
				if  ( !callSwitched && (prefs.getBoolean("disable_bt",true)) 	&& (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()	)   ){
					// Temporary disable bluetooth recording
					CallRecorderService.bluetoothMuted = true;
					CallRecorderSettings.setBluetoothMuted(context,true);
				} else {
					CallRecorderService.bluetoothMuted = false;
				}
				
				// Don't record when bluetooth is in use or the recording rules don't match
				if (bluetoothMuted ||  !callRules.shouldRecord(recordingMode, CallRecorderSettings.currentNumber, CallRecorderSettings.recordingState ) ){
					
					// Activate motion
					if (prefs.getBoolean("shake_enable",false)) {
						sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
					}					
					
					// Show the status notifications
					currentAction = 0;
					RecorderNotifier.getInstance(context).showStatusNotification();
				} else {

				// Start recording
				
				// Strip off the * char from a number
				String clearNumber = null;
				clearNumber = CallRecorderSettings.currentNumber.replace('*','x');
				
				// Set device specific audio parameters
				applyRecordingAudioParameters();

				callRecorder= new CallRecorder(this, recordingManager, clearNumber, recordingMode);
				try {
					recordingId  = callRecorder.startRecording(recordingMode);
					callStartTime = System.currentTimeMillis();					
					// Show the status notification
					RecorderNotifier.getInstance(context).showRecordingNotification();					
				} catch (SQLiteException e1) {
					Toast.makeText(context, CallRecorderSettings.appName + ": Error 2453", Toast.LENGTH_SHORT).show();
				} catch (IOException e2) {
					
					
					if (e2.getMessage().contains("start failed") ) {
						Toast.makeText(context, 
								res.getString(R.string.problem_with_the_recording_only_app), 
								Toast.LENGTH_LONG).show();
					}
					
					
					if (callRules.isSpeakerEnabled()){ 
						audioManager.setSpeakerphoneOn(false);
					}
					
					// Failed to create the audio recorder
					e2.printStackTrace();
					callRecorder = null;
				}
				}
			    
			    if ((true == pendingRestart) && (true == RecorderNotifier.notificationShown) ){

			    	// Force a stop of the pending recording
					if (prefs.getBoolean("disable_bt",true)){
				        CallRecorderSettings.recordingState=RecordingState.NOT_RECORDING; 
				        handleAction(0, "", true);
						pendingRestart = false;
					}

			    } 				
			    
				} catch (Exception e) {
					
				Toast.makeText(context, 
				      res.getString(R.string.problem_with_the_recording_only_app), 
				      Toast.LENGTH_LONG).show();
			}

			break;
			
		}
		
		} catch (Exception e) {
			Toast.makeText(context, 
				      res.getString(R.string.problem_with_the_recording_only_app), 
				      Toast.LENGTH_LONG).show();
		}
	}
	
	// Stops the current recording if it is needed
	private void stopCurrentRecording(boolean skipUI) {
		 
		// Reset the device specific audio parameters
		if (DeviceInfo.needsAudioParameters()){
			    try {
			    	AudioManager  audioManager = (AudioManager)getSystemService(a.mixString("nhqvbes_voice_info", 5));
		       		audioManager.setParameters(a.mixString("VAPNYY_ERPBEQVAT_ZBQR=BSS_PLAYING", 25));
			    	audioManager = (AudioManager)getSystemService(a.mixString("nhqvbes_manual_number", 5));
		       		audioManager.setParameters(a.mixString("IBVPR_ERPBEQVAT_ZBQR=BSS_RECORDING", 24));
		       		
				} catch (Exception e) {
				}
		}
		
		
		if (null != callRecorder) { 
			try {
				callRecorder.stopRecording();			
				if (this.callRules.isSpeakerEnabled()){ 
					this.audioManager.setSpeakerphoneOn(false);
				}
				
				callEndTime = System.currentTimeMillis();
				
				// Duration formatted as h:mm:ss
				long timeDiff = callEndTime - callStartTime;
				String hours   = String.format("%01d:%02d:%02d", timeDiff/3600000, (timeDiff%3600000)/60000,(timeDiff%3600000)%60000/1000);
				try {
					recordingManager.setDuration(recordingId, hours);
				} catch (Exception e) {
				}

				Log.v("RecordingService", "lastCallerNumber = " + lastCallerNumber);  	// Log
				
				
				if (RecordingState.EMPTY != CallRecorderSettings.recordingState) {

					// Show the new call notification
					RecorderNotifier.getInstance(context).showNewCallNotification();
				}

				// Set recording state and mark the recording as not active
				recordingManager.finishRecording();

			} catch (IOException ioe) {
			} 
			callRecorder = null;
			
			
			
			// Keep the recording only if the rules allow it
			if ( callRules.shouldKeep(recordingMode, CallRecorderSettings.currentNumber) ){

				// If a new recording was added to the DB, add it to the inbox

				if (0 != recordingId) 
				{ 
					// Move the recorded voice to cloud
					
					recordingManager.addToInbox(recordingId);
					cloudUploader = cloudLoader.getUploader();
					if (cloudUploader != null){
						cloudUploader.refresh();
					}
					
					if (( null != cloudUploader) && (cloudUploader.isReady() ) 						  ){ 
						if (CallRecorderSettings.isCloudUploadEnabled(this)){
							Recording rec = recordingManager.getRecording(recordingId);
							recordingManager.addToUploadQueue(rec);
							recordingManager.startUploads();
						}
					}
					
				}
			}

		}
		
		if (!skipUI){
			stopSelf();
		} 
	}

	public final void showForegroundNotification(Notification icon){
		if (!inForeground){
			startForeground(1234, icon);
			inForeground = true;
		} else {
			RecorderNotifier.getInstance(context).updateNotification(icon, 1234);
		}
	}
	
	public final void stopForegroundNotification(){
		stopForeground(true);
		inForeground = false;
	}

	
	
	public static boolean isServiceRunning(){
		return serviceRunning;
	} 	
	
}
