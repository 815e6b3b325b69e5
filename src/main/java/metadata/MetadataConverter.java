package metadata;

import android.content.Context;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordingEntry;

import cloud.CloudBackup;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts a recording to and from the custom properties of its Google Drive file. The keys are
 * those of the per-recording metadata (RecordingSerializer); the comment body travels in the
 * file's description (passed back as "comment_body") and the Drive file id as "metapath".
 */
public class MetadataConverter {
    private Context context;

    public MetadataConverter(Context context) {
        this.context = context;
    }

    /**
     * No value is null, since every value is sent to Drive as text.
     */
    public Map<String, Object> toProperties(RecordingEntry rec) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("filepath", rec.getShortPath());
        properties.put("phonenumber", rec.getLookupKey() == null ? "" : rec.getLookupKey());
        properties.put("date", rec.getDate().getTime());
        properties.put("calltype", rec.getCategory());
        properties.put("recording_duration", rec.getKind());
        properties.put("comment_subject", rec.getOrigin() == null ? "" : rec.getOrigin());
        properties.put("editable", rec.getMediaType());
        properties.put("rec_mode", rec.getSource());
        properties.put("recording_file_location", rec.getFlags());
        return properties;
    }

    /**
     * Both cloud paths of the entry are the Drive file id. Throws IllegalArgumentException when a
     * required key is missing or not a number, or when the path leaves the files dir.
     */
    public RecordingEntry fromProperties(Map<String, String> properties, HashMap<String, Object> extra) {
        String fileId = (String) extra.get("metapath");
        String shortPath = required(properties, "filepath");
        String contact = required(properties, "phonenumber");
        long date = Long.parseLong(required(properties, "date"));
        int category = Integer.parseInt(required(properties, "calltype"));
        int duration = Integer.parseInt(required(properties, "recording_duration"));
        String subject = required(properties, "comment_subject");
        String body = properties.get("comment_body") == null ? "" : properties.get("comment_body");
        int editable = optional(properties, "editable", 0);
        int source = optional(properties, "rec_mode", -1);
        int location = optional(properties, "recording_file_location", 2);
        // 0 is treated like a missing value, as in the other readers
        if (location == 0) {
            location = 2;
        }

        String filesDir = AppSettings.getFilesDirPath(context);
        String filePath = filesDir + (shortPath.startsWith("/") ? "" : "/") + shortPath;
        if (!CloudBackup.isWithinDir(filesDir, filePath)) {
            throw new IllegalArgumentException("Invalid file path: " + shortPath);
        }
        // 2: file is present locally, 1: cloud only
        int status = new File(AppSettings.resolveStoragePath(filePath)).exists() ? 2 : 1;

        return new RecordingEntry("", filePath, contact, date, category, duration, subject, body,
                status, fileId, fileId, editable, source, location);
    }

    private static String required(Map<String, String> properties, String key) {
        String value = properties.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing property " + key);
        }
        return value;
    }

    private static int optional(Map<String, String> properties, String key, int defaultValue) {
        String value = properties.get(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
