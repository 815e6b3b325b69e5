/*
 * Adds a gain value and raw delay getters to PresetConfig; PresetManager stores the detected
 * preset as this type at index 0.
 */
package audio.presets;

import android.content.Context;

import device.DeviceInfo;

public class PresetConfig2 extends PresetConfig {
    private int gain;

    public PresetConfig2(int audioSource, int audioMethod, int loudness, int gain, int inDelay, int outDelay) {
        super(audioSource, audioMethod, loudness, false);
        this.loudness = loudness;
        this.gain = gain;
        this.inDelay = inDelay;
        this.outDelay = outDelay;
    }

    public int getGainForSdk(Context context) {
        // From SDK 29 on, the stored gain is ignored and 5 is returned.
        if (DeviceInfo.getSdkVersion() < 29) {
            return gain;
        }
        else {
            return 5;
        }
    }

    public int getInDelay() { return inDelay; }
    public int getOutDelay() { return outDelay; }
}
