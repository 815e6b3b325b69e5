/*
 * Checks and records a pro install through a marker file on external storage together with stored
 * preferences. verifyProInstall passes early when the settings report passive mode unsupported or
 * recording permissions are missing. Otherwise it creates the marker if absent, or deletes and
 * recreates it when isProMarkerValid fails. isProMarkerValid uses one of two rules, picked by
 * passive-mode support: compare the share package's install time with the marker's modification
 * time, or check a stored passive-mode flag and the package's install time.
 */
package app.recordings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import com.solsalia.callrecordercore.RecordSettings;

public class ProLicenseChecker {
    private Context context;
    private File proMarkerFile = null;

    public ProLicenseChecker(Context context) {
        this.context = context;
        // The path is fixed here; the file itself is created only by createMarkerFile.
        proMarkerFile = new File(String.format("%s/proinstalled.txt",getMarkerDirPath()));
    }

    private String getMarkerDirPath() {
        return String.format("%s/.appliqato/.callrecorder",
                Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * True once createNewFile runs without throwing; false when storage is not writable or
     * creation fails, which verifyProInstall then returns.
     */
    private boolean createMarkerFile() {
        ProBuildConfig flavor = new ProBuildConfig();
        if (!flavor.isPassiveModeSupported()) {
            return false;
        }
        if (Environment.getExternalStorageDirectory().canWrite()) {

            File folder = new File(getMarkerDirPath());
            if (!folder.exists()) {
                // The mkdirs result is not checked; if the folder is still missing, createNewFile
                // throws an IOException and this returns false.
                folder.mkdirs();
            }

            File f = proMarkerFile;
            try {
                f.createNewFile();
                return true;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // storage not writable
        return false;
    }


    public boolean verifyProInstall() {
        if (!RecordSettings.getSettings().isPassiveModeSupported()) {
            return true;
        }

        // Without recording permissions the check passes without touching storage.
        if (!AudioSupport.hasRecordingPermissions(context)) {
            return true;
        }

        // no marker file yet
        if (!proMarkerFile.exists()) {
            return createMarkerFile();
        }

        // stale marker: replace it
        if (!isProMarkerValid()) {
            try {
                proMarkerFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return createMarkerFile();
        }

    return true;
    }

    public boolean isProMarkerValid() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (!RecordSettings.getSettings().isPassiveModeSupported()) {
            boolean invalid = prefs.getBoolean(
                    new String(RecordSettings.keyBytes1), false);
            if (invalid) {
                return false;
            }
            long installTime = RecordSettings.getPackageInstallTime(context,
                    RecordSettings.getSettings().getSharePackage());
            if (!proMarkerFile.exists())
                return false;

            // Example: share package installed at time 1000 and marker last modified at 1200 gives
            // valid, since 1000 <= 1200; an install at 1300 gives invalid.
            long freeInstallTime = proMarkerFile.lastModified();

            // An install time of -1 always fails the check.
            if (installTime == -1) {
                return false;
            }
            return installTime <= freeInstallTime;
        } else {
            boolean pass = prefs.getBoolean("passive-mode", false);
            if (pass) {
                long passiveTime = RecordSettings.getPackageInstallTime(
                        context, RecordSettings.getSettings().getPackageId());
                // A negative install time clears the stored flag, so later calls fail at the flag
                // check without looking up the package again.
                if (passiveTime < 0) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("passive-mode", false);
                    edit.commit();
                }
                if (passiveTime > -1) {
                    return true;
                }
            }
        }

        return false;
    }
}
