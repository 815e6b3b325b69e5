package com.solsalia.callrecordercore.preferences;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecorderpro.R;

import app.recordings.RecordingModeState;

/**
 * Shake to record: the switch shown as "shake_enable_ui" is stored under the key of the current
 * recording mode ("shake_enable" for automatic and built-in, "shake_enable_manual_mode" for
 * manual), as RecordingModeState reads them; the shake strength is the int "shake_value" that
 * ShakeDetector compares with (3..40, default 20).
 */
public class ShakePreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.shake_to_record);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new ShakePreferenceFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ShakePreferenceFragment extends PreferenceFragmentCompat {

        /** The stored shake switch of the current recording mode. */
        private String getModeKey() {
            int mode = AppSettings.getIntPref(requireContext(), "recording_mode", 1);
            return (mode == 1 || mode == 2) ? "shake_enable" : "shake_enable_manual_mode";
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.shake_prefs, rootKey);
            TwoStatePreference shake = findPreference("shake_enable_ui");
            shake.setChecked(AppSettings.getBooleanSetting(requireContext(), getModeKey(), false));
            shake.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSettings.putBooleanPref(requireContext(), getModeKey(), (Boolean) newValue);
                    RecordingModeState.sendSettingsUpdate(requireContext());
                    return true;
                }
            });
        }
    }
}
