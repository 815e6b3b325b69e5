/*
 * Saves and restores a local backup of the inbox and saved recording lists as one JSON document in
 * a recs.bak file on external storage. saveBackup creates the backup directory, then writeBackup
 * serializes each RecordingEntry through putRecording, adds the inbox limit, encodes the text by
 * compressionMode and copies it to the file. restoreBackup opens the file from the regular or pro
 * directory, and readBackup decodes it with the same compressionMode, rebuilding both lists
 * through parseRecordings and parseBookmarks and storing the limit and pro flag in fields. The
 * getters and restoreRecLimit read those fields, so they only hold backup data after a successful
 * restoreBackup.
 */
package cloud;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.RecordSettings;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import ui.player.Bookmark;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupManager {

	private Context context;
	/**
	 * Set only by readBackup; null until a backup has been read.
	 */
	private List<RecordingEntry> inboxRecordings;
	private List<RecordingEntry> savedRecordings;
	/**
	 * Limit read from the backup; restoreRecLimit applies it only when it is positive and above
	 * the current setting.
	 */
	private int inboxMaxRecLimit;
	/**
	 * The backup's "pro" flag, which writeBackup takes from RecordSettings.legacyMode.
	 */
	boolean proUser;

	// 0: plain, 1: gzip, 2: base64
	protected int compressionMode = 1;
	public BackupManager(Context context){
		this.context=context;

	}

	/**
	 * An empty or null title is left out, and parseBookmarks then reads that bookmark's title back
	 * as an empty string.
	 */
	private org.json.simple.JSONObject bookmarkToJson(Bookmark bookmark){
		org.json.simple.JSONObject result=new org.json.simple.JSONObject();
		result.put("time",bookmark.getDuration());
		if(bookmark.getTitle()!=null && bookmark.getTitle().length()>0){
			result.put("comment",bookmark.getTitle());
		}
		return result;

	}

	/**
	 * Stores the current setting, not the inboxMaxRecLimit field, so a backup records the limit in
	 * effect when it was written.
	 */
	private void putRecLimit(org.json.simple.JSONObject obj){
		int maxRecs=AppSettings.getInboxMaxRecLimit(context);
		obj.put("inbox_max_rec_limit",maxRecs);
	}

	/**
	 * The file's modification time serves as the backup date; null when no backup file exists in
	 * the chosen directory.
	 */
	public static Date getBackupDate(boolean pro){
		String path=getBackupFile(pro ? getProBackupDir() : getBackupDir());
		File backup=new File(path);
		if(backup.exists()){
			return new Date(backup.lastModified());
		}

		return null;
	}

	/**
	 * The folder depends on RecordSettings.legacyMode, so the regular directory changes with that
	 * flag, while getProBackupDir always gives the non-legacy one.
	 */
	private static String getBackupDir(){

		return String.format("%s/%s",
					Environment.getExternalStorageDirectory().getPath(),
					RecordSettings.legacyMode ? ".appliqato/.callrecorderpro/backup" :  ".appliqato/.callrecorder/backup");

	}
	
	private static String getProBackupDir(){
		
		return String.format("%s/%s",
					Environment.getExternalStorageDirectory().getPath(),
					 ".appliqato/.callrecorder/backup");
	}
	
	/**
	 * Checks only the regular directory, so it can be false while restoreBackup(true) still finds
	 * a file in the pro directory.
	 */
	public static boolean backupExists(){
		
		return (new File(getBackupFile(getBackupDir()))).exists();
	}
	
	/**
	 * Returns the encoded size in bytes, measured in the in-memory buffer before it is copied; the
	 * caller's stream is left open.
	 */
	private int writeBackup(OutputStream stream,List<RecordingEntry> inboxList,List<RecordingEntry> savedList) throws IOException {
		org.json.simple.JSONObject result;
		JSONArray inboxRecords;
		JSONArray savedRecords;

		result=new org.json.simple.JSONObject();
		// The version string is written but never checked on restore.
		result.put("version","2.1");
		result.put("pro",RecordSettings.legacyMode);
		inboxRecords=new JSONArray();
		for(RecordingEntry entry : inboxList){
			org.json.simple.JSONObject json = new org.json.simple.JSONObject();
			putRecording(entry, json);
			inboxRecords.put(json);
		}
		
		result.put("inbox",inboxRecords);
		

		savedRecords=new JSONArray();
		for(RecordingEntry entry: savedList){
			org.json.simple.JSONObject json=new org.json.simple.JSONObject();
			putRecording(entry,json);
			savedRecords.put(json);
		}
		result.put("saved",savedRecords);

        // This key is required on restore: readBackup's getInt throws JSONException when it is
        // absent.
        putRecLimit(result);

		// Encoding into a buffer first lets the byte count be taken after the writer is closed.
		ByteArrayOutputStream jsonStream= new ByteArrayOutputStream();

        PrintWriter writer=null;
		switch(compressionMode){
			case 0:
				writer=new PrintWriter(jsonStream);
				break;
			case 1:
				writer=new PrintWriter(new GZIPOutputStream(jsonStream));
				break;
			case 2:
				writer=new PrintWriter(new Base64OutputStream(jsonStream,Base64.NO_WRAP));
				break;
		}
		
		writer.print(result.toString());
		Log.d("CRBackup", "inbox=" + inboxList.size() + " saved=" + savedList.size());
		// Closing finishes the gzip trailer or the last Base64 block; before that the buffer holds
		// an incomplete stream and its size would be wrong.
		writer.close();

		int bytes=jsonStream.size();
		jsonStream.writeTo(stream);
		return bytes;
	}

	/**
	 * Keys do not match the getter names (for example "recording_duration" holds getKind() and
	 * "comment_subject" holds getOrigin()); parseRecordings reads the same keys back, so renaming
	 * a key needs the same change there.
	 */
	private void putRecording(RecordingEntry recording,org.json.simple.JSONObject json){
		json.put("path",recording.getRelativePath());
		json.put("filepath",recording.getShortPath());
		json.put("phonenumber",recording.getLookupKey());
		json.put("date",recording.getDate().getTime());
		json.put("size",recording.getSizeText());
		// Written empty and never read back by parseRecordings.
		json.put("contact","");
		json.put("recording_duration",recording.getKind());
		// The formatted duration is only used on restore when "recording_duration" is null.
		json.put("duration",AppSettings.formatDurationHms(recording.getKind()));
		json.put("calltype",recording.getCategory());
		json.put("comment_subject",recording.getOrigin());
		json.put("comment_body",recording.getKey());
		json.put("editable",recording.getMediaType());
		json.put("rec_mode",recording.getSource());
		json.put("recording_file_location",recording.getFlags());

		// The "bookmarks" key is added only when there is at least one bookmark; parseBookmarks
		// treats a missing key as none.
		List<Bookmark> bookmarks=recording.loadItems();
		if(!bookmarks.isEmpty()){
			org.json.simple.JSONArray list = new org.json.simple.JSONArray();
			for(Bookmark bookmark:bookmarks){
				list.add(bookmarkToJson(bookmark));
			}
			json.put("bookmarks",list);
		}
		
		
	}
	
	/**
	 * Each element is re-parsed from its string form. Records whose path leaves the files
	 * directory or whose file is missing on the device are dropped, so the result can be shorter
	 * than the array.
	 */
	private List<RecordingEntry> parseRecordings(JSONArray jsonArray)throws JSONException {
		List<RecordingEntry> recordings=new ArrayList<RecordingEntry>();
		for(int i=0;i<jsonArray.length();i++){
			JSONObject record=new JSONObject(jsonArray.getString(i));
			// "path" must be present even though "filepath", when present, replaces it.
			String path=record.getString("path");
			try{
			 path=record.getString("filepath");
			}
			catch (JSONException ex){
				// no filepath: keep path
			}
			String contact=record.getString("phonenumber");
			Date date=new Date(record.getLong("date"));
			String duration="";
			if(!record.isNull("duration")){
				duration=record.getString("duration");
			}

            int recordingDuration;
            if(!record.isNull("recording_duration")){
                recordingDuration=record.getInt("recording_duration");

            }
            else{
                // Records without the millisecond field get it from the formatted duration text,
                // which is the empty string if that key is null too.
                recordingDuration=AppSettings.parseTimeToMillis(duration);

            }

            int mediaType;
            if(!record.isNull("editable")){
                mediaType=record.getInt("editable");
            }
            else{
                mediaType=0;
            }
			// Read as long and narrowed to int for the constructor.
			long callType = record.getLong("calltype");
			String subject=record.getString("comment_subject");
			String body=record.getString("comment_body");
            int source;
            try {
                source=record.getInt("rec_mode");
            } catch (JSONException e) {
                Log.d("CRBackup","No external attribute", e);
                // A missing rec_mode becomes -1 and a missing file location becomes 2, so backups
                // lacking those keys still restore.
                source= -1;
            }

            int origin;
            try {
                origin=record.getInt("recording_file_location");
            } catch (JSONException e) {
                Log.d("CRBackup","No external attribute", e);
                origin= 2;
            }

            String filesDir=AppSettings.getFilesDirPath(context);
            // A slash is added only when path lacks one: "a.amr" and "/a.amr" both become filesDir
            // + "/a.amr".
            String filePath=filesDir+ (path.startsWith("/") ? "" : "/") + path;
            // A stored path such as "../x" that resolves outside filesDir is skipped without any
            // error.
            if(!isWithinDir(filesDir, filePath)){
                continue;
            }

            // Existence is checked on the resolved storage path, while the entry keeps the
            // unresolved filePath.
            String realFilePath= AppSettings.resolveStoragePath(filePath);
			File recordingFile=new File(realFilePath);
			if(recordingFile.exists()){
				// Restored entries get status 0 and empty remote path and metadata fields.
				RecordingEntry recording=new RecordingEntry(
						"",  // no meta data
						filePath,
						contact, 
						date.getTime(),
						(int)callType, 
						recordingDuration,
						subject,
						body,
						0,
						"",
						"",
						mediaType,
						source,
						origin);
				
				// parseBookmarks returns null when there are none, so items are set only for a
				// non-empty list.
				List<Bookmark> bookmarks=parseBookmarks(record);
				if(bookmarks!=null && !bookmarks.isEmpty()){
					recording.setItems(bookmarks);
				}
				
				recordings.add(recording);
			}
				
		}
		return recordings;
	}
	
	
	/**
	 * Gzip is decoded when compressionMode is 1 and Base64 when it is 2, as the backup was written;
	 * mode 0 is read as plain JSON text.
	 * Both lists are assigned before the limit and pro keys are read, so a missing key there
	 * throws after they are set.
	 */
	private void readBackup(InputStream backup)throws IOException,JSONException,ParseException{
		JSONParser parser = new JSONParser();
        // Both this reader and the PrintWriter in writeBackup use the platform default charset.
        org.json.simple.JSONObject parsedObject = (org.json.simple.JSONObject) parser.parse(new InputStreamReader(compressionMode == 1 ? new GZIPInputStream(backup) : (compressionMode == 2 ? new Base64InputStream(backup, Base64.DEFAULT) : backup)));
		
		// The json-simple result is serialized again and parsed by org.json so the parsing below
		// can use its typed getters.
		JSONObject result = new JSONObject(parsedObject.toJSONString());
		inboxRecordings=parseRecordings(result.getJSONArray("inbox"));
		savedRecordings=parseRecordings(result.getJSONArray("saved"));
		inboxMaxRecLimit=result.getInt("inbox_max_rec_limit");
		proUser=result.getBoolean("pro");
			
	}

	/**
	 * Always writes to the regular directory and replaces any earlier recs.bak; the mkdirs result
	 * is ignored, so a directory that cannot be created shows up as the FileOutputStream's
	 * IOException.
	 */
	public void saveBackup(List<RecordingEntry> inboxList,List<RecordingEntry> savedList) throws IOException {
		File dir=new File(getBackupDir());
		dir.mkdirs();
		OutputStream fos=new FileOutputStream(getBackupFile(getBackupDir()));
		writeBackup(fos,inboxList,savedList);
		fos.close();	
	}

	/**
	 * Only raises the limit: with a current setting of 50, a restored 100 is stored, while a
	 * restored 20 or 0 leaves 50. Before a backup is read the field is 0, so nothing changes.
	 */
	public void restoreRecLimit() {
		int maxRecs= AppSettings.getInboxMaxRecLimit(context);
		if(inboxMaxRecLimit>0 && inboxMaxRecLimit>maxRecs){
			AppSettings.putStringPref(context, "inbox_max_rec_limit", new Integer(inboxMaxRecLimit).toString());
		}
		
	}
	
	/**
	 * Returns false without changing any field when the file is absent; parse errors propagate
	 * from readBackup. The date is fetched only for the log.
	 */
	public boolean restoreBackup(boolean pro) throws IOException,JSONException,ParseException{
		Date date=getBackupDate(pro);
		Log.d("CRBackup",String.valueOf(date));
		InputStream in;
		String dir=pro ? getProBackupDir() : getBackupDir();
		// Same path as getBackupFile(dir).
		File backupFile=new File(String.format("%s/%s", dir,"recs.bak"));
		if(backupFile.exists()){
			in=new FileInputStream(backupFile);
			readBackup(in);
			
		}
		else{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null, not an empty list, when the key is missing or the array is empty. Each
	 * bookmark keeps only its time and title; the other constructor arguments are 0.
	 */
	public List<Bookmark> parseBookmarks(JSONObject json)throws JSONException {
		List<Bookmark> result=null;
		if(json.has("bookmarks")){
			JSONArray bookmarks=json.getJSONArray("bookmarks");
			if(bookmarks.length()>0){
				result=new ArrayList<Bookmark>();
				for(int i=0;i<bookmarks.length();i++){
					
					JSONObject jsonBookmark=bookmarks.getJSONObject(i);
					long bookmarkTime=jsonBookmark.getLong("time");
					String bookmarkTitle="";
					if(jsonBookmark.has("comment")){
						bookmarkTitle=jsonBookmark.getString("comment");
					}
					
					result.add(new Bookmark(0,0,0,bookmarkTime,bookmarkTitle));
							
				}
			}
		}
		return result;
	}

	/**
	 * Every backup uses the fixed name recs.bak inside the given directory.
	 */
	public static String getBackupFile(String dir){
		return String.format("%s/%s", dir,"recs.bak");
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * keeps /data/files2 from matching a base of /data/files. A path that cannot be canonicalized
	 * counts as outside.
	 */
	private static boolean isWithinDir(String dir, String filePath){
		try{
			String base=new File(dir).getCanonicalPath();
			String target=new File(filePath).getCanonicalPath();
			String prefix=base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e){
			return false;
		}
	}
	
	/**
	 * Null until restoreBackup has read a backup.
	 */
	public List<RecordingEntry> getInboxRecordings(){
		return inboxRecordings;
	}
	
	public List<RecordingEntry> getSavedRecordings(){
		return savedRecordings;
	}
	
}
