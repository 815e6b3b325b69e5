package com.solsalia.callrecordercore.preferences;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.solsalia.callrecorderpro.R;

/**
 * The settings screen. It shows MainPreferenceFragment, or the player settings (extra
 * action="player_prefs") or the background-running settings (action="running") directly, and
 * opens the sub-screens of the settings XML on top of each other (back returns).
 */
public class MainPreferencesActivity extends AppCompatActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /** The open settings screen, so finishPreferencesActivity can close it; null when none. */
    private static MainPreferencesActivity instance = null;

    public static void finishPreferencesActivity() {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings);

        if (savedInstanceState == null) {
            String action = getIntent().getStringExtra("action");
            if ("player_prefs".equals(action)) {
                showScreen(new AudioPlayerPreferenceFragment(), "player_screen", false);
                setTitle(R.string.player_settings);
            } else if ("running".equals(action)) {
                showScreen(new RunningPreferenceFragment(), "running_screen", false);
                setTitle(R.string.running_settings);
            } else {
                showScreen(new MainPreferenceFragment(), null, false);
            }
        }
    }

    /** Shows the settings fragment rooted at the XML screen rootKey (null: the whole tree). */
    private void showScreen(Fragment fragment, String rootKey, boolean addToBackStack) {
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
        fragment.setArguments(args);
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, fragment)
                    .addToBackStack(rootKey).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, fragment).commit();
        }
    }

    /** A sub-screen whose XML entry names its fragment class. */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), pref.getFragment());
        showScreen(fragment, pref.getKey(), true);
        return true;
    }

    /** A sub-screen with no code of its own. */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        showScreen(new SettingsFragmentBase(), pref.getKey(), true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
