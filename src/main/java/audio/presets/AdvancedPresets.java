/*
 * Builds a preset list with the detected preset first, then five fixed source/method pairs. When
 * recorderInfo.isArchAudioMode() is true, four more pairs for methods 3 and 4 follow, giving 6 or
 * 10 entries.
 */
package audio.presets;

import android.content.Context;

public class AdvancedPresets extends BasePresetManager {
    private void addThirdPresets() {
        if (recorderInfo.isArchAudioMode()) {
            presets.addDefaultPreset(1, 3);
            presets.addDefaultPreset(7, 3);
        }
    }

    private void addFourthPresets() {
        if (recorderInfo.isArchAudioMode()) {
            presets.addDefaultPreset(1, 4);
            presets.addDefaultPreset(7, 4);
        }
    }

    /**
     * Returns the static instance shared through BasePresetManager, so if another subclass's
     * getInstance ran first, that object comes back instead of an AdvancedPresets.
     */
    public static BasePresetManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdvancedPresets(context);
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
        addThirdPresets();
        addFourthPresets();
    }
    // private constructor.
    private AdvancedPresets(Context context) {
        super(context);
    }
}
