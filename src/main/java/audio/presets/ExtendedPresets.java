/*
 * Fills the preset list with the detected preset, three primary and two alternate source/method
 * pairs, and a last enabled source 1, method 2 entry with loudness 10: seven entries in all.
 */
package audio.presets;

import android.content.Context;

public class ExtendedPresets extends BasePresetManager {
    public static BasePresetManager getInstance(Context context) {
        if (instance == null) {
            instance = new ExtendedPresets(context);
        }
        return instance;
    }

    @Override
    protected void addPrimaryPresets() {
        presets.addDefaultPreset(4, 1);
        presets.addDefaultPreset(1, 1);
        presets.addDefaultPreset(7, 1);
    }

    @Override
    protected void addAltPresets() {
        presets.addDefaultPreset(1, 2);
        presets.addDefaultPreset(7, 2);
    }

    @Override
    protected void initialize(PresetManager presets) {
        super.initialize(presets);
        addExtraPresets();
    }

    // private constructor
    private ExtendedPresets(Context context) {
        super(context);
    }

    /**
     * This lands at index 6, and selectPreset resets to the first preset when the saved index
     * points here.
     */
    private void addExtraPresets() {
        presets.addPresetWithOption(1, 2, 10, true);
    }
}
