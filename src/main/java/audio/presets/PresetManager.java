/*
 * Keeps an ordered list of presets and writes a chosen preset's source, method, delays and
 * loudness into app preferences. Each save has two variants picked by isPresetChange: true writes
 * the keys ending in _presets, false writes the plain keys. The BasePresetManager subclasses put
 * the result of detectPreset at index 0 before any fixed entries. That makes index 0 the fallback
 * for selectPreset and the gain source for getFirstPresetGain and isPresetAudioEnabled.
 */
package audio.presets;

import android.content.Context;
import android.util.Log;

import androidx.preference.ListPreference;

import com.solsalia.callrecordercore.AppSettings;

import device.DeviceCapability;
import device.DeviceInfo;

import java.util.ArrayList;

public class PresetManager {
    private Context context;
    /**
     * Static, so each PresetManager constructor replaces the object that all instances read.
     */
    private static DeviceInfo deviceInfo = null;
    private DeviceCapability recorderInfo = null;
    private ArrayList<PresetConfig> presetList = null;

    public PresetManager(Context context) {
        this.context = context;
        PresetManager.deviceInfo = new DeviceInfo(context);
        recorderInfo = new DeviceCapability(deviceInfo);
        presetList = new ArrayList<>();
    }

    /**
     * Each branch writes the same value to both the default and the current key for each
     * direction.
     */
    private void saveDelays(boolean isPresetChange, int dIn, int dOut) {
        if (isPresetChange) {
            AppSettings.putIntPref(context, "delay_call_in_default_presets", dIn);
            AppSettings.putIntPref(context, "delay_call_in_presets", dIn);
            AppSettings.putIntPref(context, "delay_call_out_default_presets", dOut);
            AppSettings.putIntPref(context, "delay_call_out_presets", dOut);
        } else {
            AppSettings.putIntPref(context, "delay_call_in_default", dIn);
            AppSettings.putIntPref(context, "delay_call_in", dIn);
            AppSettings.putIntPref(context, "delay_call_out_default", dOut);
            AppSettings.putIntPref(context, "delay_call_out", dOut);
        }
    }

    private void saveAudioMethod(int audioMethod, boolean isPresetChange) {
        if (isPresetChange) {
            AppSettings.putStringPref(context, "audio_method_presets", String.valueOf(audioMethod));
        } else {
            // Only the plain path resets audio_method_view to 0, and isPresetAudioEnabled reads
            // that value back.
            AppSettings.putStringPref(context, "audio_method", String.valueOf(audioMethod));
            AppSettings.putStringPref(context, "audio_method_view", String.valueOf(0));
        }
    }

    private void saveAudioSource(int audioSource, boolean isPresetChange) {
        if (isPresetChange) {
            AppSettings.putStringPref(context, "audio_source_presets", String.valueOf(audioSource));
        } else {
            AppSettings.putStringPref(context, "audio_source", String.valueOf(audioSource));
            AppSettings.putStringPref(context, "audio_source_view", String.valueOf(0));
        }
    }

    private void applyPreset(PresetConfig p, boolean isPresetChange) {
        int audioMethod = p.getAudioMethod();
        saveAudioSource(p.getAudioSource(), isPresetChange);
        saveAudioMethod(audioMethod, isPresetChange);
        // file_type is written only when AppSettings.isSdkBelow(16) is true: method 2 stores 2,
        // any other method stores 1.
        if (AppSettings.isSdkBelow(16)) {
            if (audioMethod == 2) {
                AppSettings.putStringPref(context, "file_type", String.valueOf(2));
            } else {
                AppSettings.putStringPref(context, "file_type", String.valueOf(1));
            }
        }
    }

    // Falls back to the first preset and selects it in the presets list
    private PresetConfig resetToFirstPreset(androidx.preference.PreferenceManager screen) {
        // Writes the first preset to both the plain and the preset keys, then marks index 0 in the
        // ListPreference under presets_list. presetList must not be empty.
        applyFirstPreset(false);
        applyFirstPreset(true);
        ((ListPreference) screen.findPreference("presets_list")).setValueIndex(0);
        AppSettings.startVoiceCallChecker(context);
        return presetList.get(0);
    }

    /**
     * Used by BasePresetManager for the detected preset. It is the only adder that creates a
     * PresetConfig2, which the casts in getFirstPresetGain and isPresetAudioEnabled rely on.
     */
    public void addPresetConfig(int audioSource, int audioMethod, int loudness, int gain, int inDelay, int outDelay) {
        PresetConfig2 p = new PresetConfig2(audioSource, audioMethod, loudness, gain, inDelay, outDelay);
        presetList.add(p);
    }

    /**
     * Loudness is 0 and enabled is false, but the delays are explicit, and getDelay returns them
     * unless audioMethod is 1.
     */
    public void addPreset(int audioSource, int audioMethod, int inDelay, int outDelay) {
        PresetConfig c = new PresetConfig(audioSource, audioMethod, 0, inDelay, outDelay);
        presetList.add(c);
    }

    public void addPresetWithOption(int audioSource, int audioMethod, int loudness, boolean enabled) {
        PresetConfig c = new PresetConfig(audioSource, audioMethod, loudness, enabled);
        presetList.add(c);
    }

    /**
     * Shorthand for loudness 0, not enabled, default delays of 500 and 1000.
     */
    public void addDefaultPreset(int audioSource, int audioMethod) {
        addPresetWithOption(audioSource, audioMethod, 0, false);
    }

    public void applyPresetDelays(int offset, boolean isPresetChange) {
        // offset must be a valid list index; ArrayList.get throws IndexOutOfBoundsException
        // otherwise.
        PresetConfig p = presetList.get(offset);
        saveDelays(isPresetChange, p.getDelay(0), p.getDelay(1));
    }

    public void applyFirstPresetDelays(boolean isPresetChange) {
        applyPresetDelays(0, isPresetChange);
    }

    public void applyLoudnessLevel(int offset, boolean isPresetChange) {
        // The loudness goes under the chosen key and, on both paths, under the low-level gain key
        // as well.
        int gain = presetList.get(offset).getLoudnessLevel();
        if (isPresetChange) {
            AppSettings.putIntPref(context, "loudness_level_presets", gain);
        } else {
            AppSettings.putIntPref(context, "loudness_level", gain);
        }
        AppSettings.putIntPref(context, "low-level-recording-gain-decibels", gain);
    }

    public void applyPresetAt(int offset, boolean isPresetChange, boolean isSelectedPreset) {
        // An offset at or past the end is skipped without error, but the index is still saved
        // below. For example, offset 9 on a six-entry list applies nothing yet stores 9 when
        // isPresetChange is true and isSelectedPreset is false.
        if (offset < presetList.size()) {
            PresetConfig preset = null;
            try {
                preset = presetList.get(offset);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.d("Presets", "Apply preset failed", e);
            }
            if (preset != null) {
                applyPreset(preset, isPresetChange);
            }
        }

        // getSavedPresetIndex and selectPreset read back this stored value; passing
        // isSelectedPreset true leaves it untouched.
        if (isPresetChange && !isSelectedPreset) {
            AppSettings.putStringPref(context, "presets_list", String.format("%d", offset));
        }
    }

    public void applyPresetIndex(int offset, boolean isPresetChange) {
        applyPresetAt(offset, isPresetChange, false);
    }

    public void applyFirstPreset(boolean isPresetChange) {
        applyPresetIndex(0, isPresetChange);
    }

    /**
     * With auto select on, the detected preset (index 0) is applied to the preset keys; off leaves
     * the stored choice for the caller to select.
     */
    public void setAutoSelect(boolean autoSelect) {
        if (autoSelect) {
            applyFirstPreset(true);
        }
    }

    public int getPresetCount() {
        return presetList.size();
    }

    public int getFirstPresetGain() {
        // The cast holds because index 0 is the detected preset added through addPresetConfig. p
        // is null only when presetList is null, which the constructor rules out, and an empty list
        // makes get throw.
        PresetConfig2 p = (PresetConfig2) getPreset(0);
        int gain = 0;
        if (p != null) {
            gain = p.getGainForSdk(context);
        }
        return gain;
    }

    public PresetConfig2 detectPreset() {

        // Choices are keyed on the exact SDK number, so any version without a case falls to
        // default: source 1, method 2, gain 5.
        int presetVersion = DeviceInfo.getSdkVersion();
        int audioSource;
        int audioMethod;
        // loudness stays 0 except in the first M branch, which sets 10.
        int loudness = 0;
        int gain = 0;

        // Logic by android version number.
        int inDelay = 500;
        int outDelay = 1000;

        switch (presetVersion) {
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                audioSource = 4;
                audioMethod = 1;
                break;
            case android.os.Build.VERSION_CODES.M:
                // On M the branches are tried in order and the first match wins. The first branch
                // sets loudness 10 but leaves gain at 0; the fallback sets gain 6 only when one of
                // its listed checks holds.
                if (recorderInfo.isManufacturerOnto2() && recorderInfo.isDeviceMode()) {
                    audioSource = 7;
                    audioMethod = 2;
                    loudness = 10;
                }
                else if ((recorderInfo.isHardwareConnection() || recorderInfo.isConnectionOrBrand()) &&
                        (recorderInfo.isManufacturerOnto4() || recorderInfo.isManufacturerOnto5() ||
                                recorderInfo.isManufacturerConnection() || recorderInfo.isConnectionOrBrand())) {
                    audioSource = 7;
                    audioMethod = 3;
                    gain = 6;
                } else if ((recorderInfo.isHardwareConnection() && recorderInfo.isManufacturerConnection3())) {
                    audioSource = 1;
                    audioMethod = 3;
                    gain = 6;
                } else {
                    audioSource = 4;
                    audioMethod = 1;
                    if (recorderInfo.isManufacturerOntoLaunch() || recorderInfo.isManufacturerConnectionMethod() ||
                            recorderInfo.isManufacturerMode() || (recorderInfo.isManufacturerOnto4() && recorderInfo.isHardwareAudioMode()) ||
                            (recorderInfo.isHardwareConnection())) {
                        gain = 6;
                    }
                }
                break;
           case android.os.Build.VERSION_CODES.N:
           case android.os.Build.VERSION_CODES.N_MR1:
           case android.os.Build.VERSION_CODES.O:
           case android.os.Build.VERSION_CODES.O_MR1:
               String deviceModel = deviceInfo.getModel();

               // This first branch needs SDK O or O_MR1, the Onto4 manufacturer check, and a model
               // containing either value that AppSettings.parseRot13Prefix returns.
               if (presetVersion >= android.os.Build.VERSION_CODES.O &&
                           recorderInfo.isManufacturerOnto4() &&
                       (deviceModel.contains(AppSettings.parseRot13Prefix("FZ-T960St_AUDIO_MODE", 8)) ||
                        deviceModel.contains(AppSettings.parseRot13Prefix("FZ-T965St_AUDIO_MODE", 8)))) {
                   audioSource = 7;
                   audioMethod = 4;
               }
               else if ((recorderInfo.isHardwareConnection() && recorderInfo.isManufacturerOnto5()) ||
                                recorderInfo.isManufacturerOnto4()) {
                   audioSource = 7;
                   audioMethod = 3;
                   if (recorderInfo.isHardwareConnection() && (recorderInfo.isManufacturerOnto4() ||
                           recorderInfo.isManufacturerOnto5()) && presetVersion == android.os.Build.VERSION_CODES.N_MR1) {
                       // The longer delays apply only on N_MR1 with hardware connection and the
                       // Onto4 or Onto5 check; with method 3, getDelay passes them through
                       // unchanged.
                       inDelay = 2000;
                       outDelay = 3000;
                   }
               }
               else if (recorderInfo.isBrandOnto2()) {
                   audioSource = 4;
                   audioMethod = 1;
                   if (recorderInfo.isManufacturerOnto() && presetVersion == android.os.Build.VERSION_CODES.O_MR1) {
                       gain = 6;
                   } else {
                       gain = 3;
                   }
               }
               else {
                   audioSource = 4;
                   audioMethod = 1;
                   gain = 6;
                   // On N_MR1 without Onto3, the returned object holds 2000/3000. Because the
                   // method is 1, getDelay reports 500/1000 and applyPresets stores those, while
                   // getInDelay still returns 2000.
                   if (presetVersion == android.os.Build.VERSION_CODES.N_MR1 && !recorderInfo.isManufacturerOnto3()) {
                       inDelay = 2000;
                       outDelay = 3000;
                   }
               }
               break;
            case android.os.Build.VERSION_CODES.P:
                // presetVersion is 28 here, so this picks source 4 and the next check always takes
                // the method 1 path. Gain is 6 when the Onto4 or Connection3 check holds and 4
                // otherwise.
                if (presetVersion <= 13) {
                    audioSource = 1;
                }
                else {
                    audioSource = 4;
                }
                // Sdk >= 28
                if (presetVersion >= android.os.Build.VERSION_CODES.P) {
                    audioMethod = 1;
                    if (!recorderInfo.isManufacturerOnto4() && !recorderInfo.isManufacturerConnection3()) {
                        gain = 4;
                    }
                    else {
                        gain = 6;
                    }
                }
                else {
                    audioMethod = 1;
                }

                break;
            default:
                audioSource = 1;
                audioMethod = 2;
                gain = 5;
                break;

        }
        return new PresetConfig2(audioSource, audioMethod, loudness, gain, inDelay, outDelay);
    }

    public PresetConfig getPreset(int index) {
        // Returns null only when presetList is null; an out-of-range index throws from
        // ArrayList.get.
        if (presetList != null) {
            return presetList.get(index);
        }
        else {
            return null;
        }
    }

    public int indexOfPreset(int audioSource, int audioMethod) {
        int idx = 0;
        // The first match wins, so a duplicate pair resolves to the earliest entry. On SDK 22 the
        // detected preset is source 4, method 1, the same pair as the first fixed entry, so this
        // returns 0. A result of -1 means no match.
        for (PresetConfig preset : presetList) {
            if (audioSource == preset.getAudioSource() && audioMethod == preset.getAudioMethod()) {
                return idx;
            }
            idx++;
        }
        return -1;
    }

    public PresetConfig selectPreset(androidx.preference.PreferenceManager screen) {
        // The first preset is always written to the plain keys before the saved choice is checked.
        applyFirstPreset(false);
        int index = getSavedPresetIndex();
        // getSavedPresetIndex already maps -1 to 0, so only other negative values reach this null
        // return.
        if (index < 0) {
            return null;
        }
        // Index 8 on an eight-entry list is past the end, and an entry with enabled true is also
        // rejected. Both cases reset to index 0 and return the first preset.
        if ((index + 1) > presetList.size()) {
            return resetToFirstPreset(screen);
        }
        else if (presetList.get(index).isEnabled()) {
            return resetToFirstPreset(screen);
        }
        else if (index >= 0) {
            return presetList.get(index);
        }
        return null;
    }

    public boolean isPresetAudioEnabled(boolean isSelected, int selectedAudioMethod) {
        boolean showAlert = false;
        // audio_method_view defaults to 1 when unset, and Integer.parseInt throws
        // NumberFormatException if the stored string is not a number.
        int methodView = Integer.parseInt(AppSettings.getStringSetting(context,
                                                            "audio_method_view",
                                                            String.valueOf(1)));
        // The alert needs arch audio mode, plus either an unselected state with view 0 or a
        // selected method of 0, and then a nonzero first-preset gain. From SDK 29 that gain is
        // always 5, so the other conditions alone decide.
        if (recorderInfo.isArchAudioMode() &&
                ((!isSelected && methodView == 0) ||
                 (isSelected && selectedAudioMethod == 0))) {
            PresetConfig2 p = (PresetConfig2) getPreset(0);
            if (p != null) {
                showAlert = (p.getGainForSdk(context) != 0);
            }
        }
        return showAlert;
    }

    public boolean isPresetEnabled(int index) {
        // An out-of-range index throws from getPreset instead of giving false.
        PresetConfig c = getPreset(index);
        return c != null ? c.isEnabled() : false;
    }

    public void resetDelaysToDefaults() {
        // These are the same 500 and 1000 that PresetConfig uses as defaults, written only to the
        // plain keys.
        saveDelays(false, 500, 1000);
    }

    public int getSavedPresetIndex() {
        // The list index is stored as a string, and Integer.valueOf throws NumberFormatException
        // for non-numeric text.
        int savedIndex = Integer.valueOf(
                AppSettings.getStringSetting(context, "presets_list",
                        String.format("%d", 0)));
        // -1 becomes 0; other negative values are returned unchanged.
        if (savedIndex == -1) {
            savedIndex = 0;
        }
        return savedIndex;
    }
}
