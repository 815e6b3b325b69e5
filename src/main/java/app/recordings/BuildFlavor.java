/*
 * Declares the per-flavor answers the app reads at run time: licensing, trial and ad state,
 * identity strings and store links, the activity, service, list and widget classes to use, and
 * which tabs and modes exist.
 */
package app.recordings;

import android.content.Context;

/**
 * Defines the features that are per-flavor specific.
 */
public interface BuildFlavor {

    int getFlavorCode();

    void onInitialize(Context context);

    boolean isTrialExpired(Context context);

    boolean isLicensed();

    boolean isAdSupported();

    String getAppName();

    String getPackageId();

    Class getMainActivityClass();

    String getAppPackage();

    String getSharePackage();

    String getMarketUrl();

    Class getRecordingListClass();

    Class getServiceClass();

    String getUpgradeUrl();

    boolean canShowNotification(Context context, int notificationId);

    int getWidgetLayoutId();

    boolean isPassiveModeSupported();

    boolean hasVoiceTab();

    boolean hasClipsTab();

    Class getWidgetProviderClass();
}
