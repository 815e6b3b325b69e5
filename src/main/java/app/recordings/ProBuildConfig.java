/*
 * Pro flavor of BuildFlavor, answering with fixed values: licensed, no trial expiry, no ads,
 * notifications always allowed, and passive mode and both tabs on. Identity strings point at the
 * pro package and its store listing.
 */
package app.recordings;

import android.content.Context;

import com.solsalia.callrecorderpro.CallRecorderService;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecordercore.widget.CallRecorderWidgetProvider;

public class ProBuildConfig implements BuildFlavor {

    /**
     * No setup is needed for this flavor.
     */
    public void onInitialize(Context context) {
    }

    public boolean isTrialExpired(Context context) {
        return false;
    }

    public boolean isLicensed() {
        return true;
    }

    public boolean isAdSupported() {
        return false;
    }

    public String getAppName() {
        return "Auto Call Recorder Pro";

    }

    public String getPackageId() {
        return "com.solsalia.callrecorder";
    }

    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    public String getAppPackage() {
        return "com.solsalia.callrecorderpro";
    }

    public String getSharePackage() {
        // Sharing targets the same package as the app itself.
        return getAppPackage();
    }

    public String getMarketUrl() {
        return "market://details?id=com.solsalia.callrecorderpro";
    }

    public Class getRecordingListClass() {
        return RecordingListActivity2.class;
    }

    public Class getServiceClass() {
        return CallRecorderService.class;
    }

    public String getUpgradeUrl() {
        return "market://details?id=com.solsalia.callrecorderpro";
    }

    public boolean canShowNotification(Context context, int notificationId) {

        return true;
    }

    /**
     * Optional features follow the notification switch of this flavor (feature 1: the Dropbox /
     * Google Drive chooser).
     */
    public boolean isFeatureEnabled(Context context, int feature) {
        // canShowNotification always returns true here, so every feature number is reported
        // enabled.
        return canShowNotification(context, feature);
    }

    /**
     * Main screen tabs of this flavor: a Voice tab (built-in voice recorder) and a Clips tab.
     */
    public boolean hasVoiceTab() {
        return true;
    }

    public boolean hasClipsTab() {
        return true;
    }

    @Override
    public int getFlavorCode() {
        return 0;
    }

    public int getWidgetLayoutId() {
            return R.layout.widget_layout_pro;
    }


    /**
     * ProLicenseChecker.createMarkerFile reads this and writes no marker when it is false.
     */
    public boolean isPassiveModeSupported() {
        return true;
    }

    public Class getWidgetProviderClass() {
        return CallRecorderWidgetProvider.class;
    }
}
