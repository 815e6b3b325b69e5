/*
 * Fills the preset list with the detected preset, four primary entries (one with loudness 12), two
 * alternates and a final enabled source 1, method 2 entry with loudness 12: eight entries in all.
 */
package audio.presets;

import android.content.Context;

public class DefaultPresets extends BasePresetManager {
    public static BasePresetManager getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultPresets(context);
        }

        return instance;
    }

    @Override
    protected void addPrimaryPresets() {
        presets.addDefaultPreset(4, 1);
        presets.addPresetWithOption(6, 2, 12, false);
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
    private DefaultPresets(Context context) {
        super(context);
    }

    /**
     * This lands at index 7, and PresetManager.selectPreset falls back to the first preset when
     * the saved index points at this enabled entry.
     */
    private void addExtraPresets() {
        presets.addPresetWithOption(1, 2, 12, true);
    }
}
