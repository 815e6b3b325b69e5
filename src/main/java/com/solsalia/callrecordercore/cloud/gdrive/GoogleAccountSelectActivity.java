/*
 * Runs Google sign-in for Drive and then hands the account to GoogleDriveCloudService, closing
 * once authentication ends. onCreate builds the service and calls startSignIn, which asks for
 * permissions under RC_SIGN_IN. onActivityResult either finishes, when sign-in is not OK, or calls
 * completeSignIn, which starts the service's background authenticate with this activity as the
 * CloudCallback. Each callback sets closeOnResume, the flag the back handler checks. onAuthSuccess
 * finishes the activity, and onAuthError shows a dialog whose OK button finishes it.
 */
package com.solsalia.callrecordercore.cloud.gdrive;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecorderpro.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import cloud.CloudCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public class GoogleAccountSelectActivity extends AppCompatActivity implements CloudCallback {
    private String accountName = null;
    private GoogleAccountCredential driveClient;
    private GoogleDriveCloudService cloudService;
    /**
     * Decides whether back may close the activity. It is true at creation and is set true again by
     * every callback; it turns false only while a signed-in account that has an email is being
     * authenticated.
     */
    private boolean closeOnResume;
    /**
     * Request code shared by requestPermissions and onActivityResult; results that arrive under
     * any other code are ignored.
     */
    private static final int RC_SIGN_IN = 1;

    private void startSignIn() {
        GoogleSignInAccount account = null;
        // The last signed-in account is passed only when stored settings say login is required;
        // otherwise null goes to requestPermissions.
        if (this.cloudService.isLoginRequired()) {
            account = this.cloudService.getAccount();
        }
        // Requests the same three scopes that GoogleDriveCloudService keeps in SCOPES.
        GoogleSignIn.requestPermissions(this, RC_SIGN_IN, account, new Scope("https://www.googleapis.com/auth/drive.file"), new Scope("email"), new Scope("https://www.googleapis.com/auth/drive.appdata"));
    }

    private void completeSignIn() {
        // Stores authenticated as true and writes cloud_require_login false before the background
        // step starts; authenticate stores true again only when the folders are created.
        cloudService.setAuthenticated(true);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
        // authenticate returns at once and later reports through onAuthSuccess, onAuthRequired or
        // onAuthError from its worker thread.
        cloudService.authenticate(signInAccount, this);
    }

    @Override
    public void onAuthSuccess() {
        closeOnResume = true;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
                // accountName is set from the signed-in account; when it is non-null, back is held
                // while completeSignIn authenticates, once.
                accountName = signInAccount.getEmail();
                if (accountName != null) {
                    closeOnResume = false;
                }
                completeSignIn();

            } else {
                // A cancelled or failed sign-in closes the activity without touching the service.
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drive_authentication);
        AppSettings.applyDefaultToolbarTint(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        cloudService = new GoogleDriveCloudService(this);
        driveClient = cloudService.createCredential();
        closeOnResume = true;
        startSignIn();

        // Registered as enabled, so it consumes every back press; the activity closes only while
        // closeOnResume is true.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (closeOnResume) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onAuthRequired() {
        closeOnResume = true;
    }

    @Override
    public void onAuthError(String errorMsg) {
        // onAuthError arrives on authenticate's worker thread, so the dialog is built on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeOnResume = true;
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GoogleAccountSelectActivity.this);
                alertBuilder.setTitle(R.string.authentication_failed);
                alertBuilder.setMessage(errorMsg);
                alertBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                finish();
                            }
                        });
                // Back and outside taps cannot dismiss the dialog, so OK is the only way to finish
                // from here.
                alertBuilder.setCancelable(false);
                Dialog dlg = alertBuilder.create();
                // If showing fails, the error is only logged and the activity stays open with back
                // enabled.
                try {
                    dlg.show();
                } catch (Exception e) {
                    Log.e("GoogleAccountSelect", "Cant show authentication error.", e);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
