/*
 * Converts the list of recordings kept in cloud storage to and from a JSON document, encoded as
 * plain text, gzip or Base64 according to recordingMode. writeList puts each RecordingEntry
 * serialized by putRecording under "saved", with an optional "recdir" directory, and writes the
 * result to the caller's stream. readList decodes with the same mode and builds a CloudList, in
 * which parseRecordings turns each record back into an entry, marks whether its file exists
 * locally and attaches bookmarks through parseBookmarks. Reader and writer must share a mode,
 * since nothing in the data records it.
 */
package cloud;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.AppSettings;

import ui.player.Bookmark;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.File;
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

public class CloudBackup {

	protected Context context;
	// 0: plain, 1: gzip, 2: base64
	protected int recordingMode=1;
	
	/**
	 * Keeps the default gzip mode.
	 */
	public CloudBackup(Context context){
		this.context=context;

	}
	
	/**
	 * mode must match the one the list was written with, because readList picks its decoder from
	 * it.
	 */
	public CloudBackup(Context context,int mode){
		this.recordingMode=mode;
		this.context=context;


	}

	private org.json.simple.JSONObject bookmarkToJson(Bookmark bookmark){
		org.json.simple.JSONObject result=new org.json.simple.JSONObject();
		result.put("time",bookmark.getDuration());
		if(bookmark.getTitle()!=null && bookmark.getTitle().length()>0){
			result.put("comment",bookmark.getTitle());
		}
		return result;

	}
	
	
	/**
	 * Unlike the local backup, every record inside the files directory is kept even when its file
	 * is absent; the status value tells the two cases apart.
	 */
	private List<RecordingEntry> parseRecordings(JSONArray jsonArray)throws JSONException {
		List<RecordingEntry> recordings=new ArrayList<RecordingEntry>();
		for(int i=0;i<jsonArray.length();i++){
			JSONObject record=new JSONObject(jsonArray.getString(i));
			
			// "metapath" and "path" are required; a record missing either makes the whole read
			// throw JSONException.
			String metaData=record.getString("metapath");
			String path=record.getString("path");
			String shortPath;
			try{
				shortPath=record.getString("filepath");
			}catch (JSONException e) {
				// no filepath: fall back to path
				shortPath=path;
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
                // Without the millisecond field, the length comes from the formatted duration
                // text, or from the empty string if that is null too.
                recordingDuration=AppSettings.parseTimeToMillis(duration);

            }

            int mediaType;
            if(!record.isNull("editable")){
                mediaType=record.getInt("editable");
            }
            else{
                mediaType = 0;
            }

			long callType = record.getLong("calltype");
			String subject=record.getString("comment_subject");
			String body=record.getString("comment_body");

            int source;
            try {
                source=record.getInt("rec_mode");
            } catch (JSONException e) {
                Log.v("DropboxService","No external attribute", e);
                // A missing rec_mode defaults to -1 and a missing file location to 2.
                source= -1;
            }
            int origin;

			try {
				origin=record.getInt("recording_file_location");
			} catch (JSONException e) {
				Log.v("DropboxService","No external attribute", e);
				origin= 2;
			}

            // A stored location of 0 is treated like a missing one: both end as 2.
            if(origin==0){
            	origin=2;
			}

        	String filesDir=AppSettings.getFilesDirPath(context);
        	// A slash is added only when shortPath lacks one, so "a.amr" and "/a.amr" both give
        	// filesDir + "/a.amr".
        	String filePath=filesDir + (shortPath.startsWith("/") ? "" : "/") + shortPath;
        	// Records that resolve outside filesDir are skipped and never reach the list.
        	if(!isWithinDir(filesDir, filePath)){
        		continue;
        	}

			String realFilePath= AppSettings.resolveStoragePath(filePath);

			// 2: file is present locally, 1: remote only
			int status;
			File recordingFile=new File(realFilePath);

			if(recordingFile.exists()){
				status=2;
			}
			else {
				status=1;
			}



			// The remote "path" and "metapath" values are kept in the entry together with the
			// local status.
			RecordingEntry recording=new RecordingEntry(
					"",  // no meta data
					filePath,
					contact, 
					date.getTime(),
					(int)callType, 
					recordingDuration,
					subject,
					body,
					status,
					path,
					metaData,
					mediaType,
					source,
					origin);
				
			List<Bookmark> bookmarks=parseBookmarks(record);
			if(bookmarks!=null && !bookmarks.isEmpty()){
				recording.setItems(bookmarks);
			}
				
			recordings.add(recording);
		}

		return recordings;
	}
	
	/**
	 * Compares canonical paths, with a trailing separator so a sibling directory sharing the
	 * prefix is rejected; an I/O error counts as outside.
	 */
	public static boolean isWithinDir(String dir, String filePath){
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
	 * Always returns 0. Closing the writer also closes the caller's stream and, in gzip mode,
	 * writes the trailer, so the stream cannot be written again afterwards.
	 */
	public int writeList(OutputStream stream,String dir,List<RecordingEntry> recordings) throws IOException {
		org.json.simple.JSONObject result;
		JSONArray recordingsArray;
		
		result=new org.json.simple.JSONObject();
		result.put("version","2.2");
		// For a null dir the key is omitted, and readList then leaves CloudList.dir null.
		if(dir!=null){
			result.put("recdir",dir);
		}
		
		recordingsArray=new JSONArray();
		for(RecordingEntry recording : recordings){
			org.json.simple.JSONObject json = new org.json.simple.JSONObject();
			putRecording(recording, json);
			recordingsArray.put(json);
		}
		
		result.put("saved",recordingsArray);
		PrintWriter writer=null;
		switch (recordingMode) {
		case 0:
			
			writer=new PrintWriter(stream);
			break;

		case 1:
			writer=new PrintWriter(new GZIPOutputStream(stream));
			break;

		case 2:
			writer=new PrintWriter(new Base64OutputStream(stream,Base64.NO_WRAP));
			break;
		}
		Log.d("DropboxService",String.format("Writing cloud list"));
		writer.print(result.toJSONString());
		writer.close();
		Log.d("DropboxService","Writing cloud list - Done");
		return 0;
	}

	/**
	 * Writes the same keys as the local backup plus "metapath" and a per-record version, but not
	 * "recording_file_location", so parseRecordings gives these records location 2 when reading
	 * them.
	 */
	protected void putRecording(RecordingEntry recording,org.json.simple.JSONObject json){
		json.put("version","2.2");
		json.put("path",recording.getRelativePath());
		json.put("metapath",recording.getLabel());
		json.put("filepath",recording.getShortPath());
		json.put("phonenumber",recording.getLookupKey());
		json.put("date",recording.getDate().getTime());
		json.put("size",recording.getSizeText());
		json.put("contact","");
		json.put("recording_duration",recording.getKind());
		json.put("rec_mode",recording.getSource());
		json.put("duration",AppSettings.formatDurationHms(recording.getKind()));
		json.put("calltype",recording.getCategory());
		json.put("comment_subject",recording.getOrigin());
		json.put("comment_body",recording.getKey());
		json.put("editable",recording.getMediaType());

		// The "bookmarks" key appears only when the list is non-empty.
		List<Bookmark> bookmarks=recording.loadItems();
		if(!bookmarks.isEmpty()){
			org.json.simple.JSONArray list = new org.json.simple.JSONArray();
			for(Bookmark bookmark:bookmarks){
				list.add(bookmarkToJson(bookmark));
			}
			json.put("bookmarks",list);
			Log.d("DropboxService", "bookmarks=" + bookmarks.size());
		}



	}
	
	
	/**
	 * Gzip is decoded when recordingMode is 1 and Base64 when it is 2. "saved" is required and "recdir" optional.
	 */
	public CloudList readList(InputStream backup)throws IOException,JSONException,ParseException{
		JSONParser parser=new JSONParser();
        org.json.simple.JSONObject parsedObject = (org.json.simple.JSONObject) parser.parse(new InputStreamReader(recordingMode == 1 ? new GZIPInputStream(backup) : (recordingMode == 2 ? new Base64InputStream(backup, Base64.DEFAULT) : backup)));
		
		// Serialized again and parsed by org.json for its typed getters.
		JSONObject result = new JSONObject(parsedObject.toJSONString());
		JSONArray savedArray;
		CloudList cloudList=new CloudList();
		// A missing "saved" array throws before anything else is read.
		savedArray=result.getJSONArray("saved");
		if(result.has("recdir")){
			cloudList.setDir(result.getString("recdir"));
		}
		cloudList.setRecordings(parseRecordings(savedArray));
		Log.d("DropboxService",String.format("Found %d recordings", cloudList.getRecordings().size()));
		return cloudList;
	}
	

	/**
	 * Returns null when there are no bookmarks; each entry gets only time and title, with zeros
	 * for the other constructor arguments.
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
	 * Holds readList's result; dir stays null when the list had no "recdir".
	 */
	public static class CloudList {
		
		private String dir;
		private List<RecordingEntry> recordings;
		
		public String getDir() {
			return dir;
		}
		
		public List<RecordingEntry> getRecordings() {
			return recordings;
		}

		public void setDir(String dir) {
			this.dir = dir;
		}
		
		public void setRecordings(List<RecordingEntry> recordings) {
			this.recordings = recordings;
		}

	}
}
