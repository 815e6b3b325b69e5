package com.solsalia.callrecordercore;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.recordings.AudioRecorder;
import app.recordings.RecordingEvents;
import com.solsalia.callrecorderpro.R;

import java.io.IOException;

/** 
 * Incoming and outgoing call broadcast recorder. The phone state receiver starts it (as the
 * flavour's subclass) with the "state" and "number" extras of each call state change.
 */

public abstract class CallRecorderService extends Service {

    CallDatabase  recordingManager;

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

	public static String currentNumber="";		// number of the current call
	
	// The object that performs the actual recording
	private AudioRecorder callRecorder = null;
	
	// Phone state
	private AudioManager audioManager;

	// Last recording details
	private int recordingId =0;
	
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
	private Notification foregroundNotification;

	// Last phone state, and the direction of the call: 0 incoming, 1 outgoing
	private String callState = TelephonyManager.EXTRA_STATE_IDLE;
	private int callDirection = 0;
    


	@Override
	public void onCreate() {

		super.onCreate();

		//////////////////Read State/////////////////
		serviceRunning = false;
		// Cleared in onDestroy, so getInstance returns null while the service is not running.
		instance = this;

		context = getBaseContext();
		getResources();

		// Register Receivers of the app's local broadcasts
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
		broadcastManager.registerReceiver(receiver, intentFilter);
		intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
		broadcastManager.registerReceiver(receiver, intentFilter);
		intentFilter = new IntentFilter("solsalia.callrecorder.custom.intent.REC_SETTINGS_UPDATE");
		broadcastManager.registerReceiver(receiver, intentFilter);
		
		// Check if we should use Accelerometers
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Shake to record is a pro feature
		if (RecordSettings.getSettings().isLicensed()){
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);			
			shakeDetector = new ShakeDetector(this);
			shakeDetector.setShakeListener(new ShakeDetector.ShakeListener() {
				public void onShake() {
					toggleManualRecording();
				}
			});
		}

		RecordingNotification.getInstance().reset();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		getSystemService(Context.TELEPHONY_SERVICE);
		
		recordingManager = new CallDatabase(this, 1);
		// Create the class that handles call recording rules
		callRules    = new RecordingRules(this, recordingManager);
	}

	@Override
	public void onDestroy() {
		serviceRunning = false; 
		prefs           = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Stop the current recording if is needed
	    stopCurrentRecording(true);
	    
		// Remove the status notification	
		RecordingNotification.getInstance().stop(context);
		
		// Unregister Receivers
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// The detector and sensorManager exist only in the licensed case.
		if (shakeDetector != null) {
			sensorManager.unregisterListener(shakeDetector);
		}
		
		// Close DB
		recordingManager.close();

		instance = null;
		super.onDestroy();
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started through startForegroundService, so it goes to the foreground at once
		if (!inForeground) {
			// A service started with startForegroundService must call startForeground soon, so
			// this happens before any intent is handled.
			startForegroundNotification(buildServiceNotification());
		}

		String action = (intent != null) ? intent.getAction() : null;
		if ("solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE".equals(action)) {
			// Between calls the service stays only while it runs in the background
			if (!AppSettings.isBackgroundServiceRunning(this) && TelephonyManager.EXTRA_STATE_IDLE.equals(callState)) {
				stopSelf();
			}
		} else if (intent != null && intent.hasExtra("state")) {
			onCallState(intent.getStringExtra("state"), intent.getStringExtra("number"));
		}
		// Not recreated after being killed; the next call state change starts it again.
		return START_NOT_STICKY;
	}

	/**
	 * Follows the phone state: a call that rings before it goes off-hook is incoming; one that
	 * goes off-hook from idle, or comes as "OUTGOING" from the outgoing call broadcast, is
	 * outgoing. Recording starts off-hook and stops when the phone is idle again.
	 */
	private void onCallState(String state, String number) {
		// An empty or null number keeps the number already captured, since later state changes of
		// a call may arrive without it.
		if (null != number && number.length() != 0) currentNumber = number;

		// Only marks the direction and returns before callState changes, so the following off-hook
		// still compares against the earlier state.
		if ("OUTGOING".equals(state)) {
			callDirection = 1;
			return;
		}
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			callDirection = 0;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			// Off-hook straight from idle means no ringing was seen, so the call is outgoing;
			// off-hook after ringing keeps direction 0.
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(callState)) callDirection = 1;
			// A repeated off-hook in the same call does not start a second recording.
			if (!TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)) {
				callState = state;
				handleAction(2, currentNumber, false);
			}
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// Stop runs before currentNumber is cleared, because stopCurrentRecording checks
			// shouldKeep against currentNumber; clearing the message lets the next outgoing call
			// fill it in again.
			callState = state;
			handleAction(0, currentNumber, false);
			currentNumber = "";
			RecordSettings.message = "";
			return;
		}
		callState = state;
	}

	/**
	 * Starts or stops a recording by hand during a call: the manual recording dialog, the
	 * notification's button and a shake all send this.
	 */
	private void toggleManualRecording() {
		// Passes true so stopping by hand neither stops the service nor replaces its notification
		// during the call.
		if (null != callRecorder) {
			stopCurrentRecording(true);
			currentAction = 0;
			// Back to the not-recording notification, with its button to record again
			RecordingNotification.getInstance().onRecordingStarted(this);
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)) {
			// Switching to manual before the start makes case 2 take pendingNumber and save mode
			// 1.
			recordingMode = 1;
			pendingNumber = currentNumber;
			handleAction(2, currentNumber, false);
		}
	}

	@Override
	 public IBinder onBind(Intent intent) {
	   return null;
	 }	

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("solsalia.callrecorder.custom.intent.START.STOP.RECORDING".equals(action)) {
				toggleManualRecording();
			} else if ("solsalia.callrecorder.custom.intent.REC_SETTINGS_UPDATE".equals(action)) {
				callRules.reload();
			} else if ("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION".equals(action)) {
				RecordingNotification.getInstance().removeNewCallNotificationIfDisabled(CallRecorderService.this);
			}
		}
	};
	
	/**
	 * Action 0 stops and 2 starts; any other value only saves the caller ID. callSwitched restores
	 * the saved mode, skips the bluetooth check, the manual controls and the service stop.
	 */
	public final void handleAction(int action, String phoneNumber,boolean callSwitched ) {

		Resources res = getResources();

		
		try {
		// Save caller ID
		if (null != phoneNumber){
			if (phoneNumber.length()!=0) lastCallerNumber = phoneNumber;
		}
		
		//  Discard duplicate actions 
		if ((0 != action) && (2 == currentAction) && null != callRecorder) return;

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
			if ( (0 != callStartTime ) ){ 
				AppSettings.openRecordingDetailsImmediately(this, recordingManager);
			}
			
			// Reset so the next stop opens the details only if a new recording started.
			callStartTime = 0;
			
			// Unregister shake service
			if (shakeDetector != null) {
				sensorManager.unregisterListener(shakeDetector);
			}

			// Close the manual recording controls
			RecordingEvents.getInstance().hide();
			RecordingNotification.getInstance().reset();
						
			break;
		case 2:
			try {

				// The stored rules of this call; in built-in mode (2) the phone's recorder records it
				callRules.reload();
				// Returns before serviceRunning is set, so the flag is raised only when this
				// service handles the recording.
				if (!RecordSettings.isServiceRun(context) || callRules.getModeState().getRecordingMode() == 2) {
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
				// The counter stops at 100000, so it never overflows.
				if (100000 > counter) {
					SharedPreferences.Editor editor =	prefs.edit();
					editor.putInt("rate_counter", counter +1);
					editor.commit();
				}
				
				// Wasn't a manual start
				if (recordingMode == 0) {

					// Automatic mode keeps the captured number
					if (currentNumber.length()==0 ) {
						currentNumber = "";
					}
					
				} else{
					// Manual mode records under the number saved at the manual start, and any
					// restored mode other than 0 is treated as manual.
					currentNumber = pendingNumber;
					recordingMode = 1;
				}


				currentAction = action;
				
				// Set speaker mode
				if (callRules.isSpeakerEnabled()){
					if (callRules.shouldRecord(recordingMode, currentNumber)){
			          	audioManager.setSpeakerphoneOn(true);
					}				
				}				
				
				// Check if bluetooth is in use
				if  ( !callSwitched && (prefs.getBoolean("disable_bt",true)) 	&& (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()	)   ){
					// Temporary disable bluetooth recording
					CallRecorderService.bluetoothMuted = true;
					RecordSettings.setBluetoothMessageFlag(context,true);
				} else {
					CallRecorderService.bluetoothMuted = false;
				}
				
				// Don't record when bluetooth is in use or the recording rules don't match
				if (bluetoothMuted ||  !callRules.shouldRecord(recordingMode, currentNumber) ){
					
					// Activate motion
					if (shakeDetector != null && callRules.getModeState().isShakeEnabled()) {
						sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
					}					
					
					// Show the status notifications: ignored, or waiting for a manual start
					currentAction = 0;
					if (isAutoRecordEnabled()) {
						RecordingNotification.getInstance().showIgnoredNotification(context);
					} else {
						RecordingNotification.getInstance().onRecordingStarted(context);
					}
				} else {

				// Start recording
				
				// Strip off the * char from a number
				String clearNumber = null;
				// For example "*31#555" becomes "x31#555".
				clearNumber = currentNumber.replace('*','x');

				// An outgoing call is stored under the name the accessibility service gave, else the number
				if (callDirection == 1 && RecordSettings.message.length() == 0) {
					RecordSettings.message = clearNumber;
				}

				callRecorder= new AudioRecorder(this, recordingManager, clearNumber, callDirection);
				try {
					recordingId  = callRecorder.startRecording(callDirection);
					// Set only after a successful start, so a failed start leaves 0 and the
					// recording details are not opened when the call ends.
					callStartTime = System.currentTimeMillis();					
					// Show the status notification
					RecordingNotification.active = true;
					RecordingNotification.getInstance().updateNotification(context, true);
					RecordingEvents.getInstance().setRecording(true);
				} catch (SQLiteException e1) {
					Toast.makeText(context, RecordSettings.serviceName + ": Error 2453", Toast.LENGTH_SHORT).show();
				} catch (IOException e2) {
					
					
					if (e2.getMessage().contains("start failed") ) {
						Toast.makeText(context, 
								res.getString(R.string.problem_with_the_recording_only_app), 
								Toast.LENGTH_LONG).show();
					}
					
					
					// Undoes the speakerphone switched on above for this call.
					if (callRules.isSpeakerEnabled()){ 
						audioManager.setSpeakerphoneOn(false);
					}
					
					// Failed to create the audio recorder
					e2.printStackTrace();
					// With no recorder left, the stop path does nothing and a later start is not
					// discarded as a duplicate.
					callRecorder = null;
				}
				}

				// Manual recording controls over the in-call screen
				if (!callSwitched && recordingMode == 0 && callRules.getModeState().isManualControls()) {
					RecordingEvents.getInstance().show(this);
				}
			    
			    if ((true == pendingRestart) && (true == RecordingNotification.active) ){

			    	// Force a stop of the pending recording
					if (prefs.getBoolean("disable_bt",true)){
				        // Passing true stops the recording without updating the notification or
				        // stopping the service mid-call.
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
		
		if (null != callRecorder) { 
			try {
				callRecorder.stopRecording();			
				if (this.callRules.isSpeakerEnabled()){ 
					this.audioManager.setSpeakerphoneOn(false);
				}
				
				callEndTime = System.currentTimeMillis();
				
				// Duration in milliseconds
				long timeDiff = callEndTime - callStartTime;
				try {
					recordingManager.updateDuration(recordingId, (int) timeDiff);
				} catch (Exception e) {
				}

				Log.v("RecordingService", "lastCallerNumber = " + lastCallerNumber);  	// Log
				
				
				if (!callRecorder.getStopResult()) {

					// Show the new call notification
					RecordingNotification.getInstance().showNewCallNotification(context);
				} else {
					// Nothing was heard: tell how to fix the recording
					RecordingNotification.getInstance().showIssueNotification(context);
				}

			} catch (RuntimeException e) {
			} 
			// Cleared even when stopping threw, so the duplicate check does not block the next
			// start.
			callRecorder = null;
			RecordingEvents.getInstance().setRecording(false);
			
			
			
			// Keep the recording only if the rules allow it
			if ( callRules.shouldKeep(recordingMode, currentNumber) ){

				// If a new recording was added to the DB, add it to the inbox

				if (0 != recordingId) 
				{ 
					// Move the recorded voice to cloud
					RecordSettings.triggerCloudSync(this, recordingManager, recordingId);
					recordingManager.updateWidget();
					
				}
			}

		}
		
		// A call that ended stops the service unless it is meant to run in the background.
		if (!skipUI){
			// Between calls the service stays only while it runs in the background
			if (AppSettings.isBackgroundServiceRunning(this)) {
				startForegroundNotification(buildServiceNotification());
			} else {
				stopSelf();
			}
		} 
	}

	public final void startForegroundNotification(Notification icon){
		foregroundNotification = icon;
		// startForeground is called once; later notifications replace it by posting under the same
		// id 1234.
		if (!inForeground){
			// Android 14 requires the type the manifest declares
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				startForeground(1234, icon, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
			} else {
				startForeground(1234, icon);
			}
			inForeground = true;
		} else {
			RecordingNotification.getInstance().postNotification(context, icon, 1234);
		}
	}
	
	/**
	 * Keeps the foreground, with its notification posted again, while a call is recorded or the
	 * service runs in the background; else leaves it, and stops the service between calls.
	 */
	public final void refreshForeground(){
		// Reposts the notification last given to startForegroundNotification.
		if (callRecorder != null || AppSettings.isBackgroundServiceRunning(this)) {
			startForegroundNotification(foregroundNotification);
			return;
		}
		stopForeground(true);
		inForeground = false;
		// Leaves the service running while a call is still in progress.
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(callState)) {
			stopSelf();
		}
	}

	// The notification of the service while no call is being recorded
	private Notification buildServiceNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			RecordingNotification.createChannel(this, "ChannelRecording");
		}
		return new NotificationCompat.Builder(this, "ChannelRecording")
				.setSmallIcon(R.drawable.ic_not_recording)
				.setContentTitle(getString(R.string.call_recorder))
				.setOngoing(true)
				.build();
	}

	// Automatic recording mode, as opposed to manual
	public boolean isAutoRecordEnabled() {
		return !callRules.getModeState().isManualRecordingMode();
	}

	/**
	 * False while the service is not running.
	 */
	public static boolean isCallRecording() {
		return instance != null && instance.callRecorder != null;
	}
	
	public static boolean isServiceRunning(){
		return serviceRunning;
	} 	
	
}
