/*
 * Detects a first install or an app upgrade by comparing the version code saved under
 * "app-version" in default shared preferences with the package's current version code. It then
 * runs either the first-install setup or a chain of per-version migration steps, and saves the new
 * code afterwards. Codes above 10000 mark an external build: 10000 is taken off both the current
 * and the stored code so they compare on one scale, and "app-external-version" records which kind
 * of build ran last. Each upgrade step is a separate check against a version threshold, so a jump
 * across several releases runs every step it is below, in ascending order.
 */
package app.recordings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.ShareActivity;
import com.solsalia.callrecordercore.builtinrecorder.BuiltInRecorderPaths;
import com.solsalia.callrecordercore.cloud.SyncService;
import com.solsalia.callrecordercore.cloud.gdrive.GoogleDriveCloudService;

import audio.presets.PresetManager;
import device.DeviceInfo;

/**
 * Helper for transitions between different App versions.
 *
 * AppVersionHelper keeps track of the previous app version executed.
 * Whenever a new version is detected, function is performed that
 * enables the app to act seamlessly as if no update occurred.
 *
 *
 */
public class AppVersionHelper {

    // -----------------------------------------------------------------------------
    private int getVersionCode(Context context) throws PackageManager.NameNotFoundException 
    {
        // Reads the versionCode of this app's own package; checkAppVersion passes a
        // NameNotFoundException on to its caller.
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return pInfo.versionCode;
    }

    private void disableBackgroundRun(Context context) {
        // commit writes synchronously, so the flag is stored before the upgrade sequence
        // continues.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("run_in_the_background", false).commit();
    }

    private void resetAppTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Below API 29 a stored theme of "2" is replaced by "0", and "2" is also the default when
        // nothing is stored. Other values are kept, and on API 29 and above nothing changes.
        if (Build.VERSION.SDK_INT < 29) {
            String appTheme = prefs.getString("app-theme", "2");
            if (appTheme.equals("2")) {
                prefs.edit().putString("app-theme", "0").commit();
            }
        }
    }

    private void onFreshInstall(Context context, int appVer, boolean isExternalVersion) {
        
        // Applies the same settings the upgrade path adds for Android 9 and 10, but decides
        // directly from the running SDK because there is no earlier state to migrate.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.P) {
            AppSettings.enablePlayerLowLevel(context);
        }
        
        if (AppSettings.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            AppSettings.updateZeroSamplesFlag(context);
        }

        // for Android 10+ display accessibility help option
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q && AppSettings.isRecordingSupportedDevice()) {
            AppSettings.putBooleanPref(context, "show_accessibility_intro", true);
        }
        
        resetAppTheme(context);
    }

    // -----------------------------------------------------------------------------
    // run an upgrade sequence to a new app version
    private void upgradeFromVersion(Context context, int oldAppVer, int appVer,
                                             boolean isExternalVersion) {

        // On Android 9 and later, users coming from below 161 with a saved preset index of 6 or
        // more are moved back to the first preset, and their voice call state is reset.
        if (oldAppVer < 161 && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.P) {
            PresetManager presetManager = AppSettings.getAudioController(context);
            
            if (presetManager.getSavedPresetIndex() >= 6) {
        
                presetManager.applyFirstPreset(true);
                AppSettings.resetVoiceCallState(context, true);
            }
        }

        if (oldAppVer < 171) {
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored Google Drive login clears both the pref and the static flag, is marked
            // through RecordSettings, and clears cloud state in the database.
            boolean gAuth = prefs.getBoolean("gdrive-authenticated", false);
            
            Log.d("AppVersionHelper", "GDrive auth: " + gAuth);
            if (gAuth) {				
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("gdrive-authenticated", false);
                editor.commit();
                
                // Clears the static flag as well as the preference, so both read as logged out.
                GoogleDriveCloudService.authenticated = Boolean.FALSE;

                RecordSettings.setCloudRequireLogin(context, true);

                // clear up sync state
                CallDatabase db = new CallDatabase(context);
                
                // The try/finally closes the database even if resetCloudStates throws.
                try {
                    db.openWritable();
                    db.resetCloudStates();
                    
                } finally {
                    db.close();
                }
            }

            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q) {
                AppSettings.syncAudioMethod(context);                 
            }
        }

        // automatic fix to default values for zero samples on Android 10
        if (oldAppVer < 173 && AppSettings.isSdkAtLeast(Build.VERSION_CODES.Q)) {            
            AppSettings.updateZeroSamplesFlag(context);
        }
        
        // reset one global theme
        if (oldAppVer < 186) {
            resetAppTheme(context);
        }
        
        if (oldAppVer < 187) {
            // Only users coming exactly from 186 on Android 10 or later get background running
            // turned off. For example, an old version of 185 passes the outer check but not this
            // one.
            if (oldAppVer == 186 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                disableBackgroundRun(context);
            }
        }

        // Users from below 171 already had "gdrive-authenticated" cleared by the earlier step, so
        // in practice this only flags versions 171 to 193 that still hold a Drive login.
        if (oldAppVer < 194) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean gAuth = prefs.getBoolean("gdrive-authenticated", false);

            Log.d("AppVersionHelper", "GDrive auth: " + gAuth);
            if (gAuth) {				
                RecordSettings.setCloudRequireLogin(context, true);
            }
        }

        if (oldAppVer < 196) {
            // Below 196 the folder intro is shown again, stored file locations are rewritten, and
            // a sync migration is then requested with the application context.
            AppSettings.putBooleanPref(context, "show_app_folder_intro", true);

            // update the record app folder path and inbox state
            CallDatabase db = new CallDatabase(context);
            
            try {
                db.openWritable();
                db.updateRecordingFileLocations(); 
                
            } finally {
                db.close();
            }

            // request a sync migration request
            SyncService.requestMigration(context.getApplicationContext());
        }

        if (oldAppVer < 200) {
            RecordSettings.setDropboxLegacyAuth(context, true);
        }

        if (oldAppVer < 210) {
            DeviceInfo deviceInfo = new DeviceInfo(context);
            // Legacy built-in recorder paths are migrated only on Android 12 (S), with
            // "recording_mode" set to 2 (the default is 1), and when the device manufacturer
            // matches the parsed string.
            if (DeviceInfo.getSdkVersion() == Build.VERSION_CODES.S && 
                AppSettings.getIntPref(context, "recording_mode", 1) == 2 &&
                deviceInfo.getManufacturer().equalsIgnoreCase(AppSettings.parseRot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7))) {

                BuiltInRecorderPaths.migrateLegacy(context);
            }
        }
        
        if (oldAppVer < 226) {
            // Users from below 226 have the edited-recordings folder removed if it is empty.
            new FileOps.FileOperations().deleteEmptyFolder(ShareActivity.getEditedDir(context));
        }

        // Runs at the end of every upgrade, whatever the old version was.
        RecordSettings.getSettings().onInitialize(context);    
    }

    // -----------------------------------------------------------------------------
    private void saveExternalFlag(SharedPreferences prefs, boolean isExternalVer)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("app-external-version", isExternalVer);
        editor.commit();
    }

    // -----------------------------------------------------------------------------
    private void saveAppVersion(SharedPreferences prefs, int appVer)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("app-version", appVer);
        editor.commit();
    }

    public void checkAppVersion(Context context) throws PackageManager.NameNotFoundException
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value of 0, meaning no version was ever saved, is what marks a fresh install.
        int oldAppVer = prefs.getInt("app-version", 0);
        // The default is true. On a fresh non-external install the flag therefore differs and
        // false is written. On a fresh external install nothing is written and
        // onExternalVersionChange is not called.
        boolean isOldExternalVer = prefs.getBoolean("app-external-version", true);

        int appVer = getVersionCode(context);
        boolean isExternalVersion = false;
        
        // Worked example: a version code of 10226 becomes 226 with the external flag set, while
        // 226 stays 226 with the flag cleared.
        if (appVer > 10000) {
            appVer = appVer - 10000;
            isExternalVersion = true;
        }
        
        // A stored value above 10000 gets the same offset removed, so old and new are compared as
        // base versions.
        if (oldAppVer > 10000) oldAppVer = oldAppVer - 10000;
        
        // The flag is written only when it differs from the stored one.
        if (isExternalVersion != isOldExternalVer) 
            saveExternalFlag(prefs, isExternalVersion);

        // Only a switch into the external build triggers the extra step; switching back to a
        // non-external build does not.
        if (isExternalVersion && isOldExternalVer != isExternalVersion)
            onExternalVersionChange(context, appVer);
        
        // first install or upgrade, run initialization or upgrade sequence
        if (oldAppVer < appVer) {
            
            // When the stored version is equal to or newer than the running one, neither branch
            // runs and nothing is saved.
            if (oldAppVer == 0)
                onFreshInstall(context, appVer, isExternalVersion);
            else
                upgradeFromVersion(context, oldAppVer, appVer, isExternalVersion);            
        
            // The version is saved only after the steps return. If a step throws, the same steps
            // run again on the next check.
            saveAppVersion(prefs, appVer);
        }
    }
    
    private void onExternalVersionChange(Context context, int appVer)
    {
        // Recomputes the zero-samples flag for the newly external build.
        AppSettings.updateZeroSamplesFlag(context);
    }
}
