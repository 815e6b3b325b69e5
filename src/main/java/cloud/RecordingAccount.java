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
	// signed in, or signed in before and needing a new login
	boolean isAvailable();
	// loads the stored session (on resume and before each sync); never unlinks
	void ensureInitialized();
	// the user's sign-out: unlinks the account
	void signOut();
	// signed in
	boolean isAuthenticated();
	boolean isSupported();
	boolean isLoginRequired();
	// takes the result of a finished sign-in screen; true when linked
	boolean tryLink();
	void startAuthentication();
	void onCleanup() throws CloudException;
	void delete(RecordingEntry recording) throws CloudException;
	void upload(RecordingEntry item, Object owner) throws CloudException;
	void saveMetadata(List<RecordingEntry> items) throws CloudException;
	void download(RecordingEntry item,File target, boolean openPlayer,ProgressDialog pd) throws CloudException,FileNotFoundException;
	void syncFile(RecordingEntry recording) throws CloudException;
	List<RecordingEntry> listFiles() throws CloudException; 
	
}
