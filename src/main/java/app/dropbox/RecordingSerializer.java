/*
 * Converts a RecordingEntry to and from a JSON metadata blob. serialize fills a json-simple object
 * through toJson and writes it through the encoding chosen by format. deserialize parses the same
 * keys back, resolves the recording's file path under the app files directory and builds a new
 * entry. Both directions share the format field, so a blob must be read with the format it was
 * written with; format starts as 1, meaning gzip.
 */
package app.dropbox;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordingEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingSerializer  {
    protected Context context;
    /**
     * Encoding selector: on write 0 is plain text, 1 is gzip and 2 is Base64 without line wraps;
     * deserialize only tells 1 (gunzip) apart from any other value.
     */
    protected int format = 1;


    public RecordingSerializer(Context context) {
        this.context = context;
    }

    /**
     * The arg map supplies the metadata location under key metapath, which is stored in the entry
     * unchanged. A missing path, phonenumber, date, calltype, comment_subject or comment_body
     * raises JSONException.
     */
    public RecordingEntry deserialize(InputStream inputStream, Map<String,Object> arg) throws IOException, JSONException, ParseException {
        String metaPath=(String)arg.get("metapath");
        JSONParser parser = new JSONParser();
        // The json-simple result is turned back into text and reparsed as an org.json object
        // below, so that the typed getters and isNull can be used.
        org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) parser.parse(new InputStreamReader(format == 1 ? new GZIPInputStream(inputStream) : inputStream));

        JSONObject jsonParser = new JSONObject(jsonObject.toJSONString());


        String shortPath = "", contact = "";
        int kind = -1, category = -1, source = -1;
        String path = jsonParser.getString("path");

        try {
            // A blob without filepath falls back to the path value.
            shortPath = jsonParser.getString("filepath");
        } catch (JSONException ex) {
            shortPath = path;
        }

        contact = jsonParser.getString("phonenumber");

        Date date = new Date(jsonParser.getLong("date"));
        String duration = jsonParser.isNull("duration") ? "" : jsonParser.getString("duration");
        // An explicit recording_duration wins; otherwise the duration text, empty when null, is
        // converted with parseTimeToMillis.
        if (!jsonParser.isNull("recording_duration"))
            kind = jsonParser.getInt("recording_duration");
        else
            kind = AppSettings.parseTimeToMillis(duration);

        int editable = !jsonParser.isNull("editable") ? jsonParser.getInt("editable") : 0;

        category = (int) jsonParser.getLong("calltype");
        String mediaType = jsonParser.getString("comment_subject");
        String mediaDate = jsonParser.getString("comment_body");
        try {
            // rec_mode is optional; when it is absent, source stays -1.
            source = jsonParser.getInt("rec_mode");
        } catch (JSONException ex) {
            Log.d("DropboxSerializer", "No external attribute", ex);
        }


        // recording_file_location defaults to 2 when missing, and a stored 0 is also treated as 2.
        int flags = 2;

        try {
            flags = jsonParser.getInt("recording_file_location");
        } catch (JSONException ex) {
            Log.d("DropboxSerializer", "No external attribute", ex);
        }
        if (flags == 0) {
            flags = 2;
        }

        String basePath = AppSettings.getFilesDirPath(context);

        // The short path is joined to the files directory with exactly one slash, e.g. base
        // /data/files and rec/a.amr give /data/files/rec/a.amr. A path like ../x resolves outside
        // the base and is rejected with IOException before any entry is built.
        String absPath = basePath + (shortPath.startsWith("/") ? "" : "/") + shortPath;
        if (!isWithin(new File(basePath + "/"), new File(absPath))) {
            throw new IOException("Invalid file path: " + shortPath);
        }
        // Existence is checked on the storage-resolved path, giving status 2 when the file is
        // present and 1 otherwise, while the entry keeps the unresolved absPath.
        String absPath2 = AppSettings.resolveStoragePath(absPath);
        File from = new File(absPath2);
        RecordingEntry recEntry =
                new RecordingEntry("", absPath, contact, date.getTime(),
                        category, kind, mediaType, mediaDate, from.exists() ? 2 : 1, path,metaPath,editable,source,flags);
        return recEntry;

    }

    /**
     * Compares canonical forms, so .. segments are resolved first. The separator-terminated prefix
     * keeps a sibling such as /data/files2 from matching base /data/files; the base itself also
     * counts as within.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Encodes into memory first, so the returned value is the encoded byte count rather than the
     * JSON length. Closes the caller's outputStream after copying.
     */
    public int serialize(RecordingEntry entry,
                         OutputStream outputStream) throws IOException {
        org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
        toJson(entry, jsonObject);

        ByteArrayOutputStream bytStrm = new ByteArrayOutputStream();

        PrintWriter writer = null;

        switch (format) {
            case 1 :
                GZIPOutputStream gzipStrm = new GZIPOutputStream(bytStrm);
                writer = new PrintWriter(gzipStrm);
                break;

            case 2 :
                writer = new PrintWriter(new Base64OutputStream(bytStrm, Base64.NO_WRAP));
                break;

            case 0:
                writer = new PrintWriter(bytStrm);
                break;
        }

        writer.print(jsonObject.toString());
        // Closing the writer flushes it and, for gzip, writes the trailer, so the size is read
        // only after this.
        writer.close();

        int size = bytStrm.size();

        bytStrm.writeTo(outputStream);
        outputStream.close();

        return(size);
    }

    /**
     * Writes the keys deserialize reads back, plus version, size and an empty contact that
     * deserialize ignores. The duration is stored twice: as the raw value and as formatted text.
     */
    protected void toJson(RecordingEntry entry, org.json.simple.JSONObject jsonObject) {
        jsonObject.put("version", "2.1");
        jsonObject.put("path", entry.getRelativePath());
        jsonObject.put("filepath", entry.getShortPath());
        jsonObject.put("phonenumber", entry.getLookupKey());
        jsonObject.put("date",entry.getDate().getTime());
        jsonObject.put("size", entry.getSizeText());
        jsonObject.put("contact", "");
        jsonObject.put("recording_duration", entry.getKind());
        jsonObject.put("duration", AppSettings.formatDurationHms(entry.getKind()));
        jsonObject.put("calltype", entry.getCategory());
        jsonObject.put("comment_subject", entry.getOrigin());
        jsonObject.put("comment_body", entry.getKey());
        jsonObject.put("editable", entry.getMediaType());
        jsonObject.put("rec_mode", entry.getSource());
        jsonObject.put("recording_file_location", entry.getFlags());
    }
}
