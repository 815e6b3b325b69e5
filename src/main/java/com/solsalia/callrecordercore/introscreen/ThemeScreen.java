/*
 * Intro page for choosing the app theme: light, classic, or following the system. Taps on the two
 * preview images and changes to the system switch each store the chosen Theme's ordinal as a
 * string under "app-theme" and call selectTheme. selectTheme records the theme in the inherited
 * field and updates the tick icons and the switch. Whenever selectTheme moves the switch, it
 * detaches themeSwitchListener first, so that change does not store a preference or call
 * selectTheme again. Below Android Q the system option is hidden and light is preselected.
 */
package com.solsalia.callrecordercore.introscreen;

import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeMode;
import com.solsalia.callrecorderpro.R;

public class ThemeScreen extends IntroPage {

    public ThemeScreen(final AppCompatActivity activity, final View view, int position, int pageCount, int mode) {
        super(activity, view, SwipeMode.ALL, position, pageCount, mode);

        ImageView themeLight = view.findViewById(R.id.theme_light_image);
        if (themeLight != null) {
            themeLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTheme(view, Theme.LIGHT);
                    // The enum ordinal is what gets stored, so reordering the Theme constants
                    // changes what saved values mean.
                    AppSettings.putStringPref(context, "app-theme", String.valueOf(Theme.LIGHT.ordinal()));
                }
            });
        }

        ImageView themeClassic = view.findViewById(R.id.theme_classic_image);
        if (themeClassic != null) {
            themeClassic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTheme(view, Theme.CLASSIC);
                    AppSettings.putStringPref(context, "app-theme", String.valueOf(Theme.CLASSIC.ordinal()));
                }
            });
        }


        SwitchCompat switchCompat = view.findViewById(R.id.systemThemeSwitch);

        // Following the system theme is offered only from API 29. On older versions selectTheme
        // updates just the views, and no preference is written here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            view.findViewById(R.id.systemThemeView).setVisibility(View.GONE);
            switchCompat.setChecked(false);
            selectTheme(view, Theme.LIGHT);
        }

        // The listener is attached after the pre-Q setup, so the setChecked(false) above does not
        // trigger it.
        switchCompat.setOnCheckedChangeListener(themeSwitchListener);


    }

    /**
     * As a field initializer this runs before the constructor body, so the listener already exists
     * when the constructor and selectTheme attach it.
     */
    private CompoundButton.OnCheckedChangeListener themeSwitchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch off falls back to light, not classic.
            if (isChecked) {
                AppSettings.putStringPref(context, "app-theme", String.valueOf(Theme.SYSTEM.ordinal()));
                selectTheme(getView(), Theme.SYSTEM);
            } else {
                AppSettings.putStringPref(context, "app-theme", String.valueOf(Theme.LIGHT.ordinal()));
                selectTheme(getView(), Theme.LIGHT);
            }
        }
    };

    /**
     * Each tick icon is visible only for its own theme, and an icon that is not found is skipped.
     * Light or classic forces the switch off, and any other theme forces it on.
     */
    private void selectTheme(View view, Theme theme1) {
        theme = theme1;
        ImageView lightIcon = view.findViewById(R.id.ic_selected_light_image);
        SwitchCompat systemThemeSwitch = view.findViewById(R.id.systemThemeSwitch);
        if(lightIcon != null) {
            if (theme == Theme.LIGHT) {
                lightIcon.setVisibility(View.VISIBLE);
                // Detaching the listener, changing the state and reattaching it keeps this checked
                // change from reaching themeSwitchListener.
                systemThemeSwitch.setOnCheckedChangeListener(null);
                systemThemeSwitch.setChecked(false);
                systemThemeSwitch.setOnCheckedChangeListener(themeSwitchListener);
            }else{
                lightIcon.setVisibility(View.GONE);
            }
        }


        ImageView classicIcon = view.findViewById(R.id.ic_selected_classic_image);
        if(classicIcon != null) {
            if (theme == Theme.CLASSIC) {
                classicIcon.setVisibility(View.VISIBLE);
                systemThemeSwitch.setOnCheckedChangeListener(null);
                systemThemeSwitch.setChecked(false);
                systemThemeSwitch.setOnCheckedChangeListener(themeSwitchListener);
            }else{
                classicIcon.setVisibility(View.GONE);
            }
        }

        // Any other theme follows the system setting
        if (theme != Theme.CLASSIC && theme != Theme.LIGHT) {
            systemThemeSwitch.setOnCheckedChangeListener(null);
            systemThemeSwitch.setChecked(true);
            systemThemeSwitch.setOnCheckedChangeListener(themeSwitchListener);
        }
    }
}
