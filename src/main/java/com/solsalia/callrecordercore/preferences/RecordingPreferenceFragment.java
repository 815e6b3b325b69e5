/*
 * Drives the recording settings screen: it fills the file-type, audio-method and preset lists,
 * keeps their summaries in step with stored values, and reacts when any recording preference
 * changes. onCreatePreferences looks up the preferences, registers this fragment as their change
 * or click listener and builds the lists. onPreferenceChange calls the base handler, then
 * dispatches on preferenceKey to one handler per key; the shared handled flag it returns tells the
 * preference framework whether to save the new value. Automatic (preset) and manual modes are
 * switched through setPresetMode, while the visible ..._view keys keep the user's choice and the
 * handlers write effective values such as audio_source and audio_method. Delay and loudness are
 * edited in slider dialogs, and onResume can restore a preset saved before the introduction screen
 * opened.
 */
package com.solsalia.callrecordercore.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.introscreen.IntroState;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecorderpro.R;

import app.recordings.AudioSupport;
import device.DeviceInfo;
import audio.presets.PresetConfig;
import audio.presets.PresetManager;

import java.util.ArrayList;
import java.util.Arrays;

public class RecordingPreferenceFragment extends SettingsFragmentBase {
    private static final String TAG = "RecordingPreferenceFragment";
    private ListPreference audioSourcePreference = null;
    private ListPreference fileTypePreference = null;
    private ListPreference audioMethodPreference = null;
    /**
     * Static so that the nested static LoudnessDialogFragment can update this summary after a
     * drag; it holds the preference found by the most recent onCreatePreferences.
     */
    private static Preference loudnessPreference = null;
    private PresetManager presetManager = null;
    private PreferenceScreen preferenceScreen = null;
    private ListPreference presetsPreference = null;
    private static Preference automaticConfigPreference = null;
    /**
     * Preset index and automatic flag captured by onPresetsChanged before a preset switch, so
     * onResume can put them back after the introduction; onResume clears both after its check.
     */
    private int savedPresetIndex = 0;
    private boolean savedAutomaticFlag = false;

    /**
     * Rebuilds the file-type list for the audio method that AppSettings reports for the given
     * mode.
     */
    private void refreshFileTypes(boolean isAutomatic) {
        int method = AppSettings.getAudioMethod(getActivity(), isAutomatic);
        populateFileTypes(isAutomatic, method);
    }

    /**
     * Builds the file-type entries from the FileTypeModes and FileTypeModeValues resources, drops
     * formats that the current method does not allow, and may rewrite the stored format so it
     * stays selectable. Labels and values are removed by matching text and paired by position, so
     * both resources must list the same formats in the same order.
     */
    private void populateFileTypes(boolean auto, int method) {
        ListPreference fileTypePreference = (ListPreference) preferenceManager.findPreference("file_type");
        ArrayList<CharSequence> fileTypeModesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.FileTypeModes)));
        ArrayList<CharSequence> fileTypeModeValuesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.FileTypeModeValues)));
        // Method 1 in automatic mode hides WAV (value 2). A stored WAV choice is moved to AAC (3)
        // when isSdkBelow(18), or to MP4 (4) otherwise.
        if (method == 1) {
            // With method 1 in manual mode nothing is removed and the full list is shown.
            if (auto) {
                removeEntry(fileTypeModesList, "WAV");
                removeEntry(fileTypeModeValuesList, String.valueOf(2));
                // Whether a WAV choice is moved depends on the stored preset method, not only on
                // the method argument.
                int audioMethod = Integer.parseInt(AppSettings.getStringSetting(getActivity(), "audio_method_presets", String.valueOf(1)));
                if (AppSettings.isSdkBelow(18)) {
                    String prefFormat = AppSettings.getStringSetting(getActivity(), "file_type", AppSettings.getDefaultFileTypeString());
                    int prefValue = Integer.parseInt(prefFormat);
                    if (audioMethod == 1 && prefValue == 2) {
                        setFileType(3);
                    }
                } else {
                    String prefFormat = AppSettings.getStringSetting(getActivity(), "file_type", AppSettings.getDefaultFileTypeString());
                    int prefValue = Integer.parseInt(prefFormat);
                    if (audioMethod == 1 && prefValue == 2) {
                        setFileType(4);
                    }
                }
            }
        } else {
            // Remove 3GP on sdk >= 16
            if (DeviceInfo.getSdkVersion() >= 16) {
                removeEntry(fileTypeModesList, "3GP");
                removeEntry(fileTypeModeValuesList, String.valueOf(0));
                // A stored 3GP value would match no remaining entry, so it is replaced with the
                // default format.
                if (Integer.parseInt(fileTypePreference.getValue()) == 0) {
                    setListPreferenceValue("file_type", AppSettings.getDefaultFileTypeString());
                }
            }
        }
        // Both arrays are sized from the label list; toArray fills them in place when they are
        // large enough.
        CharSequence[] fileTypeModes = new CharSequence[fileTypeModesList.size()];
        CharSequence[] fileTypeModeValues = new CharSequence[fileTypeModesList.size()];
        fileTypePreference.setEntries((CharSequence[]) fileTypeModesList.toArray(fileTypeModes));
        fileTypePreference.setEntryValues((CharSequence[]) fileTypeModeValuesList.toArray(fileTypeModeValues));
    }

    /**
     * Offers Default (0) plus methods 1..4 on phones (telephony) when isSdkAtLeast(23), or
     * 1..2 when only isSdkAtLeast(16). Otherwise the list stays as it was.
     */
    private void populateAudioMethods() {
        int maxMethodForVoiceCall = 4;
        int maxMethodNonCallCapable = 2;
        int lastMethodAllowed = 0;
        boolean supported = false;
        // Telephony devices on SDK 23 and up get the wider range; for example, a device without
        // telephony on SDK 23 gets only Default, Method 1 and Method 2.
        if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && AppSettings.isSdkAtLeast(23)) {
            lastMethodAllowed = maxMethodForVoiceCall;
            supported = true;
        } else {
            if (AppSettings.isSdkAtLeast(16)) {
                lastMethodAllowed = maxMethodNonCallCapable;
                supported = true;
            }
        }

        if (!supported)
            return;

        ListPreference audioMethodPreference = (ListPreference) preferenceManager.findPreference("audio_method_view");
        ArrayList<CharSequence> audioMethodListView = new ArrayList<>();
        ArrayList<CharSequence> audioMethodListValues = new ArrayList<>();
        // Values run from 0 to lastMethodAllowed, so with 4 the entries are Default, Method 1 …
        // Method 4 with values "0" to "4".
        for (int i = 0; i <= lastMethodAllowed; i++) {
            if (i == 0)
                audioMethodListView.add(String.format("%s", resources.getString(R.string.default_word)));
            else
                audioMethodListView.add(String.format("%s %d", resources.getString(R.string.method), i));
            audioMethodListValues.add(String.valueOf(i));
        }
        CharSequence[] audioMethods = new CharSequence[audioMethodListView.size()];
        CharSequence[] audioMethodValues = new CharSequence[audioMethodListView.size()];
        audioMethodPreference.setEntries((CharSequence[]) audioMethodListView.toArray(audioMethods));
        audioMethodPreference.setEntryValues((CharSequence[]) audioMethodListValues.toArray(audioMethodValues));
    }

    /**
     * Lists preset slots 0 to getPresetCount()-1. Slot 0 is listed as Default, and a later slot is
     * listed only when isPresetEnabled returns false for it; each skipped slot lowers
     * presetsCount, so the arrays match the listed entries. Example: with 4 slots where slot 2
     * reports enabled, the entries are Default, Configuration 1 and Configuration 3, with values
     * 0, 1 and 3.
     */
    private void populatePresets() {
        if (presetManager != null) {
            // add default
            ArrayList<CharSequence> presetsView = new ArrayList<>();
            ArrayList<CharSequence> presetsValues = new ArrayList<>();
            int presetsCount = presetManager.getPresetCount();
            int slotCount = presetsCount;

            for (int i = 0; i < slotCount; i++) {
                if (i == 0) {
                    presetsView.add(resources.getString(R.string.default_word));
                    presetsValues.add(String.format("%d", 0));
                } else {
                    if (!presetManager.isPresetEnabled(i)) {
                        presetsView.add(String.format("%s %s", resources.getString(R.string.configuration), String.format("%d", i)));
                        presetsValues.add(String.valueOf(i));
                    } else
                        presetsCount--;
                }
            }

            CharSequence[] presets = new CharSequence[presetsCount];
            CharSequence[] presetValues = new CharSequence[presetsCount];
            presetsPreference.setEntries(presetsView.toArray(presets));
            presetsPreference.setEntryValues(presetsValues.toArray(presetValues));
        }
    }

    /**
     * Switches the screen between automatic (preset) and manual configuration. Enabling turns on
     * the preset list, locks the manual source and method (and the file type below SDK 16), and
     * shows preset-derived summaries. Disabling reverses this and rebuilds the summaries from
     * stored manual values.
     */
    private void setPresetMode(boolean enabled) {
        if (enabled) {
            // Disable audio settings
            preferenceScreen.findPreference("presets_list").setEnabled(true);
            audioSourcePreference.setEnabled(false);
            if (audioMethodPreference != null)
                audioMethodPreference.setEnabled(false);
            if (AppSettings.isSdkBelow(16))
                preferenceScreen.findPreference("file_type").setEnabled(false);

            // A value of -1 makes updateSummary show the "automatic" text for the source.
            updateSummary("audio_source_view", String.valueOf(-1));
            updateSummary("audio_method_view", resources.getString(R.string.automatic));
            // The selected preset's loudness is only the fallback used when no
            // loudness_level_presets value is stored.
            PresetConfig config = presetManager.selectPreset(preferenceManager);
            String soloPresetLoudness = String.format("%d",
                    AppSettings.getIntPref(getActivity(), "loudness_level_presets", config.getLoudnessLevel()));
            updateSummary("loudness_level", soloPresetLoudness);
            updatePresetSummary();
        } else {
            preferenceScreen.findPreference("presets_list").setEnabled(false);
            if (audioSourcePreference != null)
                audioSourcePreference.setEnabled(true);
            if (audioMethodPreference != null)
                audioMethodPreference.setEnabled(true);

            // Manual source 0 shows the default label; otherwise the effective audio_source is
            // shown and copied into the list so that its selection matches.
            int manualAudioSourceMode = Integer.parseInt(AppSettings.getStringSetting(appContext, "audio_source_view", String.valueOf(0)));
            if (manualAudioSourceMode == 0) {
                updateSummary("audio_source_view", String.valueOf(0));
            } else {
                String audioSource = AppSettings.getStringSetting(appContext, "audio_source", AppSettings.getDefaultAudioSourceString());
                updateSummary("audio_source_view", audioSource);
                if (audioSourcePreference != null)
                    audioSourcePreference.setValue(audioSource);
            }

            // Unlike the source, the manual method read here falls back to 1 rather than 0 when
            // nothing is stored.
            int method = Integer.parseInt(sharedPreferences.getString("audio_method_view", String.valueOf(1)));
            updateAudioMethodSummary(method);
            updateSummary("presets_list", resources.getString(R.string.configurations_summary));

            if (AppSettings.isSdkBelow(16))
                preferenceScreen.findPreference("file_type").setEnabled(true);
        }
    }

    /**
     * WAV (2) forces audio method 2, and every other format forces method 1, but only when
     * isSdkBelow(16).
     */
    private void onFileTypeChanged(Object newValue) {
        // Keep the audio method in line with the chosen format.
        if (AppSettings.isSdkBelow(16)) {
            if (Integer.valueOf(newValue.toString()) == 2) {
                AppSettings.putStringPref(appContext, "audio_method", String.valueOf(2));
            } else {
                AppSettings.putStringPref(appContext, "audio_method", String.valueOf(1));
            }
        }
        // preferenceKey is file_type here, so the format summary is refreshed on every SDK, not
        // only below 16.
        updateSummary(preferenceKey, newValue.toString());
    }

    /**
     * Handles a manual audio-method choice, where 0 means the default method. Stored settings
     * still hold the old value at this point, which gives oldManualMethod. Loudness and delays are
     * reset according to whether the manual source is the default. The effective method is then
     * stored under audio_method: the active preset's method for 0, otherwise the chosen one.
     * Finally the file types are rebuilt for it.
     */
    private void onAudioMethodChanged(Object newValue) {
        // AudioMethodKey - manual configuration
        int oldManualMethod = Integer.parseInt(AppSettings.getStringSetting(appContext, "audio_method_view", String.valueOf(0)));
        int newMethod = Integer.parseInt(newValue.toString());
        int oldManualSource = Integer.parseInt(AppSettings.getStringSetting(appContext, "audio_source_view", String.valueOf(0)));
        PresetConfig activeConfig = presetManager.getPreset(presetManager.getSavedPresetIndex());
        // Example with the default source: going from method 0 to 3 zeroes loudness and restores
        // the default delays, while going from 3 to 0 takes loudness and delays from slot 0
        // through resetLoudnessToDefault.
        if (oldManualSource == 0) { // default audio source
            if (newMethod != 0) {
                if (newMethod != oldManualMethod) {
                    resetLoudness();
                }
                if (oldManualMethod == 0) { // default -> manual
                    presetManager.resetDelaysToDefaults();
                }
            } else { // manual -> default
                resetLoudnessToDefault();
            }
        } else { // manual audio source
            // With a manual source, loudness is zeroed whenever the method changes or returns to
            // the default; delays are left as they are.
            if (newMethod != oldManualMethod || newMethod == 0) {
                resetLoudness();
            }
        }
        String finalMethod;
        if (newMethod == 0) {
            finalMethod = String.valueOf(activeConfig.getAudioMethod());
        } else {
            finalMethod = String.valueOf(newMethod);
        }
        AppSettings.putStringPref(appContext, "audio_method", finalMethod);
        // populateFileTypes runs in manual mode here, so for methods other than 1 on SDK 16 and
        // up, 3GP is removed and a stored 3GP choice is replaced.
        populateFileTypes(false, Integer.parseInt(finalMethod));
        updateAudioMethodSummary(newMethod);
    }

    /**
     * Handles a manual audio-source choice, where 0 is the default source and 4 is voice call. A
     * change touches loudness and delays only when the manual method is the default. In both
     * branches, choosing 4 starts the voice-call checker. The effective source, which is the
     * active preset's source when 0 is chosen, is stored under audio_source.
     */
    private void onAudioSourceChanged(Object newValue) {
        // AudioSourceKey manual configuration
        int audioSourcePrevious = Integer.parseInt(AppSettings.getStringSetting(appContext, "audio_source_view", String.valueOf(0)));
        int newAudioSource = Integer.valueOf(newValue.toString());
        int manualAudioMethod = Integer.valueOf(AppSettings.getStringSetting(getActivity(), "audio_method_view", String.valueOf(0)));
        PresetConfig activeConfig = presetManager.getPreset(presetManager.getSavedPresetIndex());
        if (manualAudioMethod == 0) {
            if (newAudioSource != 0) {
                if (newAudioSource == 4) { // Call
                    AppSettings.startVoiceCallChecker(appContext);
                    updateSummary("loudness_level", String.valueOf(AppSettings.getLoudnessLevel(appContext)));
                }
            } else { // reset when going to default audio source
                resetLoudnessToDefault();
            }
            // Delays are reset whenever the previous source was the default, including when 0 is
            // chosen again.
            if (audioSourcePrevious == 0)
                presetManager.resetDelaysToDefaults();
        } else {
            if (newAudioSource == 4)
                AppSettings.startVoiceCallChecker(appContext);
        }
        int savedAudioSource = newAudioSource == 0 ? activeConfig.getAudioSource() : newAudioSource;
        AppSettings.putStringPref(appContext, "audio_source", String.valueOf(savedAudioSource));
        // The summary is rewritten only when the value changed; for 0 it shows the default label,
        // not the preset's source.
        if (audioSourcePrevious != newAudioSource)
            updateSummary(preferenceKey, String.valueOf(newAudioSource));
    }

    /**
     * Turning automatic configuration on adapts the stored format to the preset method and enters
     * preset mode at once. Turning it off is not accepted here: handled becomes false, so the
     * switch stays on, and the confirmation dialog unchecks it if the user agrees.
     */
    private void onAutomaticConfigChanged(Object newValue) {
        // Auto Configuration Switch
        boolean autoSwitch = (boolean) newValue;
        int audioMethod = Integer.parseInt(AppSettings.getStringSetting(getActivity(), "audio_method_presets", String.valueOf(1)));
        // Recording format setting from manual
        if (autoSwitch) {
            if (AppSettings.isSdkBelow(16)) {
                // Store the manual audio format
                String recordingFormat = AppSettings.getStringSetting(getActivity(), "file_type", AppSettings.getDefaultFileTypeString());
                int manualAudioFormat = Integer.parseInt(recordingFormat);
                // Below SDK 16 the manual format is saved so that showPresetResetDialog and
                // onPresetsChanged can bring it back. Example: preset method 2 forces WAV, while
                // with method 1 a stored WAV becomes AMR and other formats stay.
                AppSettings.putIntPref(getActivity(), "old_sdk_manual_audio_foramt", manualAudioFormat);
                if (audioMethod == 2)
                    setFileType(2); // WAV
                else {
                    if (manualAudioFormat == 2) // WAV
                        setFileType(1); // AMR
                }
            } else {
                updateAudioFormat(audioMethod);
                String summary = String.format("%d", AppSettings.getIntPref(getActivity(), "loudness_level_presets", AppSettings.getDefaultLoudness()));
                updateSummary("loudness_level_presets", summary);
            }
            if (AppSettings.isSdkAtLeast(29))
                AppSettings.updateZeroSamplesFlag(appContext);

            // autoSwitch is true in this branch, so the lists are rebuilt for automatic mode using
            // the preset method.
            setPresetMode(autoSwitch);
            populateFileTypes(autoSwitch, audioMethod);
            updatePresetSummary();
        } else {
            handled = false;
            showPresetResetDialog();
        }
    }

    /**
     * The stored value is read before the change is saved, so if bluetooth_switch is still off the
     * user is turning it on. That change is rejected, and the dialog's Yes button checks the
     * switch in code instead.
     */
    private void onBluetoothChanged() {
        if (!sharedPreferences.getBoolean("bluetooth_switch", false)) {
            handled = false;
            showBluetoothDialog(DialogKind.bluetoothdisable);
        }
    }

    /**
     * Applies a newly chosen preset. It saves the current preset and automatic flag for onResume,
     * applies the preset's settings, loudness and delays through presetManager, stores its audio
     * source, then adjusts the file format and, on SDK 29 and up, the app configuration.
     */
    private void onPresetsChanged(Object newValue) {
        if (presetManager != null) {
            // remember the current preset so onResume can restore it
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String presetIndex = sharedPreferences.getString("presets_list", "0");
            savedPresetIndex = Integer.valueOf(presetIndex);
            savedAutomaticFlag = AppSettings.getBooleanSetting(appContext, "automatic_configuration_switch", false);

            int newProfileType = Integer.parseInt(newValue.toString());
            boolean altered = false;
            // Preset 0 on SDK 28 and below only starts the voice-call checker. On newer systems
            // slot 0 is applied first, then preset 2 is applied if the accessibility service is
            // on, or preset 5 if not, with altered set to true.
            if (newProfileType == 0) {
                if (DeviceInfo.getSdkVersion() <= 28) {
                    AppSettings.startVoiceCallChecker(appContext);
                } else {
                    presetManager.applyPresetIndex(0, true);
                    if (AudioSupport.isAccessibilityServiceEnabled(appContext))
                        newProfileType = 2;
                    else {
                        newProfileType = 5;
                        AppSettings.resetVoiceCallState(appContext, true);
                    }
                    altered = true;
                }
            }

            presetManager.applyPresetAt(newProfileType, true, altered);
            presetManager.applyLoudnessLevel(newProfileType, true);
            PresetConfig newConfig = presetManager.getPreset(newProfileType);
            String soloPresetLoudness = String.valueOf(newConfig.getLoudnessLevel());
            updateSummary("loudness_level", soloPresetLoudness);
            presetManager.applyPresetDelays(newProfileType, true);
            // The preset is fetched again after applyPresetDelays, so the stored source is read
            // after all three apply calls.
            newConfig = presetManager.getPreset(newProfileType);
            String soloPresetAudio = String.valueOf(newConfig.getAudioSource());
            AppSettings.putStringPref(getActivity(), "audio_source_presets", soloPresetAudio);

            updatePresetSummary();
            int autoMethod = Integer.parseInt(AppSettings.getStringSetting(getActivity(), "audio_method_presets", String.valueOf(1)));
            // Below SDK 16 the format follows the preset method directly: method 1 restores the
            // saved manual format, turning WAV into AMR (1), and any other method forces WAV.
            // Newer SDKs rebuild the list in automatic mode instead.
            if (AppSettings.isSdkBelow(16)) {
                if (autoMethod == 1) {
                    int oldformat = AppSettings.getIntPref(getActivity(), "old_sdk_manual_audio_foramt", AppSettings.getDefaultFileType());
                    if (oldformat == 2)
                        oldformat = 1;
                    setFileType(oldformat);
                } else
                    setFileType(2); // wav
            } else
                populateFileTypes(true, autoMethod);

            if (AppSettings.isSdkAtLeast(29)) {
                // On SDK 29 and up, a voice-call preset, or a method-1 preset while the saved
                // index is not 0, resets the app configuration. For a voice-call preset on an
                // eligible system without the accessibility service, introduction type 3 is
                // opened, and onResume may later restore the saved preset. Other presets only
                // refresh the zero-samples flag.
                if (AppSettings.isVoiceCallConfig(newConfig) || (presetManager.getSavedPresetIndex() != 0 && newConfig.getAudioMethod() == 1)) {
                    AppSettings.resetAppConfiguration(appContext);
                    if (AppSettings.isVoiceCallConfig(newConfig)) {
                        if (AppSettings.isAndroid10Eligible() && !AudioSupport.isAccessibilityServiceEnabled(getActivity())) {
                            showIntroduction(3);
                        }
                    }
                } else
                    AppSettings.updateZeroSamplesFlag(appContext);
            }
        }
    }

    /**
     * Compares with equals, so the label or value text must match the resource text exactly.
     */
    private void removeEntry(ArrayList<CharSequence> fileTypeModesList, String entry) {
        for (int i = 0; i < fileTypeModesList.size(); i++)
            if (fileTypeModesList.get(i).equals(entry))
                fileTypeModesList.remove(i);
    }

    /**
     * Zeroes loudness after a manual change, unlike resetLoudnessToDefault, which takes the level
     * from slot 0.
     */
    private void resetLoudness() {
        AppSettings.putIntPref(appContext, "loudness_level", 0);
        updateSummary("loudness_level", String.valueOf(0));
    }

    /**
     * Puts back a preset and the automatic flag saved by onPresetsChanged; onResume calls it.
     * Setting the list value in code does not go through onPreferenceChange, so none of the change
     * handlers run.
     */
    private void applyPresetIndex(int presetIndex, boolean automatic) {
        AppSettings.putBooleanPref(appContext, "automatic_configuration_switch", automatic);
        presetsPreference.setValue(String.valueOf(presetIndex));
        presetManager.applyPresetIndex(presetIndex,true);
        // Only the manual, default-preset case refreshes the zero-samples flag here.
        if (!automatic && presetIndex == 0)
            AppSettings.updateZeroSamplesFlag(appContext);
        updatePresetSummary();
    }

    /**
     * Adjusts the stored format when automatic mode is turned on. Below SDK 16, method 1 restores
     * the saved manual format (WAV turns into AMR) and other methods force WAV. Otherwise method 1
     * moves WAV to AAC below SDK 18 or to MP4 from 18 on, and method 2 moves 3GP to AMR. Example:
     * method 1 with file_type 2 on SDK 21 gives 4 (MP4).
     */
    private void updateAudioFormat(int audioConfig) {
        if (AppSettings.isSdkBelow(16)) {
            if (audioConfig == 1) {
                int autoPrefFormat = AppSettings.getIntPref(getActivity(), "old_sdk_manual_audio_foramt", AppSettings.getDefaultFileType());
                if (autoPrefFormat == 2)
                    autoPrefFormat = 1;
                setFileType(autoPrefFormat);
            } else
                setFileType(2); // wav
        } else {
            // current format
            String formatString = AppSettings.getStringSetting(getActivity(), "file_type", AppSettings.getDefaultFileTypeString());
            int format = Integer.parseInt(formatString);
            boolean resetAmr = (audioConfig == 1) & (format == 2);
            boolean resetMp3 = (audioConfig == 2) & (format == 0);
            if (AppSettings.isSdkBelow(18)) {
                if (resetAmr)
                    setFileType(3);
                else if (resetMp3)
                    setFileType(1);
            } else {
                if (resetAmr)
                    setFileType(4);
                else if (resetMp3)
                    setFileType(1);
            }
        }
    }

    /**
     * Setting the list value in code saves it without calling onPreferenceChange, so the summary
     * is refreshed here.
     */
    private void setFileType(int i) {
        String value = String.valueOf(i);
        fileTypePreference.setValue(value);
        updateSummary("file_type", value);
    }

    /**
     * Reapplies slot 0 in non-automatic form and takes loudness and delays from it. If the
     * effective source is 4 (call), the voice-call checker is started. The summary shows the level
     * read back from AppSettings after applyLoudnessLevel.
     */
    private void resetLoudnessToDefault() {
        presetManager.applyPresetIndex(0, false);
        if (AppSettings.getAudioSource(appContext) == 4) // call
            AppSettings.startVoiceCallChecker(appContext);
        presetManager.applyLoudnessLevel(0, false);
        updateSummary("loudness_level", String.valueOf(AppSettings.getLoudnessLevel(appContext)));
        presetManager.applyFirstPresetDelays(false);
    }

    /**
     * Shows a delay in milliseconds on the slider and label for mode 0 or 1, and installs the drag
     * listener; DelayDialogClickListener also calls it. Each slider step is 500 ms, so 1500 gives
     * progress 3 and "1.5 sec". On release, a value below the mode's default asks for confirmation
     * through showDelayDialog; otherwise it is stored at once.
     */
    final void setupSeekBar(View view, int delay, final int mode) {
        int seekBarID = seekBarIdFor(mode);
        int textID = textIdFor(mode);
        // Integer division truncates, so 1200 ms gives progress 2.
        final int progress = delay / 500;
        final SeekBar seekBar = view.findViewById(seekBarID);
        seekBar.setProgress(progress);
        final TextView delaySecondText = view.findViewById(textID);
        delaySecondText.setText(String.format("%s %s",
                String.format("%.1f", (float) delay / 1000),
                getString(R.string.sec)));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The last progress converted back to milliseconds, e.g. progress 5 gives 2500.
            int textProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressChange, boolean fromUser) {
                textProgress = progressChange * 500;
                delaySecondText.setText(String.format("%.1f %s",
                        (float) progressChange / 2,
                        getString(R.string.sec)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final int minDelay = AppSettings.getDelayCallDefault(appContext, mode);
                if (textProgress < minDelay) {
                    // delay is the value the slider was set up with, which the dialog's Cancel
                    // uses as the value to go back to.
                    showDelayDialog(view, mode, textProgress, delay);
                } else {
                    AppSettings.setDelayCallSetting(appContext, mode, textProgress);
                }
            }
        });
    }

    /**
     * Sets a list preference by key and refreshes its summary; the key must exist on rootScreen
     * because the lookup result is not checked for null.
     */
    private void setListPreferenceValue(String key, String value) {
        ListPreference preference = (ListPreference) rootScreen.findPreference(key);
        preference.setValue(value);
        updateSummary(key, value);
    }

    /**
     * 0 shows the default label and any other n shows "Method n", matching the entries built by
     * populateAudioMethods.
     */
    private void updateAudioMethodSummary(int method) {
        if (method == 0) {
            updateSummary("audio_method_view",
                    String.format("%s", resources.getString(R.string.default_word)));
        } else {
            updateSummary("audio_method_view",
                    String.format("%s %d", resources.getString(R.string.method), method));
        }
    }

    /**
     * Summarises the preset manager's saved index rather than the list's own value: 0 is Default
     * and n is "Configuration n", as in populatePresets.
     */
    private void updatePresetSummary() {
        int activeIndex = presetManager.getSavedPresetIndex();
        if (activeIndex == 0) {
            updateSummary("presets_list", resources.getString(R.string.default_word));
        } else {
            updateSummary("presets_list",
                    String.format("%s %d", resources.getString(R.string.configuration), activeIndex));
        }
    }

    /**
     * Opens the two-slider delay dialog with the stored delays for modes 0 and 1. OK has no
     * listener and only closes the dialog, and slider changes are saved on release, not on OK.
     */
    private void showDelayedRecordingDialog(Context context) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // On SDK 11 and up the activity's my_seekbar_id view is passed as parent; older systems
        // inflate through the AlertDialogGingerbread theme.
        if (DeviceInfo.getSdkVersion() >= 11) {
            view = inflater.inflate(R.layout.my_seekbar,
                    (ViewGroup) getActivity().findViewById(R.id.my_seekbar_id));
        } else {
            view = View.inflate(new ContextThemeWrapper(getActivity(), R.style.AlertDialogGingerbread),
                    R.layout.my_seekbar, null);
        }
        int delayMode0 = AppSettings.getDelayCallSetting(appContext, 0);
        int delayMode1 = AppSettings.getDelayCallSetting(appContext, 1);
        setupSeekBar(view, delayMode0, 0);
        setupSeekBar(view, delayMode1, 1);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
                .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.reset, null)
                .create();
        // the reset button gets its listener once shown so that it does not close the dialog
        dialog.setOnShowListener(new DelayDialogShowListener(this, dialog, view));
        dialog.show();
    }

    /**
     * Moves a mode's slider and label to a delay in milliseconds and stores it, using the same 500
     * ms step as setupSeekBar, e.g. 3000 gives progress 6 and "3.0 sec". The drag listener is left
     * as it was.
     */
    private void applyDelay(View view, int delay, int mode) {
        int seekBarID = seekBarIdFor(mode);
        int textID = textIdFor(mode);
        int progress = delay / 500;
        ((SeekBar) view.findViewById(seekBarID)).setProgress(progress);
        ((TextView) view.findViewById(textID)).setText(String.format("%s %s",
                String.format("%.1f", (float) delay / 1000),
                getString(R.string.sec)));
        AppSettings.setDelayCallSetting(appContext, mode, delay);
    }

    /**
     * Turns a stored value into summary text for the keys it knows, and ignores keys with no
     * preference on screen. file_type maps 0–4 to 3GP, AMR, WAV, AAC and MP4. audio_source_view
     * maps source codes to names, with 0 the default label and -1 the automatic label. For those
     * two keys the value must be a decimal integer, or parsing throws. Codes not listed leave the
     * file-type summary unchanged and leave the raw value as the source summary.
     */
    protected void updateSummary(@NonNull String key, @NonNull String value) {
        Preference preference = preferenceManager.findPreference(key);
        if (preference == null)
            return;

        switch (key) {
            case "file_type":
                int fileType = Integer.valueOf(value);
                switch (fileType) {
                    case 0:
                        preference.setSummary("3GP");
                        break;
                    case 1:
                        preference.setSummary("AMR");
                        break;
                    case 2:
                        preference.setSummary("WAV");
                        break;
                    case 3:
                        preference.setSummary("AAC");
                        break;
                    case 4:
                        preference.setSummary("MP4");
                        break;
                }
                break;
            case "audio_source_view":
                int audioSource = Integer.valueOf(value);
                preference.setSummary(value);
                switch (audioSource) {
                    case 1:
                        preference.setSummary("Mic");
                        break;
                    case 4:
                        preference.setSummary("Voice Call");
                        break;
                    case 2:
                        preference.setSummary("Voice Uplink");
                        break;
                    case 3:
                        preference.setSummary("Voice Downlink");
                        break;

                    case 0:
                        preference.setSummary(resources.getString(R.string.default_word));
                        break;
                    case 6:
                        preference.setSummary("Voice Recognition");
                        break;
                    case 7:
                        preference.setSummary("Voice Communication");
                        break;
                    case -1:
                        preference.setSummary(resources.getString(R.string.automatic));
                        break;
                    case 5:
                        preference.setSummary("Camcorder");
                        break;
                }
                break;
            case "loudness_level":
            case "presets_list":
            case "audio_method_view":
                preference.setSummary(value);
                break;
        }
    }

    /**
     * handled is set to true before dispatch and returned afterwards. A handler that clears it
     * (automatic switch off, bluetooth switch on) therefore makes the framework drop the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);
        handled = true;
        // Handlers run before the new value is saved, so the stored settings they read still hold
        // the previous choice.
        if (preferenceKey.equals("file_type"))
            onFileTypeChanged(newValue);
        else if (preferenceKey.equals("audio_source_view"))
            onAudioSourceChanged(newValue);
        else if (preferenceKey.equals("automatic_configuration_switch"))
            onAutomaticConfigChanged(newValue);
        else if (preferenceKey.equals("audio_method_view"))
            onAudioMethodChanged(newValue);
        else if (preferenceKey.equals("presets_list"))
            onPresetsChanged(newValue);
        else if (preferenceKey.equals("bluetooth_switch"))
            onBluetoothChanged();

        return handled;
    }

    /**
     * Rebuilds the file types and preset mode from stored settings each time the screen comes
     * back. On SDK 29 and up without the accessibility service, if preset 2 is active, the preset
     * saved by onPresetsChanged is restored only when the introduction was opened from this
     * fragment; the saved values are cleared either way.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshFileTypes(AppSettings.getBooleanSetting(getActivity(), "automatic_configuration_switch", false));
        setPresetMode(sharedPreferences.getBoolean("automatic_configuration_switch", false));
        if (AppSettings.isSdkAtLeast(29)) {
            // restore the previous preset when coming back from the introduction
            if (!AudioSupport.isAccessibilityServiceEnabled(appContext)) {
                if (presetManager.getSavedPresetIndex() == 2) {
                    if (IntroState.sourceFragment.equalsIgnoreCase(TAG))
                        applyPresetIndex(savedPresetIndex, savedAutomaticFlag);
                    savedPresetIndex = 0;
                    savedAutomaticFlag = false;
                }
            }
        }
        // Emptying the marker keeps a later resume from restoring again.
        IntroState.sourceFragment = "";
    }

    /**
     * Builds a non-cancelable confirmation. For bluetoothdisable, Yes checks bluetooth_switch in
     * code, which saves it without going back through onPreferenceChange, and Cancel leaves it
     * off. Other kinds keep whatever dialogMessage was last set.
     */
    protected void showBluetoothDialog(final DialogKind kind) {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        switch (kind) {
            case bluetoothdisable:
                dialogMessage = resources.getString(R.string.are_you_sure_turn_off_bluetooth_disable);
                break;
            default:
                break;
        }
        dialogBuilder.setMessage(dialogMessage).setCancelable(false).setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                switch (kind) {
                    case bluetoothdisable:
                        TwoStatePreference bluetoothPreference = (TwoStatePreference) preferenceManager.findPreference("bluetooth_switch");
                        bluetoothPreference.setChecked(true);
                        break;

                    default:
                        break;
                }
            }
        })
                .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        final AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Confirms turning automatic configuration off. Yes restores the manual format below SDK 16,
     * or the manual loudness summary otherwise. It then resets the app configuration on SDK 29 and
     * up, leaves preset mode, rebuilds the file types and finally unchecks the switch in code.
     * Cancel leaves the switch on, since the change was already rejected.
     */
    protected void showPresetResetDialog() {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogMessage = resources.getString(R.string.are_you_sure_turn_off_predefined_configurations);
        dialogBuilder.setMessage(dialogMessage).setCancelable(false).setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                if (AppSettings.isSdkBelow(16)) {
                    int manualFormat = AppSettings.getIntPref(getActivity(), "old_sdk_manual_audio_foramt", AppSettings.getDefaultFileType());
                    fileTypePreference.setValue(String.valueOf(manualFormat));
                    updateSummary("file_type", String.valueOf(manualFormat));
                } else {
                    String soloPresetLoudness = String.format("%d", AppSettings.getIntPref(getActivity(), "loudness_level", AppSettings.getDefaultLoudness()));
                    updateSummary("loudness_level", soloPresetLoudness);
                }
                if (AppSettings.isSdkAtLeast(29))
                    AppSettings.resetAppConfiguration(appContext);
                setPresetMode(false);
                refreshFileTypes(false);
                TwoStatePreference auto = (TwoStatePreference) preferenceManager.findPreference("automatic_configuration_switch");
                auto.setChecked(false);
            }
        }).setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        final AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Asks before storing a delay below the mode's default. Yes stores textProgress as it is, and
     * Cancel restores the previous delay, raised to the default if it was lower. Example: with
     * default 2000, previous 1000 and a drag to 500, Yes stores 500 and Cancel stores 2000.
     */
    protected void showDelayDialog(final View view, final int mode, final int textProgress, final int delay) {

        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogMessage = resources.getString(R.string.are_you_sure_delayed_recording);
        dialogBuilder.setMessage(dialogMessage).setCancelable(false).setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                applyDelay(view, textProgress, mode);
            }
        }).setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                final int minDelay = AppSettings.getDelayCallDefault(appContext, mode);
                if (delay < minDelay)
                    applyDelay(view, minDelay, mode);
                else
                    applyDelay(view, delay, mode);
            }
        });
        final AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Opens the loudness dialog, passes the boost flag to RecordSettings, or opens the delay
     * dialog, depending on the clicked key. Returning false leaves the click unconsumed, so the
     * default handling still runs.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        if (preferenceKey.equals("loudness_level")) {
            DialogFragment loudness = new LoudnessDialogFragment();
            ((RecordingPreferenceFragment.LoudnessDialogFragment) loudness).setPreference(preferenceManager);
            loudness.show(getParentFragmentManager(), preferenceKey);
        } else if (preferenceKey.equals("boostvolume")) {
            boolean shouldEnable = sharedPreferences.getBoolean("boostvolume", false);
            RecordSettings.setBoostVolume(getActivity(), shouldEnable);
        } else if (preferenceKey.equals("delayed_recording")) {
            showDelayedRecordingDialog(getActivity());
        }
        return false;
    }

    /**
     * Mode 0 uses the first slider and label; any other mode uses the second.
     */
    private int seekBarIdFor(int mode) {
        return (mode == 0) ? R.id.seekBar1 : R.id.seekBar2;
    }

    private int textIdFor(int mode) {
        return (mode == 0) ? R.id.textSec1 : R.id.textSec2;
    }

    /**
     * Caches the preferences this screen drives, registers the fragment as a change or click
     * listener for each, fills the method and preset lists, and sets the initial summaries.
     * presetManager and presetsPreference must be assigned before populatePresets runs, since it
     * uses both.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        String loudnessKey = AppSettings.getLoudnessLevelKey(appContext);
        presetManager = AppSettings.getAudioController(getActivity());
        preferenceScreen = getPreferenceScreen();
        presetsPreference = (ListPreference) rootScreen.findPreference("presets_list");

        fileTypePreference = (ListPreference) rootScreen.findPreference("file_type");
        fileTypePreference.setOnPreferenceChangeListener(this);
        Preference bluetoothSwitchset = preferenceManager.findPreference("bluetooth_switch");
        bluetoothSwitchset.setOnPreferenceChangeListener(this);
        Preference boost = (Preference) preferenceManager.findPreference("boostvolume");
        boost.setOnPreferenceClickListener(this);
        audioSourcePreference = (ListPreference) rootScreen.findPreference("audio_source_view");
        audioSourcePreference.setOnPreferenceChangeListener(this);

        updateSummary("file_type", fileTypePreference.getValue());
        audioMethodPreference = (ListPreference) findPreference("audio_method_view");
        audioMethodPreference.setOnPreferenceChangeListener(this);
        loudnessPreference = rootScreen.findPreference("loudness_level");
        loudnessPreference.setOnPreferenceClickListener(this);
        // When isSdkBelow(16), loudness and audio method are moved onto the recording screen.
        if (AppSettings.isSdkBelow(16)) {
            final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("recording_screen");
            if (preferenceScreen != null) {
                preferenceScreen.addPreference(loudnessPreference);
                preferenceScreen.addPreference(audioMethodPreference);
            }
        }
        // preset
        presetsPreference.setOnPreferenceChangeListener(this);
        // automatic configurations
        automaticConfigPreference = preferenceManager.findPreference("automatic_configuration_switch");
        automaticConfigPreference.setOnPreferenceChangeListener(this);
        // delay
        Preference delayedPreference = preferenceManager.findPreference("delayed_recording");
        delayedPreference.setOnPreferenceClickListener(this);
        populateAudioMethods();
        populatePresets();
        // The loudness summary is keyed by getLoudnessLevelKey, and updateSummary changes text
        // only for keys it handles, such as loudness_level.
        int loudnessValue = AppSettings.getIntPref(getActivity(), loudnessKey, 0);
        updateSummary(loudnessKey, String.format("%d", loudnessValue));
    }

    /**
     * Starts IntroductionActivity on the UI thread with the intro type and TAG as sender; onResume
     * compares IntroState.sourceFragment with the same TAG before restoring a preset.
     */
    private boolean showIntroduction(int introType) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent1 = new Intent(getActivity(), IntroductionActivity.class);
                intent1.putExtra("intro_set_type", introType);
                intent1.putExtra("sender", TAG);
                AppSettings.startActivitySafely(getActivity(), intent1, TAG);
            }
        });
        return true;
    }

    /**
     * Dialog with a single loudness slider. It stores the level when the slider is released and,
     * once a PreferenceManager has been passed in, updates the outer fragment's static
     * loudnessPreference summary.
     */
    public static class LoudnessDialogFragment extends DialogFragment {

        private PreferenceManager preferenceManager = null;

        private void initLoudnessSeekBar(View view, int seekBarID, int textID, final int loudness) {

            final SeekBar seekBar = view.findViewById(seekBarID);
            seekBar.setProgress(loudness);
            final TextView loudnessTextView = view.findViewById(textID);
            loudnessTextView.setText(String.format("%d", loudness));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int textProgress = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progressChange, boolean fromUser) {

                    textProgress = progressChange;
                    loudnessTextView.setText(String.format("%d", progressChange));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The summary shows the level read back from AppSettings rather than
                    // textProgress itself.
                    AppSettings.setLoudnessLevel(getActivity(), textProgress);
                    if (preferenceManager != null) {
                        int loudnessValue = AppSettings.getLoudnessLevel(getActivity());
                        String summary = String.format("%d", loudnessValue);
                        loudnessPreference.setSummary(summary);
                    }
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.loudness_seekbar, container);
            int loudness = AppSettings.getLoudnessLevel(getActivity());
            initLoudnessSeekBar(view, R.id.seekBarLoudness, R.id.textLoudnessLevel, loudness);
            return view;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            // requestFeature must come before the dialog's content is set, which is why it sits in
            // onCreateDialog; removing the title leaves only the slider layout.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        /**
         * Only presence matters: a non-null manager turns on the summary update in
         * onStopTrackingTouch.
         */
        public void setPreference(PreferenceManager preferenceManager) {
            this.preferenceManager = preferenceManager;
        }
    }
}
