package com.solsalia.callrecordercore.preferences;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.builtinrecorder.BuiltInRecorderPaths;
import com.solsalia.callrecorderpro.R;

import app.recordings.RecordingModeState;
import app.ui.manualrecording.ManualRecordingPreferencesFragment;

/**
 * Chooses the recording mode, stored as int "recording_mode": 0 manual, 1 automatic (every call),
 * 2 the device's built-in recorder (offered only where its library is available). In manual mode
 * the manual options (ManualRecordingPreferencesFragment) are shown below the choice.
 */
public class RecordingModePreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_mode);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.recording_mode);

        int mode = AppSettings.getIntPref(this, "recording_mode", 1);
        if (mode != 2 && !BuiltInRecorderPaths.getInstance(this).isLibraryAvailable()) {
            findViewById(R.id.recording_mode_built_in).setVisibility(View.GONE);
        }
        RadioGroup group = findViewById(R.id.recording_mode_group);
        group.check(mode == 0 ? R.id.recording_mode_manual
                : (mode == 2 ? R.id.recording_mode_built_in : R.id.recording_mode_automatic));
        showManualSettings(mode == 0);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.recording_mode_manual) {
                    setRecordingMode(0);
                } else if (checkedId == R.id.recording_mode_built_in) {
                    setRecordingMode(2);
                } else {
                    setRecordingMode(1);
                }
            }
        });
    }

    /** Stores the mode and tells the recording service to reload its settings. */
    private void setRecordingMode(int mode) {
        AppSettings.putIntPref(this, "recording_mode", mode);
        AppSettings.putBooleanPref(this, "built_in_recorder", mode == 2);
        RecordingModeState.sendSettingsUpdate(this);
        showManualSettings(mode == 0);
    }

    private void showManualSettings(boolean show) {
        Fragment manual = getSupportFragmentManager().findFragmentById(R.id.manual_settings_container);
        if (show && manual == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.manual_settings_container, new ManualRecordingPreferencesFragment()).commit();
        } else if (!show && manual != null) {
            getSupportFragmentManager().beginTransaction().remove(manual).commit();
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
}
