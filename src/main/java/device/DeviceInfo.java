/*
 * Reads device identity from Build and system properties for the Condition filters. It also builds
 * a multi-line diagnostic report from three sources: the parameters saved after the last call, the
 * current recording settings and the device data. It stores the last call's parameters and the
 * device SDK level in shared preferences. The report text builds up in a static buffer that
 * buildReport clears and refills. Two reports built at the same time would therefore mix their
 * lines.
 */
package device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.recordings.AudioSupport;
import cloud.CloudUtils;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.builtinrecorder.BuiltInRecorderPaths;

import java.util.Locale;

import audio.presets.PresetManager;

@SuppressWarnings("deprecation")
public class DeviceInfo {

    /**
     * Shared by all instances; it holds the most recent report, with lines joined by newlines.
     */
    private static String logBuffer = "";
    private Context context = null;
    public final int flag = 0;

    public DeviceInfo(Context ctx) {
        context = ctx;
    }

    /**
     * Drops s when append2 is false, so optional report lines can be passed through with their
     * condition. The first line gets no leading newline, so an empty buffer plus "A" gives "A",
     * and then adding "B" gives "A\nB".
     */
    private void appendLog(String s, boolean append2) {
        if (append2) {
            if (!logBuffer.isEmpty()) {
                logBuffer = String.format("%s\n%s", logBuffer, s);
            } else {
                logBuffer = String.format("%s", s);
            }
        }
    }

    /**
     * Parses the text before the first dot of the release string: "8.1.0" gives 8 and "11" gives
     * 11. A non-numeric first part throws NumberFormatException.
     */
    public static int getReleaseMajor() {
        return Integer.valueOf(Build.VERSION.RELEASE.split("\\.")[0]);
    }

    /**
     * Concatenates versionName, "P" or "F" for legacy mode, versionCode, and a trailing "P" when
     * the update service state check returns true. For example, non-legacy with versionName "2.0",
     * code 45 and the check true gives "2.0F45P". updateServiceRunState is called only outside
     * legacy mode, and the method returns "" if the package is not found.
     */
    private String getAppVersion() {
        String rt = RecordSettings.legacyMode ? "P" : "F";
        String rs = RecordSettings.legacyMode ? "" : RecordSettings.updateServiceRunState(context) ? "P" : "";

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return String.format("%s%s%s%s", info.versionName, rt, formatInt(info.versionCode), rs);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /**
     * Opens and closes a database connection on each call just to read the saved count.
     */
    private int getSavedCount() {
        CallDatabase db = new CallDatabase(context);
        db.openReadable();
        int res = db.countSaved();
        db.close();
        return res;
    }

    /**
     * Written with commit, which is synchronous. last-call-done is set true, and buildReport needs
     * it to print the call-params section. last-adv-recording-worked is reset to 0 each time;
     * buildReport reads it with a default of 2, so 2 means it was never saved.
     */
    public static void saveLastParams(Context ctx, int method, int source, int format, int preset, int level, int delay_in, int delay_out)
    {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("last-call-done", true);

        editor.putInt("last-audio-method", method);
        editor.putInt("last-audio-source", source);
        editor.putInt("last-audio-format", format);
        editor.putBoolean("last-configuration-switch", AppSettings.getBooleanSetting(ctx, "automatic_configuration_switch", false));
        editor.putInt("last-preset-number", preset);
        editor.putInt("last-loudness-level", level);
        editor.putInt("last-recording-delay_call_in", delay_in);
        editor.putInt("last-recording-delay_call_out", delay_out);
        editor.putInt("last-adv-recording-worked", 0);
        editor.commit();
    }

    public String buildReport() {
        String strval = "";

        // Passes 0 and 1 to get the default incoming and outgoing delays; they are used below as
        // fallbacks for both the saved and the current delays.
        int defaultDelayIn = AppSettings.getDelayCallDefault(context, 0);
        int defaultDelayOut = AppSettings.getDelayCallDefault(context, 1);

        // detectPreset is called separately for each of the three values.
        int defaultSPL = AppSettings.getAudioController(context).detectPreset().getGainForSdk(context);
        int defaultNR = AppSettings.getAudioController(context).detectPreset().getAudioSource();
        int defaultEnhance = AppSettings.getAudioController(context).detectPreset().getAudioMethod();

        // The saved preset number is reported only if the configuration switch was on at the last
        // call; otherwise it is -1.
        int current_preset = AppSettings.getBooleanSetting(context, "last-configuration-switch", false) ?
                AppSettings.getIntPref(context, "last-preset-number", -1) : -1;

        int audioMethod = AppSettings.getIntPref(context, "last-audio-method", AppSettings.getDefaultAudioMethod());
        int audioSource = AppSettings.getIntPref(context, "last-audio-source", AppSettings.getDefaultAudioSource());
        int audioFormat = AppSettings.getIntPref(context, "last-audio-format", AppSettings.getDefaultFileType());

        int delayCallIn = AppSettings.getIntPref(context, "last-recording-delay_call_in", defaultDelayIn);
        int delayCallOut = AppSettings.getIntPref(context, "last-recording-delay_call_out", defaultDelayOut);

        int loudnessLevel = AppSettings.getIntPref(context, "last-loudness-level", 0);

        boolean wifiCalling = AppSettings.getBooleanSetting(context, "last-wifi-calling-available", false);
        boolean btDetected = AppSettings.getBooleanSetting(context, "last-bluetooth-detected", false);
        boolean btSwitch = AppSettings.getBooleanSetting(context, "last-bluetooth-switch", true);

        // Integer.parseInt throws if the stored file_type string is not numeric; the same holds
        // for the method and source strings parsed below.
        int fileType = Integer.parseInt(AppSettings.getStringSetting(context, "file_type", AppSettings.getDefaultFileTypeString()));
        boolean isBluetoothSwitch = AppSettings.getBooleanSetting(context, "bluetooth_switch", false);

        String app_ver = getAppVersion();
        String cloud = CloudUtils.getCloudName(context);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = telephonyManager.getNetworkOperatorName();
        int voiceCall = AppSettings.isVoiceCallEnabled(context) ? 1 : 0;
        // The default of 2 separates "never recorded" from the 0 that saveLastParams writes.
        int advRecFlag = AppSettings.getIntPref(context, "last-adv-recording-worked", 2);
        int accEnabled = AppSettings.getBooleanSetting(context, "is-adv-rec-works", false) ? 1 : 0;
        String wifiCallingDate = AppSettings.getStringSetting(context, "wifi-calling-available-date", "");
        String btDetectedDate = AppSettings.getStringSetting(context, "bluetooth-detected-date", "");

        String dis = "";

        // Maps 0, 1 and 2 to mode names; any other stored value leaves the name empty.
        int recordingMode = AppSettings.getIntPref(context, "recording_mode", 1);
        String modeName = "";
        if (recordingMode == 0) {
            modeName = "Manual";
        } else if (recordingMode == 1) {
            modeName = "Automatic";
        } else if (recordingMode == 2) {
            modeName = "Built-in";
        }

        // Currently configured values, as opposed to the ones saved from the last call
        int presetNumber;
        int method;
        int source;
        int currentLoudness;
        int currentDelayIn;
        int currentDelayOut;
        boolean presetSwithChecked = AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false);
        // With presets on, the current values come from the *_presets keys. Otherwise they come
        // from the plain keys, and a "DIS" entry is added from the view keys; for example,
        // methodView 1 and sourceView 4 give "DIS: 14".
        if (presetSwithChecked) {
            presetNumber = AppSettings.getAudioController(context).getSavedPresetIndex();
            method = Integer.parseInt(AppSettings.getStringSetting(context, "audio_method_presets", String.valueOf(1)));
            source = Integer.parseInt(AppSettings.getStringSetting(context, "audio_source_presets", AppSettings.getDefaultAudioSourceString()));
            currentLoudness = AppSettings.getIntPref(context, "loudness_level_presets", AppSettings.getDefaultLoudness());
            currentDelayIn = AppSettings.getIntPref(context, "delay_call_in_presets", defaultDelayIn);
            currentDelayOut = AppSettings.getIntPref(context, "delay_call_out_presets", defaultDelayOut);
        } else {
            presetNumber = -1;
            method = Integer.parseInt(AppSettings.getStringSetting(context, "audio_method", AppSettings.getDefaultAudioMethodString()));
            source = Integer.parseInt(AppSettings.getStringSetting(context, "audio_source", AppSettings.getDefaultAudioSourceString()));
            currentLoudness = AppSettings.getIntPref(context, "loudness_level", AppSettings.getDefaultLoudness());
            currentDelayIn = AppSettings.getIntPref(context, "delay_call_in", defaultDelayIn);
            currentDelayOut = AppSettings.getIntPref(context, "delay_call_out", defaultDelayOut);
            int methodView = Integer.parseInt(AppSettings.getStringSetting(context, "audio_method_view", AppSettings.getDefaultAudioMethodString()));
            int sourceView = Integer.parseInt(AppSettings.getStringSetting(context, "audio_source_view", AppSettings.getDefaultAudioSourceString()));
            dis = String.format("DIS: %d%d", methodView, sourceView);
        }

        // Clears the static buffer first so the report does not contain lines from the previous
        // one.
        clearLog();
        log(String.format("Version: %s", app_ver));
        log(String.format("Android version: %s", getSdkVersion()));

        log(String.format("Manufacturer: %s", getManufacturer()));
        log(String.format("Model: %s", getModel()));
        log(String.format("Hardware: %s", getHardware()));
        log(String.format("Architecture: %s", getArchitecture()));

        log(String.format("Time: %s", AppSettings.getTimestampForFilename()));

        log(String.format("Device: %s", getDevice()));
        log(String.format("Brand: %s", getBrand()));
        log(String.format("Product: %s", getProduct()));
        log(String.format("OS Version: %s", getOsVersion()));
        log(String.format("Version incremental: %s", getIncrementalVersion()));
        log(String.format("Carrier: %s", carrier));

        log(String.format("Saved: %s", formatInt(getSavedCount())));
        // The cloud line is added only when a cloud name is set.
        appendLog(String.format("Cloud: %s", cloud), !cloud.isEmpty());

        // The accessibility state is reported only on Android Q and above.
        if (AppSettings.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            boolean recording = AudioSupport.isAccessibilityServiceEnabled(context);
            log(String.format("Accessibility: %b", recording));
        }

        if (AppSettings.getBooleanSetting(context, "last-call-done", false)) {
            // The values are joined without separators, so preset -1, method 1, source 4 and
            // format 0 print as "-1140".
            log(String.format("\nCall params: %s%s%s%s VC: %s%s%s", formatInt(current_preset), formatInt(audioMethod), formatInt(audioSource), formatInt(audioFormat),
                    formatInt(voiceCall), formatInt(advRecFlag), formatInt(accEnabled)));
            // Delays are stored in milliseconds and printed in seconds with one decimal in US
            // format: 1500 prints as "1.5".
            log(String.format("Delay in: %s out: %s", String.format(Locale.US, "%.1f", delayCallIn / 1000f),
                    String.format(Locale.US, "%.1f", delayCallOut / 1000f)));
            log(String.format("Loudness: %s", formatInt(loudnessLevel)));
            appendLog(String.format("wifi calling: %s", String.valueOf(wifiCalling)), wifiCalling);
            appendLog(String.format("bt: %s %s", String.valueOf(btSwitch), String.valueOf(btDetected)), btDetected);
        }

        log(String.format("\nCurrent params: %s%s%s%s DEF: %s%s%s %s", formatInt(presetNumber), formatInt(method), formatInt(source), formatInt(fileType),
                formatInt(defaultSPL), formatInt(defaultNR), formatInt(defaultEnhance), dis));
        log(String.format("Recording mode: %s", modeName));

        // The line is written only when the folder exists, so its absence means false.
        boolean builtInFolderExist = BuiltInRecorderPaths.getInstance(context).folderExists();
        if (builtInFolderExist) {
            log(String.format("Built-in folder exist: %b", builtInFolderExist));
        }

        log(String.format("Delay default in: %s out: %s", String.format(Locale.US, "%.1f", defaultDelayIn / 1000f),
                String.format(Locale.US, "%.1f", defaultDelayOut / 1000f)));

        log(String.format("Delay in: %s out: %s", String.format(Locale.US, "%.1f", currentDelayIn / 1000f),
                String.format(Locale.US, "%.1f", currentDelayOut / 1000f)));

        log(String.format("Loudness: %s", formatInt(currentLoudness)));

        appendLog(String.format("wifi calling time: %s", wifiCallingDate), !wifiCallingDate.isEmpty());
        appendLog(String.format("bt time: %s %s", isBluetoothSwitch, btDetectedDate), !btDetectedDate.isEmpty());

        // Returns the static buffer itself, which the next buildReport call overwrites.
        strval = logBuffer;
        return strval;
    }

    @Override
    public String toString() {
        return String.format("Device: %s\nModel: %s\nOS Version: %s\nSDK level: %d\nProduct: %s\n",
                getDevice(), getModel(), getOsVersion(), getSdkVersion(), getProduct());
    }

    private void log(String s) {
        appendLog(s, true);
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private String formatInt(int x) {
        return String.format(Locale.US, "%d", x);
    }

    public int getSavedDeviceSdk() {
        return AppSettings.getIntPref(context, "device-version-sdk", 0);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns true only when the context is non-null and RecordSettings reports that ads are not
     * supported.
     */
    public static boolean isRecorderAvailable(Context context) {
        if (context != null) {
            boolean voiceCallReferenceAvailable = !RecordSettings.getSettings().isAdSupported();
            if (voiceCallReferenceAvailable) {
                return true;
            }
        }
        return false;
    }

    private void clearLog() {
        logBuffer = "";
    }

    public String getArchitecture() {
        // Reads the JVM property, not a Build field, so it can be null where "os.arch" is not set;
        // ArchContainsFilter would then throw.
        return System.getProperty("os.arch");
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getDevice() {
        return Build.DEVICE;
    }

    public String getHardware() {
        return Build.HARDWARE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return System.getProperty("os.version");
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getIncrementalVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    /**
     * Writing 0 makes getSavedDeviceSdk return the same value as when nothing was ever saved.
     */
    public void clearSavedDeviceSdk() {
        AppSettings.putIntPref(context, "device-version-sdk", 0);
    }

    /**
     * Re-applies the device's detected preset (index 0) to the preset keys: source, method,
     * loudness and delays, and restarts the voice-call test.
     */
    public void applyDevicePresets() {
        // Applies the first preset, resets the voice-call state, sets loudness level 0 and then
        // applies the first preset's delays, passing true to each call.
        PresetManager presetManager = AppSettings.getAudioController(context);
        presetManager.applyFirstPreset(true);
        AppSettings.resetVoiceCallState(context, true);
        presetManager.applyLoudnessLevel(0, true);
        presetManager.applyFirstPresetDelays(true);
    }

    public void saveDeviceSdk() {
        // Stores the current SDK level, which getSavedDeviceSdk later returns.
        AppSettings.putIntPref(context, "device-version-sdk", DeviceInfo.getSdkVersion());
    }
}
