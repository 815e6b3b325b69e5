/*
 * Base for the preset-list variants. The constructor builds device info, capability checks and a
 * PresetManager, then calls the overridable initialize. That step adds the detected preset at
 * index 0 and the subclass's primary and alternate presets after it. Every subclass getInstance
 * reads and sets the one static instance field.
 */
package audio.presets;

import android.content.Context;

import device.DeviceCapability;
import device.DeviceInfo;

public abstract class BasePresetManager {
    protected static BasePresetManager instance;
    protected Context context;

    protected PresetManager presets = null;
    protected DeviceInfo deviceInfo = null;
    protected DeviceCapability recorderInfo = null;

    PresetConfig2 currentConfig = null;

    protected BasePresetManager(Context context) {
        this.context = context;
        this.deviceInfo = new DeviceInfo(context);
        recorderInfo = new DeviceCapability(deviceInfo);
        presets = new PresetManager(context);
        initialize(presets);
    }

    /**
     * currentConfig stays set so subclasses can read the raw detected delays. The stored entry
     * takes its delays through getDelay and its gain through getGainForSdk, so a method 1
     * detection is stored with 500 and 1000.
     */
    protected void applyPresets() {
        currentConfig = presets.detectPreset();
        presets.addPresetConfig(currentConfig.getAudioSource(),
                                currentConfig.getAudioMethod(),
                                currentConfig.getLoudnessLevel(),
                                currentConfig.getGainForSdk(context),
                                currentConfig.getDelay(0),
                                currentConfig.getDelay(1));
    }

    protected void initialize(PresetManager presets) {
        applyPresets();
        addPrimaryPresets();
        addAltPresets();
    }

    protected abstract void addPrimaryPresets();

    protected abstract void addAltPresets();

    public PresetManager getPresetManager() { return presets; }
}
