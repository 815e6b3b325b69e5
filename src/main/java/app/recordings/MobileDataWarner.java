/*
 * Gates a network-dependent action behind a warning dialog when the device is on mobile data or
 * has no connection. checkBeforeRun stores the callback and reads the cloud_mobile_net_warn
 * preference. It then either runs the callback at once or shows a dialog that is built lazily and
 * reused, whose Yes button runs the stored callback. The dialog's checkbox writes the inverse of
 * its checked state back to that preference, so ticking it stops the mobile-data warning on later
 * calls.
 */
package app.recordings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.PreferenceManager;

import com.solsalia.callrecorderpro.R;

public class MobileDataWarner {

    /**
     * Replaced on each checkBeforeRun call and read by the Yes button only when it is clicked.
     */
    private Runnable onAccepted;
    private Context context;
    private Resources resources = null;
    private ConnectivityManager connectivityManager;
    private SharedPreferences prefs;
    private MutableDialog warningDialog;

    public MobileDataWarner(Context context) {
        this.context = context;
        resources = context.getResources();
        connectivityManager = (ConnectivityManager) this.context
                .getSystemService(this.context.CONNECTIVITY_SERVICE);
    }


    private Dialog buildWarningDialog() {

        // Built once and cached, so the listeners set here stay in place for the object's lifetime
        // and later calls only show it again.
        if (warningDialog == null) {
            warningDialog = new MutableDialog(this.context);
            warningDialog.setCheckBoxText(resources.getString(R.string.dont_show_again));
            warningDialog.setMessage(resources.getString(R.string.you_seem_connected_mobile_continue));
            warningDialog.setTitle(resources.getString(R.string.warnning));

            warningDialog.setOkButton(resources.getString(R.string.yes),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the field at click time rather than a captured value, so a
                            // reused dialog runs whichever callback checkBeforeRun stored last.
                            onAccepted.run();
                        }
                    });
            // No leaves the stored callback unrun.
            warningDialog.setCancelButton(resources.getString(R.string.no),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });


            warningDialog.setMuteListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    prefs = PreferenceManager.getDefaultSharedPreferences(MobileDataWarner.this.context);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stored inverted: checked means "don't show again", so ticking stores false
                    // and checkBeforeRun then skips the mobile-data warning.
                    editor.putBoolean("cloud_mobile_net_warn", !isChecked);
                    editor.commit();
                }
            });
        }
        return warningDialog;
    }

    public boolean isMobileConnected() {
        // Returns false when the device reports no mobile network info at all.
        NetworkInfo mobile = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null) {
            return mobile.isConnected();
        }
        return false;
    }

    public boolean isWifiConnected() {
        NetworkInfo wifi = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            return wifi.isConnected();
        }
        return false;
    }

    public void checkBeforeRun(Runnable onAccepted) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        boolean doIt = prefs.getBoolean("cloud_mobile_net_warn", true);
        this.onAccepted = onAccepted;

        // Cases: warning on and mobile connected gives the dialog; warning off and mobile
        // connected runs directly; Wi-Fi only runs directly; no connection shows the dialog
        // whatever the preference says.
        if (doIt && isMobileConnected()) {
            buildWarningDialog().show();
        } else {
            if (isMobileConnected() || isWifiConnected()) {
                onAccepted.run();
            } else {
                buildWarningDialog().show();
            }
        }
    }


}
