/*
 * Runs the application's startup through init: it installs a newer TLS provider on old Android
 * versions, applies the theme, registers media and converter handler classes, checks app and
 * Android versions, opens the call database once, applies the saved language, starts a
 * contact-flag upgrade when needed, resets an unusable built-in recorder choice, verifies the pro
 * install and refreshes a running background service. init stores the application context first
 * because most later steps read that field. setupLocale fills the preferences that updateLanguage
 * reuses.
 */
package app.recordings;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import audio.AudioHandler;

import com.solsalia.audioservice.MediaService;
import com.solsalia.audioservice.coverter.ConverterService;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.ConvertResultHandler;
import com.solsalia.callrecordercore.RecordingNotification;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.UtilsIntentService;
import com.solsalia.callrecordercore.builtinrecorder.BuiltInRecorderPaths;

import media.MediaHandler;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class AppHelper {
    /**
     * Filled by setupLocale and null until then, so updateLanguage must not be called before
     * setupLocale has run.
     */
    private SharedPreferences prefs = null;
    private String packageName = "";
    /**
     * Application context, null until init sets it.
     */
    private Context context = null;
    /**
     * Fixed pool shared by every execute call; while all four threads are busy, further tasks wait
     * in the pool's unbounded queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Starts the utility service with action code 8 unless all three contact upgrade flags are
     * already true; for example, flags true, true, false still start it. A SecurityException from
     * starting the service is logged and swallowed so startup continues.
     */
    private void upgradeContactFlags(Context ctx)
    {
        boolean checkUpdate1 = AppSettings.getBooleanSetting(ctx, "db-upgrade-contacts-to-ignore-flag", false);
        boolean checkUpdate2 = AppSettings.getBooleanSetting(ctx, "db-upgrade-contacts-to-record-flag", false);
        boolean checkUpdate3 = AppSettings.getBooleanSetting(ctx, "db-upgrade-contacts-to-auto-save-flag", false);

        if (!checkUpdate1 || !checkUpdate2 || !checkUpdate3) {
            Intent intent = new Intent(ctx, UtilsIntentService.class);
            intent.putExtra("action", 8);

            try {
                AppSettings.startServiceCompat(ctx, intent);
            } catch (SecurityException e) {
                Log.d("CallRecorderAppHelper", "SecurityException in start UtilsIntentService");
            }
        }
    }

    public void init(Application app)
    {
        context = app.getApplicationContext();
        installTlsSupport();
        setupSettings(app);
        MediaService.setHandlerClasses(MediaHandler.class, null, AudioHandler.class);
        ConverterService.Companion.setHandlerClass((Class<Object>) (Class) ConvertResultHandler.class);
        preloadAsyncTask();

        setPackageName(app.getPackageName());
        RecordSettings.setPackageName(app.getPackageName());

        AppVersionHelper appVersion = new AppVersionHelper();

        // A missing package is logged rather than thrown, so the remaining startup steps still
        // run.
        try {
            appVersion.checkAppVersion(context);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CallRecorderAppHelper", "Failed to upgrade app version", e );
        }

        openDatabase(app);
        setupLocale(app);

        upgradeContactFlags(app.getBaseContext());

        Context ctx = app.getBaseContext();
        doNothing(ctx);

        AndroidVersionHelper androidVersion = new AndroidVersionHelper();
        androidVersion.checkVersion(context);

        // If Built-in Recorder is set but no native library is available, clear it
        if (!BuiltInRecorderPaths.getInstance(context).isLibraryAvailable()) {
            // The choice counts as built-in when recording_mode is 2 or the built_in_recorder flag
            // is set; either way both are reset, so mode 2 becomes 1 and the flag becomes false.
            boolean wasBuiltIn = AppSettings.getIntPref(context, "recording_mode", 1) == 2
                    || AppSettings.getBooleanSetting(context, "built_in_recorder", false);
            if (wasBuiltIn) {
                AppSettings.putIntPref(context, "recording_mode", 1);
                AppSettings.putBooleanPref(context, "built_in_recorder", false);
            }
        }

        ProLicenseChecker proLicenseChecker = new ProLicenseChecker( context );
        proLicenseChecker.verifyProInstall();

        startForegroundIfNeeded(app);
        checkIssueNotification();
    }

    // Shows the issue notification when the accessibility flag is set and the
    // daily limiter allows it.
    private void checkIssueNotification() {
        // The && calls the daily limiter's claimDailyRun only when the accessibility flag check
        // returns true.
        if (AppSettings.updateAccessibilityMsgFlag(context)
                && new DailyLimiter(context, "accessibility_notification_day_counter").claimDailyRun()) {
            RecordingNotification.getInstance().showIssueNotification(context);
        }
    }

    public void setupLocale(Application app)
    {
        RecordSettings.currentLocale = Locale.getDefault();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String localeStr = prefs.getString("language_selected","");
        AppSettings.setAppLocale(app.getBaseContext(), localeStr);
    }

    public void startForegroundIfNeeded(Context context)
    {
        // Only acts when the background service is already running, sending it the foreground
        // update action through the service class the platform requires.
        boolean svcStarted = AppSettings.isBackgroundServiceRunning(context);
        if ( svcStarted )
        {
            Intent startIntent = new Intent(context, RecordSettings.getPlatformClass(context));
            startIntent.setAction("solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE");
            AppSettings.startServiceCompat(context, startIntent);
        }
    }
    public void installTlsSupport()
    {
        // Runs only on KitKat and older; each failure below is logged at debug level and
        // swallowed, so startup carries on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            try {
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(context);
                // Requests a TLSv1.2 context and builds an engine from it; a missing protocol or a
                // failed initialisation lands in the catches below.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (com.google.android.gms.common.GooglePlayServicesRepairableException googlePlayServicesRepairableException) {
                Log.d("CallRecorderAppHelper", googlePlayServicesRepairableException.toString());
            } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException googlePlayServicesNotAvailableException) {
                Log.d("CallRecorderAppHelper", googlePlayServicesNotAvailableException.toString());
            } catch (NoSuchAlgorithmException nsae) {
                Log.d("CallRecorderAppHelper", nsae.toString());
            } catch (KeyManagementException kme) {
                Log.d("CallRecorderAppHelper", kme.toString());
            }
        }
    }

    public void openDatabase(Application app)
    {
        CallDatabase recordingsManager = new CallDatabase(app);
        // Opens the database writable once and always closes it in finally, even after an
        // SQLiteException, which is logged rather than thrown so init continues.
        try {
            recordingsManager.openWritable();
        } catch (SQLiteException e) {
            Log.e("CallRecorderApplication", "Failed to open database", e);
        } finally {
            recordingsManager.close();
        }
    }

    private void setupSettings(Application app)
    {
        AppSettings.applyAppTheme(app);
    }

    private void preloadAsyncTask()
    {
        // Loads the AsyncTask class on the calling thread.
        try {
            // Class.forName loads and initialises AsyncTask on the calling thread; any Throwable,
            // including linkage errors, is swallowed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }

    private void doNothing(Context context)
    {
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void setPackageName( String name )
    {
        packageName = name;
    }

    public void updateLanguage( Application app )
    {
        // Reads the stored language again so a newly saved choice is applied to the base context.
        String localeStr = prefs.getString("language_selected","");
        AppSettings.setAppLocale(app.getBaseContext(), localeStr);
    }
}
