/*
 * Keeps the overlay_controls_ui switch in a settings screen in step with the appear-on-top
 * permission and stores the manual-control mode. bindPreference routes each toggle to onToggle.
 * Turning manual mode on without the permission shows a dialog first; otherwise the mode is
 * written at once. Where the mode is stored depends on recording_mode, and each write is followed
 * by RecordingModeState.sendSettingsUpdate. refreshPreference unchecks the switch while the
 * permission is missing.
 */
package app.recordings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecordercore.AppSettings;

/**
 * Handles the overlay controls preference and the appear-on-top permission it needs.
 */

public class OverlayControlsController {
    private Activity activity = null;
    private PreferenceFragmentCompat settingsFragment;
    /**
     * When true, cancelling the permission dialog only unchecks the switch and leaves the stored
     * mode unchanged.
     */
    private boolean fromSettings;
    private PreferenceManager preferenceManager;


    public OverlayControlsController(PreferenceFragmentCompat settingsFragment, boolean fromSettings) {

        this.settingsFragment = settingsFragment;
        // requireActivity throws if the fragment is not attached, so this object can only be built
        // once the fragment is attached.
        this.activity = this.settingsFragment.requireActivity();
        this.fromSettings = fromSettings;
        preferenceManager = settingsFragment.getPreferenceManager();

    }

    private void applyControlMode(boolean manualMode) {
        // Example: recording_mode 1 (also the default when unset) or 2 writes manual_controls, 0
        // writes overlay_controls_manual_mode, and any other value writes nothing but still sends
        // the update.
        int recordingMode = AppSettings.getIntPref(this.activity, "recording_mode", 1);
        if (recordingMode == 1|| recordingMode == 2) {
            AppSettings.putBooleanPref(this.activity, "manual_controls", manualMode);
        } else if(recordingMode == 0) {
            AppSettings.putBooleanPref(this.activity, "overlay_controls_manual_mode", manualMode);
        }
        RecordingModeState.sendSettingsUpdate(this.activity);
    }


    /**
     * OK opens the system screen and turns manual mode on before the permission is granted. Cancel
     * calls setChecked(false) on "overlay_controls_ui". Manual mode is turned off only when the dialog was
     * not opened from settings.
     */
    private void showOverlayPermissionDialog(boolean manualMode) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.activity);

        alertDialog.setMessage(this.activity.getResources().getString(R.string.enable_appear_on_top_permission))
                .setCancelable(false)
                .setPositiveButton(this.activity.getResources().getString(R.string.ok),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface Dialog,
                                                int which) {
                                openOverlaySettings(activity);
                                applyControlMode(true);
                            }
                        }).setNegativeButton(this.activity.getResources().getString(R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                TwoStatePreference sp = (TwoStatePreference)settingsFragment.getPreferenceManager().findPreference("overlay_controls_ui");
                                sp.setChecked(false);
                                if(!fromSettings){
                                    applyControlMode(false);
                                }
                            }
                        });

        AlertDialog alert = alertDialog.create();
        alert.show();

    }

    public static void openOverlaySettings(Activity activity) {
        Intent intent = new Intent();
        // Opens the system appear-on-top screen for this package, which is named through the
        // package: URI.
        intent.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public void onToggle(boolean manualMode){
        // The permission is needed only to turn manual mode on; turning it off, or turning it on
        // while the permission is held, writes the mode directly.
        if (manualMode&&isOverlayPermissionMissing()) {
            showOverlayPermissionDialog(manualMode);
        }else {
            applyControlMode(manualMode);
        }
    }
    
    public void bindPreference(){
        // When hasRuntimePermissions is false no listener is attached, so toggles never reach
        // onToggle.
        if(AppSettings.hasRuntimePermissions()){
            preferenceManager.findPreference("overlay_controls_ui").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    onToggle((Boolean) o);
                    if((boolean)o){
                        TwoStatePreference sp = (TwoStatePreference)preferenceManager.findPreference("overlay_controls_ui");

                    }
                    // Returning true lets the switch keep its new value even while the permission
                    // dialog is open; Cancel then unchecks it.
                    return true;
                }
            });
        }
    }

    /**
     * When sp exists and isChecked() holds, setChecked receives whether the overlay permission is held.
     */
    public void refreshPreference(){
        TwoStatePreference sp = (TwoStatePreference) preferenceManager.findPreference("overlay_controls_ui");
        if(sp!=null && sp.isChecked()){
            sp.setChecked(!isOverlayPermissionMissing());

        }
    }

    public static boolean needsOverlayPermission(Context context) {
        // Always false when hasRuntimePermissions is false, so onToggle then never shows the
        // dialog.
        return AppSettings.hasRuntimePermissions()&&!Settings.canDrawOverlays(context);
    }

    public boolean isOverlayPermissionMissing(){
        return needsOverlayPermission(this.activity);
    }




}
