package cloud;

import android.app.ProgressDialog;

import com.solsalia.callrecordercore.RecordingEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * CloudUtils treats getCloudType 0 as Dropbox and 1 as Google Drive, the numbering
 * TranscriptFactory uses.
 */
public interface RecordingAccount {
	int getCloudType();
	boolean isLinked();
	void logout();
	void close();
	boolean isAvailable();
	boolean isConnected();
	boolean isAuthenticated();
	boolean isBusy();
	void startAuth();
	void sync();
	void delete(RecordingEntry recording) throws CloudException;
	void upload(RecordingEntry item) throws CloudException;
	void uploadAll(List<RecordingEntry> items) throws CloudException;
	void download(RecordingEntry item,File target, boolean openPlayer,ProgressDialog pd) throws CloudException,FileNotFoundException;
	void updateRecording(RecordingEntry recording, Object metadata) throws CloudException;
	List<RecordingEntry> listRecordings() throws CloudException; 
	
}
