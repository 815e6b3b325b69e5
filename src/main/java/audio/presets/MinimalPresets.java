/*
 * Smallest preset list: the detected preset at index 0, then sources 4 and 1 with method 1, then
 * source 1 with method 2, four entries in all.
 */
package audio.presets;

import android.content.Context;

public class MinimalPresets extends BasePresetManager {
    public static BasePresetManager getInstance(Context context) {
        if (instance == null) {
            instance = new MinimalPresets(context);
        }
        return instance;
    }

    @Override
    protected void addPrimaryPresets() {
        presets.addDefaultPreset(4, 1);
        presets.addDefaultPreset(1, 1);
    }

    // private constructor
    private MinimalPresets(Context context) {
        super(context);
    }

    @Override
    protected void addAltPresets() {
        presets.addDefaultPreset(1, 2);
    }
}
