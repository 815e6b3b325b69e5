package com.solsalia.callrecordercore.builtinrecorder;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordingEntry;

import java.io.File;
import java.time.Year;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import app.contacts.AtPrefixNumberResolver;
import app.contacts.ContactUtils;
import app.contacts.DoubleUnderscoreNameResolver;
import app.contacts.NameLikeNumberResolver;
import app.contacts.ParenthesisNumberResolver;
import app.contacts.RecordingFileFilter;
import app.contacts.SpaceSeparatedNameResolver;
import app.contacts.YearPrefixNumberResolver;
import device.DeviceInfo;

/**
 * Recording mode 2 ("built-in"): the phone's own call recorder writes the files, and the app adds
 * each new one to its lists, with the number taken from the file name. Where the recorder keeps
 * its files moved with Android 12.
 */
public class BuiltInRecorderPaths {

    private final Context context;

    private BuiltInRecorderPaths(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Holds only the context; the folder is worked out from the device on each call.
     */
    public static BuiltInRecorderPaths getInstance(Context context) {
        return new BuiltInRecorderPaths(context);
    }

    /**
     * With built-in mode chosen and the recorder present, adds the recorder's files that are newer
     * than the last stored date to the Inbox.
     */
    public static BuiltInRecorderPaths initialize(Context context) {
        BuiltInRecorderPaths paths = getInstance(context);
        boolean builtInMode = AppSettings.getIntPref(context, "recording_mode", 1) == 2
                || AppSettings.getBooleanSetting(context, "built_in_recorder", false);
        if (builtInMode && paths.isLibraryAvailable()) {
            CallDatabase db = new CallDatabase(context);
            try {
                db.openWritable();
                paths.importNewRecordings(db);
            } catch (SQLiteException e) {
                Log.e("BuiltInRecorder", "Failed to add built-in recordings", e);
            } finally {
                db.close();
            }
        }
        return paths;
    }

    /**
     * Folder of the phone's recorder, or "" while no recorder has made it.
     */
    public static String getStoragePath(DeviceInfo deviceInfo) {
        File folder = getRecorderFolder(DeviceInfo.getSdkVersion());
        return folder.isDirectory() ? folder.getAbsolutePath() : "";
    }

    /**
     * The shared Recordings/Call folder from Android 12 on, the Call folder at the storage root
     * before it.
     */
    private static File getRecorderFolder(int sdkLevel) {
        return new File(sdkLevel >= Build.VERSION_CODES.S
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS)
                : Environment.getExternalStorageDirectory(), "Call");
    }

    private String getStoragePath() {
        return getStoragePath(new DeviceInfo(context));
    }

    /**
     * The phone's recorder has made its folder.
     */
    public boolean isSupported() {
        return !getStoragePath().isEmpty();
    }

    /**
     * Supported, and the shared storage that holds its files can be read.
     */
    public boolean isLibraryAvailable() {
        String state = Environment.getExternalStorageState();
        return isSupported() && (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public boolean folderExists() {
        return isSupported() && new File(getStoragePath()).isDirectory();
    }

    /**
     * Adds every audio file newer than "built_in_recorder_last_recording_date" as an Inbox row of
     * mode 2 in shared storage (file location 1), then stores the newest file date. The database
     * must be open for writing. Returns the number of rows added.
     */
    public int importNewRecordings(CallDatabase db) {
        String path = getStoragePath();
        RecordingFileFilter filter = new RecordingFileFilter(context);
        File[] files = path.isEmpty() ? null : new File(path).listFiles(filter);
        if (files == null) {
            return 0;
        }
        db.setBuiltInPath(path);
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String number = parseNumber(file);
            db.insertWithCallDate("", file.getAbsolutePath(), number, 0, "", number.isEmpty() ? 1 : 0,
                    new Date(file.lastModified()), 2, 1);
        }
        AppSettings.putLongPref(context, "built_in_recorder_last_recording_date", filter.getLatestDate());
        return files.length;
    }

    /**
     * For a row of the built-in recorder (mode 2; other rows are left alone): drops it when the
     * recorder's file is gone, and fills in the number from the file name while the row has none.
     * Opens the database for writing.
     */
    public void processRecording(CallDatabase db, RecordingEntry entry) {
        if (!entry.hasSourceTwo()) {
            return;
        }
        db.openWritable();
        File file = new File(entry.getFilePath());
        if (!file.exists()) {
            db.deleteRecording(entry);
            return;
        }
        String lookupKey = entry.getLookupKey();
        if (lookupKey == null || lookupKey.isEmpty()) {
            String number = parseNumber(file);
            if (!number.isEmpty()) {
                db.updatePhoneAndContact(entry.getRecordingNumber(), number, "");
                entry.setLookupKey(number);
            }
        }
    }

    /**
     * After the move of the recorder's folder with Android 12, points the stored rows at the files'
     * new place.
     */
    public static void migrateLegacy(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        String current = getStoragePath(deviceInfo);
        String legacy = getRecorderFolder(Build.VERSION_CODES.R).getAbsolutePath();
        if (current.isEmpty() || current.equals(legacy)) {
            return;
        }
        CallDatabase db = new CallDatabase(context);
        try {
            db.openWritable();
            for (RecordingEntry entry : db.getBuiltinRecordings()) {
                String oldPath = entry.getFilePath();
                if (oldPath.startsWith(legacy + "/")) {
                    File moved = new File(current, oldPath.substring(legacy.length() + 1));
                    if (moved.exists()) {
                        db.updateFilePath(oldPath, moved.getAbsolutePath());
                    }
                }
            }
            db.setBuiltInPath(current);
        } finally {
            db.close();
        }
    }

    /**
     * Number from the file name, "" when none can be read (also when the contacts can't be
     * searched).
     */
    private String parseNumber(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String baseName = dot > 0 ? name.substring(0, dot) : name;
        ContactUtils resolver = resolverFor(context, baseName);
        String number = null;
        if (resolver != null) {
            try {
                number = resolver.parseNumber(baseName);
            } catch (RuntimeException e) {
                Log.e("BuiltInRecorder", "Failed to read the number of " + name, e);
            }
        }
        return number == null ? "" : number;
    }

    /**
     * Picks the resolver for the file-name shape: "name@number_time", "name (number)_time",
     * "text name_date_time", "name year-month-day...", "name words-time", "name-time" or
     * "number_time".
     */
    static ContactUtils resolverFor(Context context, String baseName) {
        int underscore = baseName.lastIndexOf('_');
        int dash = baseName.lastIndexOf('-');
        int year = Year.now().getValue();
        if (underscore > 0 && baseName.lastIndexOf('@', underscore) > 0) {
            return new AtPrefixNumberResolver(context);
        }
        if (underscore > 1 && baseName.charAt(underscore - 1) == ')' && baseName.lastIndexOf('(', underscore) > 0) {
            return new ParenthesisNumberResolver(context);
        }
        if (baseName.matches(".+_\\d+_\\d+")) {
            return new DoubleUnderscoreNameResolver(context);
        }
        if (baseName.lastIndexOf(year + "-") > 0 || baseName.lastIndexOf((year - 1) + "-") > 0) {
            return new YearPrefixNumberResolver(context);
        }
        if (dash > 0) {
            return baseName.substring(0, dash).indexOf(' ') > 0
                    ? new SpaceSeparatedNameResolver(context) : new NameLikeNumberResolver(context);
        }
        if (underscore > 0) {
            // "number_time": the text before the last '_'
            return new AtPrefixNumberResolver(context);
        }
        return null;
    }
}
