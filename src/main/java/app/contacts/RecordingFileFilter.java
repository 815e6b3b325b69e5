/*
 * Accepts audio files modified after a saved timestamp and, while filtering, remembers the newest
 * accepted modification time and file. getLatestDate therefore reflects only the files already
 * passed to accept; with none newer it returns the stored timestamp.
 */
package app.contacts;

import android.content.Context;

import com.solsalia.callrecordercore.AppSettings;

import java.io.File;
import java.io.FileFilter;

public class RecordingFileFilter implements FileFilter {
    private Context context = null;
    private long lastRecordingDate;
    private long latestDate = 0;
    private File latestFile;

    private static final String[] audioExtensions = {
            ".aac",
            ".mp3",
            ".wav",
            ".ogg",
            ".midi",
            ".3gp",
            ".mp4",
            ".m4a",
            ".amr",
            ".flac"
    };

    public RecordingFileFilter(Context context) {
        // A missing preference gives 0, so any file with a positive modification time qualifies.
        this.lastRecordingDate = AppSettings.getLongPref(context, "built_in_recorder_last_recording_date", 0L);
        latestDate = lastRecordingDate;
    }

    private void recordLatest(long fileDate, File file) {
        // The strict comparison keeps the first file seen among equal times.
        if (this.latestDate < fileDate ) {
            this.latestDate = fileDate;
            this.latestFile = file;
        }
    }

    @Override
    public boolean accept(File file) {
        long filedate = file.lastModified();

        if ((filedate > this.lastRecordingDate) && hasAudioExtension(file)) {
            recordLatest(filedate, file);
            return true;
        }
        else {
            return false;
        }
    }

    public boolean hasAudioExtension(File file) {
        for (String extension : audioExtensions) {
            // The suffix test ignores case, so "CALL.MP3" is accepted.
            if (file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public long getLatestDate() {
        return this.latestDate;
    }
}
