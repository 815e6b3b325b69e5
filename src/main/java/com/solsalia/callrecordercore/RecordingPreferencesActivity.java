/*
 * Settings activity that hosts RecordingPreferenceFragment from its layout and shows ads through
 * an AdController that follows the activity lifecycle. A static reference to the live instance
 * lets other code finish it or update the fragment's switches without holding the activity.
 */
package com.solsalia.callrecordercore;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.solsalia.callrecordercore.ads.AdController;
import com.solsalia.callrecordercore.ads.AdControllerFactory;
import com.solsalia.callrecorderpro.R;

@SuppressWarnings("deprecation")
public class RecordingPreferencesActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy; the static helpers do nothing while it is null.
     */
    protected static RecordingPreferencesActivity instance = null;

    private RecordingPreferenceFragment settingsFragment;
    private AdController adController = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item reports handled, but only the home button finishes the activity.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so the views created below pick it up.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        instance = this;


        setContentView(R.layout.prefs_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.settings);
        ThemeHelper.setupActionBar(this);

        // Set up the Fragment
        settingsFragment = (RecordingPreferenceFragment) getSupportFragmentManager().findFragmentById(R.id.settingsFragment);

        ViewGroup adContainer = (ViewGroup) this.findViewById(R.id.adContainer);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Ads go into adContainer; load, pause, resume and destroy follow this activity's
        // lifecycle calls.
        adController = AdControllerFactory.create(this, prefs, adContainer);
        adController.load();

    }
	
    @Override
	protected void onDestroy() {
		
		adController.destroy();

		instance = null;
		super.onDestroy();

	}

	public void onResume() {
		super.onResume();

        // Refreshes the service controller each time the screen comes back.
        ServiceController.getInstance(this).refresh();
		adController.resume();
    }
	
	protected void onPause() {
		
		adController.pause();
	
		super.onPause();
		}

    public static void setServiceRunChecked(boolean isChecked) {
        if (instance != null) {
            instance.settingsFragment.setServiceRunChecked(isChecked);
        }
    }

    public static void setBoostVolumeChecked(boolean isChecked) {
        if (instance != null) {
            instance.settingsFragment.setBoostVolumeChecked(isChecked);
        }
    }

 }
