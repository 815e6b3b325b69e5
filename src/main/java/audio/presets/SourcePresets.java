/*
 * Builds the detected preset and five fixed source/method pairs. In arch audio mode it adds method
 * 3 entries carrying the detected delays, then method 4 entries, giving 6 or 10 entries.
 */
package audio.presets;

import android.content.Context;

public class SourcePresets extends BasePresetManager {

    /**
     * applyPresets sets currentConfig inside super.initialize, so it is non-null here. getInDelay
     * returns the raw detected value, so a 2000/3000 detection on N_MR1 reaches these method 3
     * entries, and getDelay passes it through.
     */
    private void addThirdPresetsWithDelays() {
        if (recorderInfo.isArchAudioMode()) {
            presets.addPreset(1, 3, currentConfig.getInDelay(), currentConfig.getOutDelay());
            presets.addPreset(7, 3, currentConfig.getInDelay(), currentConfig.getOutDelay());
        }
    }

    private void addFourthPresets() {
        if (recorderInfo.isArchAudioMode()) {
            presets.addDefaultPreset(1, 4);
            presets.addDefaultPreset(7, 4);
        }
    }

    public static BasePresetManager getInstance(Context context) {
        if (instance == null) {
            instance = new SourcePresets(context);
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
        addThirdPresetsWithDelays();
        addFourthPresets();
    }

    // private constructor
    private SourcePresets(Context context) {
        super(context);
    }
}
