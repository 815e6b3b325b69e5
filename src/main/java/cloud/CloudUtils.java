/*
 * Sends the user to the cloud settings screen for the right service. openCloudSettings builds a
 * RecordingAccount through TranscriptFactory and opens the Dropbox or Google Drive settings for an
 * authenticated account, then for an explicit login action, then for an account needing a new
 * login, setting auto-login in the login cases. Otherwise it shows a service chooser when feature
 * 1 is enabled, or else opens the Dropbox screen. getCloudName uses the same account checks to
 * name the linked service, and serverFromSetting builds a server object from a class named in a
 * system property.
 */
package cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.solsalia.callrecordercore.cloud.CloudSettingsActivity;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecorderpro.R;
import com.google.android.gms.common.GooglePlayServicesUtil;

import app.recordings.CloudServiceAdapter;
import device.DeviceInfo;

public class CloudUtils {

	/**
	 * List order matters: position 0 is Dropbox and 1 is Google Drive, and onClick switches on
	 * that index.
	 */
	private static Dialog createCloudDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final String[] items=new String[]{context.getResources().getString(R.string.dropbox),context.getResources().getString(R.string.gdrive)};
		
    	builder.setTitle(R.string.select_cloud_service);
    	builder.setAdapter(new CloudServiceAdapter(context, R.id.text1, items,new Integer[]{R.drawable.dropbox,R.drawable.gdrive32}),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent=new Intent(context,CloudSettingsActivity.class);
						switch(which){
						
						case 0:
							intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
							AppSettings.startActivitySafely(context, intent,"Utils");

							break;
						
						case 1:
							int servicesAvailability = GooglePlayServicesUtil
									.isGooglePlayServicesAvailable(context);

							// Google Drive is refused below SDK 11 before Play services are
							// consulted.
							if (DeviceInfo.getSdkVersion() < 11) {
								buildUnsupportedDialog().show();
							}
							else if (servicesAvailability != 0) {

								// Only user-recoverable Play services errors show a dialog; other
								// non-zero results show nothing.
								if (GooglePlayServicesUtil
										.isUserRecoverableError(servicesAvailability)) {
									try {
										// The cast requires context to be an Activity; any
										// exception, including a failed cast, falls back to the
										// app's own error dialog.
										GooglePlayServicesUtil.getErrorDialog(servicesAvailability,
												(Activity) context, 0)
												.show();
									} catch (Exception ex) {
										Log.e("Utils","Failed to display google services error dialog",ex);
										buildPlayServicesErrorDialog()
												.show();
									}
								}
							
							}
							else{
								intent.setAction("com.solsalia.audiorecorder.cloud.GDRIVE");	
								AppSettings.startActivitySafely(context, intent,"Utils");

							}
							
							break;
						}
						
					}


					private Dialog buildPlayServicesErrorDialog() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
						builder.setMessage(R.string.google_play_services_error);

						builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int button) {
                                    // Nothing to do
                                }
                            });
						AlertDialog alert = builder.create();
						return alert;
					}
					
					private Dialog buildUnsupportedDialog() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
						builder.setMessage(R.string.gdrive_unsupported_message);

						builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int button) {
                                    // Nothing to do
                                }
                            });
						AlertDialog alert = builder.create();
						return alert;
					}
				});
    	return builder.create();

	}
	
	/**
	 * With no action, only the stored account or the chooser decides which screen opens.
	 */
	public static void openCloudSettings(Context context){
		openCloudSettings(context,null);
	}

	/**
	 * The cloud server a system property names: a class with a Context constructor standing in for
	 * the server on this machine (the SDK's transport). Without the property, null: the SDK's own.
	 */
	public static Object serverFromSetting(Context context, String property) {
		String name = System.getProperty(property);
		try {
			// The application context is passed rather than the caller's, so the new object holds
			// no reference to an Activity.
			return name == null ? null : Class.forName(name).getConstructor(Context.class).newInstance(context.getApplicationContext());
		} catch (ReflectiveOperationException e) {
			// A property naming a class that is missing or has no public Context constructor
			// throws instead of falling back to the default.
			throw new IllegalStateException("No cloud server " + name, e);
		}
	}
	
	/**
	 * Returns an empty string when there is no account or it is not authenticated; an account that
	 * only needs a new login is not named.
	 */
	public static String getCloudName(Context context) {
		TranscriptFactory transcriptFactory = new TranscriptFactory(context);
		RecordingAccount transcript;
		transcript=transcriptFactory.createService();
		if(transcript!=null && transcript.getCloudType()==0 && transcript.isAuthenticated()){
			return "Dropbox";
		}
		else if(transcript!=null && transcript.getCloudType()==1 && transcript.isAuthenticated()){
			return "Google drive";
		}
		return "";
	}

	public static void openCloudSettings(Context context,String action){
		// A null context returns without opening anything.
		if(context==null){
			return;
		}
		
		Intent intent=new Intent(context,CloudSettingsActivity.class);
		TranscriptFactory transcriptFactory = new TranscriptFactory(context);
		RecordingAccount transcript;
		transcript=transcriptFactory.createService();
		// An authenticated account takes priority over any requested action.
		if(transcript!=null && transcript.getCloudType()==0 && transcript.isAuthenticated()){
			intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");	
			AppSettings.startActivitySafely(context, intent,"Utils");
			
		}
		else if(transcript!=null && transcript.getCloudType()==1 && transcript.isAuthenticated()){
			intent.setAction("com.solsalia.audiorecorder.cloud.GDRIVE");	
			AppSettings.startActivitySafely(context, intent,"Utils");
			
		}
		else if(action!=null && action.equals("cloud.dropbox.login")){
			intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");
			intent.putExtra("auto-login",true);
			AppSettings.startActivitySafely(context,intent,"Utils");
		}
		else if(action!=null && action.equals("cloud.gdrive.login")){
			intent.setAction("com.solsalia.audiorecorder.cloud.GDRIVE");
			intent.putExtra("auto-login",true);
			AppSettings.startActivitySafely(context,intent,"Utils");
		}
		else if(transcript!=null && transcript.getCloudType()==0 && transcript.isLoginRequired()){
			intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");	
			intent.putExtra("auto-login",true);
			AppSettings.startActivitySafely(context, intent,"Utils");
		}
		else if(transcript!=null && transcript.getCloudType()==1 && transcript.isLoginRequired()){
			intent.setAction("com.solsalia.audiorecorder.cloud.GDRIVE");	
			intent.putExtra("auto-login",true);
			AppSettings.startActivitySafely(context, intent,"Utils");
		}
		else if(RecordSettings.getSettings().isFeatureEnabled(context,1)){
			Dialog d=createCloudDialog(context);
			d.show();
		}
		else{
			intent.setAction("com.solsalia.audiorecorder.cloud.DROPBOX");	
			
			AppSettings.startActivitySafely(context, intent,"Utils");
			
		}
}

}
