/*
 * Holds one preset's audio source, method, loudness, enabled flag and call delays. The
 * four-argument constructor keeps the 500/1000 default delays, and the five-argument one keeps
 * enabled false.
 */
package audio.presets;

public class PresetConfig {
    protected int audioSource;
    protected int audioMethod;
    protected int loudness;
    protected int inDelay       = 500;
    protected int outDelay      = 1000;
    protected boolean enabled   = false;

    public PresetConfig(int audioSource, int audioMethod, int loudness, boolean enabled) {
        this.enabled = enabled;
        this.audioSource = audioSource;
        this.audioMethod = audioMethod;
        this.loudness = loudness;
    }

    // Index 0 is the incoming call delay, index 1 the outgoing one
    public int getDelay(int index) {
        // Method 1 always reports the defaults, so a method 1 preset built with inDelay 2000 still
        // returns 500, while method 3 with 2000 returns 2000. Any index other than 0 or 1 gives 0.
        if (index == 0) {
            return (audioMethod == 1 ? 500 : inDelay);
        }
        else if (index == 1) {
            return (audioMethod == 1 ? 1000 : outDelay);
        }
        else {
            return 0;
        }
    }

    public PresetConfig(int audioSource, int audioMethod, int loudness, int delayIn, int delayOut) {
        this.audioSource = audioSource;
        this.audioMethod = audioMethod;
        this.loudness = loudness;
        this.inDelay = delayIn;
        this.outDelay = delayOut;
    }

    public int getAudioMethod() { return audioMethod; }
    public int getAudioSource() { return audioSource; }
    public int getLoudnessLevel()  { return loudness; }
    public boolean isEnabled() {  return enabled; }
}
