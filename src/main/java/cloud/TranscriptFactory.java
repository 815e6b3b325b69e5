/*
 * Creates the RecordingAccount for the cloud service the user chose, reading that choice from
 * default shared preferences. The type is cached in a static field shared by all instances, so
 * after the first lookup or a setServiceType call every factory returns the same kind of service
 * for the rest of the process.
 */
package cloud;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.dropbox.DropboxService;
import com.solsalia.callrecordercore.cloud.gdrive.GoogleDriveCloudService;

public class TranscriptFactory {
	private Context context;
	/**
	 * -1 means not yet known; a stored -1 leaves it unresolved, so preferences are read again on
	 * the next call.
	 */
	private static int cloudServiceType=-1;
	
	public TranscriptFactory(Context context){
		this.context=context;
	}
	
	
	public RecordingAccount createService(){
		int serviceType=getServiceType();
		RecordingAccount result=null;
		// 0: Dropbox, 1: Google Drive
		switch (serviceType) {
		case 0:
			result=new DropboxService(context);
			break;
		case 1:
			result=new GoogleDriveCloudService(context);
		default:
			break;
		}
		
		if(result!=null){
			return result;
		}
		
		return null;
	}
	
	public int getServiceType(){
		if(cloudServiceType < 0){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if(prefs.contains("cloud-service-type")){
				cloudServiceType=prefs.getInt("cloud-service-type", -1);
			}
			else if (!prefs.getString("dropbox_auth_key", "").equals("")) {
				setServiceType(0);
			}
		}
		return cloudServiceType;
	}


	public void setServiceType(int type) {
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("cloud-service-type", type);
		editor.commit();
		cloudServiceType=type;
	}
}
