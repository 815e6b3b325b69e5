/*
 * Runs the welcome wizard and saves any theme picked during it. onCreate loads the stored theme
 * into both savedTheme and currentTheme, and wizard pages can change currentTheme through
 * setCurrentTheme. Finishing the wizard or pressing Back writes the theme only if it changed.
 * Pressing Next or Back clears the first-run and show-wizard flags.
 */
package com.solsalia.callrecordercore.wizardpager.welcome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import co.juliansuarez.libwizardpager.wizard.a.a_2;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.AppUtils;
import com.solsalia.callrecordercore.wizardpager.WizardPagerActivity;

public class WelcomeWizardActivity extends WizardPagerActivity {

    public a_2 wizardModel;
    /**
     * Theme as loaded at creation. Compared against currentTheme to decide whether anything needs
     * saving.
     */
    private int savedTheme = 0;
    private int currentTheme = 0;
    private SharedPreferences prefs;

    /**
     * Clears both flags so the wizard is no longer shown automatically.
     */
    private void resetWelcomeFlags(){
        if (AppSettings.isFirstRun(this)) {
            AppSettings.setFirstRun(this, false);
        }

        AppSettings.setShowWelcomeWizard(this, false);
    }

    @Override
    protected a_2 createWizardModel() {
        String mode = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so null becomes "" and reads
            // as no mode.
            mode = intent.getStringExtra("mode");
            if(mode == null){
                mode = "";
            }
        }

        // Show intro wizard only at the beginning of the program
        if (mode == "" && AppSettings.isFirstRun(this)) {
            wizardModel =  new IntroWizardModel(this);
        } else {
            wizardModel =  new MainWizardModel(this);
        }

        return wizardModel;
    }

    private void saveThemeIfChanged() {
        // Example: saved 0 and a page sets 2, so "2" is stored and the theme applied. If the page
        // sets nothing, nothing is written.
        if (savedTheme != getCurrentTheme()) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("app-theme", String.valueOf(getCurrentTheme()));
            edit.commit();

            AppUtils.applyTheme(this);
        }
    }

    public void setCurrentTheme(final int theme) {
        currentTheme = theme;
    }

    @Override
    protected void onWizardFinished() {
        saveThemeIfChanged();
    }

    public int getCurrentTheme() {
        return currentTheme;
    }

    @Override
    public void onBackPressed() {
        // Flags and theme are handled before super.onBackPressed closes the activity.
        resetWelcomeFlags();
        saveThemeIfChanged();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppUtils.isSdkAtLeast(11)) {
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetWelcomeFlags();
                onNextButtonClicked();
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Falls back to "0" when the key is absent. parseInt throws on a non-numeric stored value.
        savedTheme = Integer.parseInt(prefs.getString("app-theme", "0"));
        setCurrentTheme(savedTheme);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
