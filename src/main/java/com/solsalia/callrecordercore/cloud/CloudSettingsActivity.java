package com.solsalia.callrecordercore.cloud;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.cloud.gdrive.GoogleDriveCloudService;
import com.solsalia.callrecorderpro.R;

import app.dropbox.DropboxService;
import cloud.RecordingAccount;
import cloud.TranscriptFactory;

/**
 * Cloud backup settings of the service named by the action CloudUtils opens it with (DROPBOX or
 * GDRIVE): sign in or out, sync now, auto-save and Wi-Fi only. Signing in makes this service the
 * one TranscriptFactory creates. The extra "auto-login" starts the sign-in at once.
 */
public class CloudSettingsActivity extends AppCompatActivity {

    private RecordingAccount account;
    // A sign-in was started here and its result is to be taken on the next resume
    private boolean linking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean drive = "com.solsalia.audiorecorder.cloud.GDRIVE".equals(getIntent().getAction());
        account = drive ? new GoogleDriveCloudService(this) : new DropboxService(this);
        setTitle(drive ? R.string.gdrive : R.string.dropbox);

        if (savedInstanceState != null) {
            linking = savedInstanceState.getBoolean("linking", false);
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CloudPreferenceFragment())
                    .commit();
            if (getIntent().getBooleanExtra("auto-login", false)) {
                signIn();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (linking) {
            linking = false;
            // Dropbox keeps the credential its sign-in screen returned
            account.tryLink();
        }
        account.ensureInitialized();
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("linking", linking);
    }

    private void signIn() {
        new TranscriptFactory(this).setServiceType(account.getCloudType());
        linking = true;
        account.startAuthentication();
    }

    private boolean isSignedIn() {
        return account.isAuthenticated() && !account.isLoginRequired();
    }

    private void refresh() {
        CloudPreferenceFragment fragment = (CloudPreferenceFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        if (fragment == null || fragment.findPreference("cloud_login") == null) {
            return;
        }
        Preference login = fragment.findPreference("cloud_login");
        if (isSignedIn()) {
            login.setTitle(R.string.cloud_sign_out);
            login.setSummary(R.string.cloud_sign_out_summary);
        } else {
            login.setTitle(R.string.cloud_sign_in);
            login.setSummary(account.isLoginRequired() ? R.string.cloud_sign_in_again_summary
                    : R.string.cloud_sign_in_summary);
        }
        fragment.findPreference("cloud_sync").setEnabled(isSignedIn());
        ((SwitchPreferenceCompat) fragment.findPreference("auto_save_to_cloud_pro"))
                .setChecked(RecordSettings.isAutoSaveToCloud(this));
        ((SwitchPreferenceCompat) fragment.findPreference("sync_cloud_wifi_only"))
                .setChecked(RecordSettings.isSyncWifiOnly(this));
    }

    public static class CloudPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.cloud_preferences, rootKey);
            final CloudSettingsActivity activity = (CloudSettingsActivity) requireActivity();

            findPreference("cloud_login").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (activity.isSignedIn()) {
                        activity.account.signOut();
                        activity.refresh();
                    } else {
                        activity.signIn();
                    }
                    return true;
                }
            });
            findPreference("cloud_sync").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Full sync: list and merge, apply changes, upload
                    SyncService.startWithAction(activity, 5);
                    return true;
                }
            });
            findPreference("auto_save_to_cloud_pro").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    RecordSettings.setAutoSaveToCloud(activity, (Boolean) newValue);
                    return true;
                }
            });
            findPreference("sync_cloud_wifi_only").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    RecordSettings.setSyncWifiOnly(activity, (Boolean) newValue);
                    // Changes held back for Wi-Fi go out once the limit is lifted
                    if (!(Boolean) newValue) {
                        SyncService.startWithAction(activity, 1);
                    }
                    return true;
                }
            });
        }
    }
}
