/*
 * Builds the options drawer by inflating a layout that holds a NavigationView. Menu entries that
 * do not apply to the current SDK level, settings flavor code, package or installed apps are
 * removed. Each tapped entry is then routed to a screen, the share action or the separate voice
 * recorder app. Every destination is started through AppSettings.startActivitySafely with this
 * fragment's tag, except cloud settings and sharing, which go to their own helpers. The
 * ListActionListener callbacks and lifecycle overrides do no work of their own.
 */
package app.recordings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cloud.CloudUtils;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecordercore.preferences.MainPreferenceFragment;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.solsalia.callrecorderpro.R;
import com.google.android.material.navigation.NavigationView;

public class MainOptionsFragment extends Fragment implements ListActionListener {

    private NavigationView navigationView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_options, container, false);
        initNavigation(v);
        return v;
    }

    /**
     * Runs once from onCreateView; if the layout has no navigation_view, no items are removed and
     * no listener is attached.
     */
    protected void initNavigation(View view) {
        navigationView = (NavigationView) view.findViewById(R.id.navigation_view);

        if (navigationView != null) {

            // remove "Alert calls" by default
            navigationView.getMenu().removeItem(R.id.alert_calls);

            // remove "Important notice" where it does not apply
            boolean removeImportantNotice=false;
            // The notice stays only on API Q or later with settings mode 0. The
            // com.solsalia.callrecordernxt package also needs the important_notice-nxt-more-mnu
            // setting to be true, and it defaults to false.
            if(!AppSettings.isSdkAtLeast(Build.VERSION_CODES.Q)) {
                removeImportantNotice = true;
            }
            else if(RecordSettings.getSettings().getFlavorCode()!=0) {
                removeImportantNotice=true;
            }
            else if(requireContext().getPackageName().equals("com.solsalia.callrecordernxt") &&
                    !AppSettings.getBooleanSetting(requireContext(),"important_notice-nxt-more-mnu",false)) {
                removeImportantNotice=true;
            }

            // The checks above run in order and the first match decides, so the package and
            // setting check is reached only on Q or later with flavor code 0.
            if(removeImportantNotice) {
                navigationView.getMenu().removeItem(R.id.important_notice);
            }

            // remove the voice recorder entry in these configurations
            if(RecordSettings.getSettings().getFlavorCode()==3 ||
               RecordSettings.isRuntimePermissionSupported()) {
                // The entry is dropped for flavor code 3 or whenever RecordSettings reports
                // runtime permission support, so the drawer_voicerecorder case below can only fire
                // in other configurations.
                navigationView.getMenu().removeItem(R.id.drawer_voicerecorder);
            }

            // The listener calls requireContext on each tap, which throws IllegalStateException if
            // the fragment is no longer attached to a context.
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    Intent intentOpenNewWindow;
                    int id = menuItem.getItemId();
                    switch (id) {
                        case R.id.drawer_settings: {
                            intentOpenNewWindow = new Intent(requireContext(), MainPreferencesActivity.class);
                            AppSettings.startActivitySafely(requireContext(), intentOpenNewWindow, "MainOptionsFragment");
                            break;
                        }
                        case R.id.drawer_cloud_settings: {
                            CloudUtils.openCloudSettings(requireContext());
                            break;
                        }
                        case R.id.drawer_trash: {
                            // Trash, spam and alert open the same recording list activity; only
                            // the intent action string differs between the three cases.
                            intentOpenNewWindow = new Intent(requireContext(), RecordSettings.getSettings().getRecordingListClass());
                            intentOpenNewWindow.setAction("trash");
                            AppSettings.startActivitySafely(requireContext(), intentOpenNewWindow, "MainOptionsFragment");
                            break;
                        }
                        case R.id.drawer_spam: {
                            intentOpenNewWindow = new Intent(requireContext(), RecordSettings.getSettings().getRecordingListClass());
                            intentOpenNewWindow.setAction("spam");
                            AppSettings.startActivitySafely(requireContext(), intentOpenNewWindow, "MainOptionsFragment");
                            break;
                        }
                        case R.id.drawer_alert: {
                            intentOpenNewWindow = new Intent(requireContext(), RecordSettings.getSettings().getRecordingListClass());
                            intentOpenNewWindow.setAction("alert");
                            AppSettings.startActivitySafely(requireContext(), intentOpenNewWindow, "MainOptionsFragment");
                            break;
                        }
                        case R.id.important_notice: {
                            intentOpenNewWindow = new Intent(requireContext(), IntroductionActivity.class);
                            intentOpenNewWindow.putExtra("intro_set_type", 3);
                            intentOpenNewWindow.putExtra("important_notice", true);
                            AppSettings.startActivitySafely(requireContext(), intentOpenNewWindow, "MainOptionsFragment");
                            break;
                        }
                        case R.id.drawer_share: {
                            MainPreferenceFragment.shareApp(requireContext());
                            break;
                        }
                        case R.id.drawer_voicerecorder: {
                            // An install time of -1 is treated as the voice recorder app being
                            // absent, so the user gets a dialog pointing to its store page instead
                            // of a launch.
                            long timeVoiceRecorder = RecordSettings.getPackageInstallTime(requireContext(), "com.solsalia.audiorecorder");
                            if (timeVoiceRecorder == -1) {
                                RecordSettings.showDialogFromResource(requireContext(),R.string.redirect_to_google_play_for_voice_recorder,"market://details?id=com.solsalia.audiorecorder");
                            } else {
                                // getLaunchIntentForPackage returns null when the package has no
                                // launchable activity, and that value is passed on to
                                // startActivitySafely as it is.
                                Intent LaunchIntent = requireContext().getPackageManager().getLaunchIntentForPackage("com.solsalia.audiorecorder");
                                AppSettings.startActivitySafely(requireContext(), LaunchIntent, "MainOptionsFragment");
                            }
                            break;
                       }
                    }
                    // Returning false tells NavigationView not to mark the tapped item as
                    // selected, so no drawer entry ever stays checked.
                    return false;
                }
            });
        }
    }

    /**
     * The ListActionListener callbacks below are empty, so list actions reported to this fragment
     * change nothing here.
     */
    @Override
    public void onActionStart() {

    }

    @Override
    public void onActionStop() {

    }

    /**
     * Both lifecycle overrides only call through to Fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRestoreState(Bundle bundle) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onCompleted() {

    }
}
