package app.recordings;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.solsalia.callrecordercore.AppSettings;

import audio.presets.PresetManager;
import device.DeviceInfo;

/**
 * Helper for transitions between different Android versions.
 * 
 * Keeps track of the Android version the app last ran on.
 * Whenever a new version is detected, the audio configuration
 * is adjusted for it.
 *
 */
public class AndroidVersionHelper {

	/**
	 * Set in checkVersion, which must run before commitDeviceInfo uses it.
	 */
	private DeviceInfo deviceInfo;
	
	// -----------------------------------------------------------------------------
	// choose upgrade action for the specific upgrade step
	private int chooseUpgradeAction(Context context, int prevVersion, int newVersion) {
		
		// Fresh install: apply the full configuration reset
		if (prevVersion == 0) {
			// Action codes: 0 does nothing, 1 resets both sides (true and false), 2 resets the
			// first preset on the true side, 3 reapplies delays while keeping the gain.
			return 1;
		}
		
		// no upgrade detected
		if (prevVersion == newVersion) {
			return 0;
		}
		
		// If this is a downgrade then nothing to do
		if (newVersion < prevVersion) {
			return 0;						
		}
		
		// with automatic configuration enabled, adjust the configuration
		// depending on the selected preset
		if (AppSettings.getBooleanSetting(context, "automatic_configuration_switch", false)
			&& newVersion >= Build.VERSION_CODES.M) {
			// Throws NumberFormatException if the stored value is not numeric. The default -1
			// matches no preset, so it falls through to 0.
			int presetIndex = Integer.parseInt(AppSettings.getStringSetting(context, 
							"presets_list", String.format("%d", -1)));

			if (presetIndex == 0) {
				return 2;
			}

			else if (presetIndex == 6 ||
					 presetIndex == 7) {

				// Presets 6 and 7 are only adjusted when the new version is API 25, 26 or 27.
				if (newVersion == Build.VERSION_CODES.N_MR1 
					|| newVersion == Build.VERSION_CODES.O
					|| newVersion == Build.VERSION_CODES.O_MR1) {
								
					return 3;
					
				}
			}
		}

		return 0;
	}
	
	
	// -----------------------------------------------------------------------------
	// run first time initialization for a new app version
	private void runInitialSetup(Context context, int deviceSdkVersion) 
	{
		Log.d("AndroidVerHelper", String.format("Initial android version %d", 
	    										deviceSdkVersion));

		// apply automatic configuration
		applyUpgradeAction(context, 0, deviceSdkVersion);
	}


	// -----------------------------------------------------------------------------
	// run an upgrade sequence to a new sdk version
	private void runUpgrade(Context context, int oldDeviceSdkVersion, int deviceSdkVersion) 
	{
		Log.d("AndroidVerHelper", String.format("Android version upgrade %d to %d",
												    oldDeviceSdkVersion, deviceSdkVersion));
		
		// apply configuration upgrade
		applyUpgradeAction(context, oldDeviceSdkVersion, deviceSdkVersion);		

		// upgrade from a version older than Android 9
		if (oldDeviceSdkVersion < Build.VERSION_CODES.P) {
			
			AppSettings.enablePlayerLowLevel(context);
			
			PresetManager presetManager = AppSettings.getAudioController(context);
			// Presets 6 and above are replaced by the first preset on the true side.
			if (presetManager.getSavedPresetIndex() >= 6) {
		
				presetManager.applyFirstPreset(true);
				AppSettings.resetVoiceCallState(context, true);
			}
		}
		
		// upgrade from a version older than Android 10
		if (oldDeviceSdkVersion < Build.VERSION_CODES.Q) {
			
			AppSettings.syncAudioMethod(context);			
			AppSettings.updateZeroSamplesFlag(context);
		}
	}
	
	
	// ---------------------------------------------------------------------------------
	// apply the upgrade action
	private void applyUpgradeAction(Context context, int prevVer, int newVer) {

	    PresetManager presetManager = AppSettings.getAudioController(context);

	    int action = chooseUpgradeAction(context, prevVer, newVer);
	    
	    switch (action) {

	    case 0:
	        break;

	    case 2:
	        presetManager.applyFirstPreset(true);
	        AppSettings.resetVoiceCallState(context, true);
	        presetManager.applyLoudnessLevel(0, true); 
	        presetManager.applyFirstPresetDelays(true);
	        break;

	    case 3:
	        // do not change gain
	        presetManager.applyPresetDelays(presetManager.getFirstPresetGain(), true);
	        break;

	    // Each step runs for both the true and the false side.
	    case 1: {
	    	presetManager.applyFirstPreset(true);
	    	presetManager.applyFirstPreset(false);
	    	AppSettings.resetVoiceCallState(context, true);
	    	AppSettings.resetVoiceCallState(context, false);

	    	presetManager.applyLoudnessLevel(0, true);
	    	presetManager.applyLoudnessLevel(0, false);

	    	presetManager.applyFirstPresetDelays(true);
	    	presetManager.applyFirstPresetDelays(false);
	    	
	    	break;
	    	}
	    }
	}
	
	
	/**
	 * The running SDK is saved on every call, even when nothing changed or on a downgrade. For
	 * example, saved 28 and running 27 stores 27; returning to 28 then runs runUpgrade(27, 28).
	 */
	public void checkVersion(Context context)
	{
		deviceInfo = new DeviceInfo(context);
		
	    int deviceSdkVer = deviceInfo.getSavedDeviceSdk();
	    int runningSdkVer = DeviceInfo.getSdkVersion();

	    // fresh new install, run initialization
	    if (deviceSdkVer == 0) {
	    	runInitialSetup(context, runningSdkVer);
	    }

	    // check for an android version upgrade
	    else if (deviceSdkVer < runningSdkVer) {
	        runUpgrade(context, deviceSdkVer, runningSdkVer);
	    }

	    // save the running device version
	    commitDeviceInfo();
	}
	
	
	private void commitDeviceInfo()
	{
	    deviceInfo.saveDeviceSdk();
	}
}
