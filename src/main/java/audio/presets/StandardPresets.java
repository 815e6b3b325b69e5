/*
 * Builds the basic six-entry list: the detected preset at index 0, sources 4, 1 and 7 with method
 * 1, then sources 1 and 7 with method 2, with no conditional extras.
 */
package audio.presets;

import android.content.Context;

public class StandardPresets extends BasePresetManager {
    public static BasePresetManager getInstance(Context context) {
        if (instance == null) {
            instance = new StandardPresets(context);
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

    // private constructor
    private StandardPresets(Context context) {
        super(context);
    }
}
