/*
 * Checks and requests the app's Android runtime permissions for call recording, storage, contacts
 * and accounts, and opens the accessibility settings. The has* checks return true below Android M
 * and otherwise test each permission with ContextCompat; which phone permissions count depends on
 * whether the recording settings supply a service class and on the SDK level. The request paths
 * first ask appendRationale for text about permissions the platform says deserve an explanation.
 * If there is any, a non-cancelable RationaleDialogFragment is shown and its OK button makes the
 * system request; otherwise the request goes out at once. Request codes tie the paths together: 45
 * recording, 44 storage, 43 accounts, while dialog type 46 also ends in a code 44 request.
 */
package app.recordings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.solsalia.callrecordercore.AccessService;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecorderpro.R;
import device.DeviceCapability;
import device.DeviceInfo;

/**
 * A class with static helpers to check and request runtime permissions.
 */
public class AudioSupport {

    /**
     * Set once a recording rationale dialog has been shown in this process and never cleared here;
     * it makes a later direct request from requestInitialPermissions report false.
     */
    private static boolean initialRequestShown = false;

    /**
     * Returns true when the call permissions are already held or a rationale dialog is shown. When
     * no rationale is needed, the system request is made directly, and the result is then true
     * unless a rationale dialog was shown earlier in this process: the system no longer asks, so
     * the caller sends the user to the app settings.
     */
    public static boolean requestInitialPermissions(AppCompatActivity activity) {
        // Checks the same set that requestRecordingPermissions asks for on each SDK level,
        // contacts included, so a fully granted state skips both the dialog and the request.
        boolean hasPerms = hasCallPermissions(activity);
        if (!hasPerms) {
            StringBuilder rationale = new StringBuilder();
            // Text is added only for permissions that are still missing and that the platform
            // flags for explanation, which happens after an earlier denial; on a first run nothing
            // is appended and the request is made directly.
            boolean hasRat = buildRationale(activity, rationale);
            if (hasRat) {
                initialRequestShown = true;
                // Type 45 makes the dialog's OK button call requestRecordingPermissions, so the
                // system prompt follows the explanation instead of being skipped.
                RationaleDialogFragment fragment = RationaleDialogFragment.newInstance(45, rationale.toString());
                fragment.show(activity.getSupportFragmentManager(), "initial-permisions");
            } else {
                requestRecordingPermissions(activity);
                return !initialRequestShown;

            }
        }
        return true;
    }

    /**
     * Unlike the cloud path, this shows the dialog whenever storage is missing, without asking the
     * platform whether a rationale is due; type 46 leads to a request under code 44.
     */
    public static void requestPlayStoragePermissions(AppCompatActivity activity) {
        boolean hasPerms = hasStoragePermissions(activity);
        if (!hasPerms) {
            RationaleDialogFragment fragment = RationaleDialogFragment.newInstance(46, activity.getString(R.string.rationale_permission_for_play));
            fragment.show(activity.getSupportFragmentManager(), "storage-permisions");
        }
    }

    /**
     * Same flow as requestPlayStoragePermissions, with backup wording and the same fragment tag.
     */
    public static void requestBackupStoragePermissions(AppCompatActivity activity) {
        boolean hasPerms = hasStoragePermissions(activity);
        if (!hasPerms) {
            RationaleDialogFragment fragment = RationaleDialogFragment.newInstance(46, activity.getString(R.string.rationale_permission_for_backup));
            fragment.show(activity.getSupportFragmentManager(), "storage-permisions");
        }
    }

    /**
     * Returns true only when storage is already granted; otherwise it starts the dialog flow and
     * returns false, and any grant arrives later through the activity's permission result. The
     * activity must be an AppCompatActivity because of the cast.
     */
    public static boolean ensureBackupPermissions(Activity activity) {
        boolean hasStoragePerm
                = AudioSupport.hasStoragePermissions(activity);
        if (!hasStoragePerm) {
            requestBackupStoragePermissions((AppCompatActivity)activity);
            return false;
        }
        return true;
    }

    /**
     * With a service class the list includes the call log and outgoing call permissions on every
     * SDK level; appendRationale folds them into the phone text before P.
     */
    private static boolean buildRationale(Activity activity, StringBuilder rationale) {
        if (isCallRecorderAvailable()) {
            return appendRationale(activity, rationale, new String[] {Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CONTACTS });
        } else {
            return appendRationale(activity, rationale, new String[] {Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CONTACTS });
        }

    }

    /**
     * Appends one paragraph per kind of missing permission that the platform flags for
     * explanation, and returns whether any was added; below M it appends nothing and returns
     * false. For example, if both storage permissions are denied and flagged, the storage text is
     * added a single time, followed by a blank line.
     */
    private static boolean appendRationale(Activity activity, StringBuilder rationale, String... permissions) {
        if (!isMarshmallowOrNewer()) return false;

        // Per-call flags that keep paired permissions from repeating a paragraph; explainedPhone
        // is shared by READ_PHONE_STATE and, before P, by the call log and outgoing call
        // permissions.
        boolean explainedStorage = false;
        boolean explainedPhone = false;
        boolean explainedCallLog = false;
        boolean addedRationale = false;
        for (String perm : permissions) {
            // Granted permissions are skipped, and so are missing ones the platform does not flag,
            // such as those never requested or set not to be asked again.
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                    switch (perm) {
                        case Manifest.permission.RECORD_AUDIO:
                            rationale.append(activity.getString(R.string.rationale_permission_record_audio));
                            rationale.append("\n");
                            rationale.append("\n");
                            break;

                        // Before P these fold into the phone paragraph; from P on they get the
                        // call log text. For example, on P with READ_PHONE_STATE and READ_CALL_LOG
                        // both flagged, the phone and call log paragraphs are each added once.
                        case Manifest.permission.READ_CALL_LOG:
                        case Manifest.permission.PROCESS_OUTGOING_CALLS:
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
                               if (!explainedPhone) {
                                   rationale.append(activity.getString(R.string.rationale_permission_phone));
                                   rationale.append("\n");
                                   rationale.append("\n");
                                   explainedPhone = true;
                               }
                            } else {
                                if (!explainedCallLog) {
                                    rationale.append(activity.getString(R.string.rationale_permission_call_log));
                                    rationale.append("\n");
                                    rationale.append("\n");
                                    explainedCallLog = true;
                                }
                            }
                            break;

                        case Manifest.permission.READ_PHONE_STATE:
                            if (!explainedPhone) {
                                rationale.append(activity.getString(R.string.rationale_permission_phone));
                                rationale.append("\n");
                                rationale.append("\n");
                                explainedPhone = true;
                            }
                            break;

                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            if (!explainedStorage) {
                                rationale.append(activity.getString(R.string.rationale_permission_storage));
                                rationale.append("\n");
                                rationale.append("\n");
                                explainedStorage = true;
                            }
                            break;

                        case Manifest.permission.GET_ACCOUNTS:
                            rationale.append(activity.getString(R.string.rationale_permission_get_accounts));
                            rationale.append("\n");
                            rationale.append("\n");
                            break;

                        case Manifest.permission.READ_CONTACTS:
                            rationale.append(activity.getString(R.string.rationale_permission_contacts));
                            rationale.append("\n");
                            rationale.append("\n");
                            break;

                        // continue skips setting addedRationale, so a permission with no text of
                        // its own cannot make the method return true.
                        default:
                            continue;
                    }
                    addedRationale = true;
                }
            }
        }
        return addedRationale;
    }

    /**
     * Returns true only when accessibility is switched on and the enabled services list contains
     * this app's package joined by a slash to AccessService's canonical class name. A missing
     * ACCESSIBILITY_ENABLED setting leaves the value at 0, and a null services list also gives
     * false.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(),  Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.d("PermissionUtils", "ACCESSIBILITY: " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.d("PermissionUtils", "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }

        if (accessibilityEnabled > 0) {
            String settingValue = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            Log.d("PermissionUtils", "Setting: " + settingValue);
            String serviceName = String.format("%s/%s",
                    RecordSettings.getCachedPackageName(context), AccessService.class.getCanonicalName());
            Log.d("PermissionUtils", "Service name: " + serviceName);
            // A substring test on the system's list of enabled services, so the entry matches
            // wherever it sits in that list.
            if (settingValue != null && settingValue.contains(serviceName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check required permissions for specified type
     * @param type 1 for storage and accounts access, any other value for storage access only
     */
    public static boolean hasPermissionsForType(Context context, int type) {
        // Any type other than 1 checks storage only, the same split requestCloudPermissions uses
        // to pick its request.
        if (type != 1) {
            return hasCloudStorage(context);
        } else {
            return hasAccountsPermissions(context);
        }
    }

    /**
     * Below M permissions are granted at install, so this and the other has* checks return true
     * there without asking.
     */
    public static boolean hasContactsPermission(Context context) {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) {
            return true;
        } else {
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides what needsPermissionFix reports: audio, phone state and both storage permissions
     * always, outgoing calls when a service class is set, and the call log as well from P when a
     * service class is set. Contacts are not required here, unlike in hasCallPermissions.
     */
    public static boolean hasRecordingPermissions(Context context) {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) {
            return true;
        } else {
            boolean hasPerms =  (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (isCallRecorderAvailable()) {
                hasPerms = hasPerms && (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED);
            }
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && isCallRecorderAvailable()) {
                hasPerms = hasPerms && (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
            }

            return hasPerms;
        }

    }

    /**
     * Storage plus GET_ACCOUNTS, the same set requestAccountsPermissions asks for under code 43.
     */
    public static boolean hasAccountsPermissions(Context context) {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) {
            return true;
        } else {
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)) {

                return false;
            }
        }
        return true;
    }

    /**
     * The recording set from hasRecordingPermissions plus READ_CONTACTS; it matches the list
     * requestRecordingPermissions asks for on each SDK level, so a request with every item granted
     * makes this true.
     */
    public static boolean hasCallPermissions(Context context) {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) {
            return true;
        } else {
            boolean hasPerms =  (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);

            if (isCallRecorderAvailable()) {
                hasPerms = hasPerms && (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED);
            }

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && isCallRecorderAvailable()) {
                hasPerms = hasPerms && (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
            }
            return hasPerms;
        }
    }

    /**
     * Both storage permissions must be granted; hasCloudStorage and the play, backup and cloud
     * storage flows all rely on this check.
     */
    public static boolean hasStoragePermissions(Context context) {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) {
            return true;
        } else {
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED)) {

                return false;
            }
        }
        return true;
    }

    /**
     * Request the permissions needed for call recording for specified Activity
     * @param activity Activity to use for permission request
     */
    private static void requestRecordingPermissions(Activity activity) {

        // With no activity there is nothing to attach the system prompt to, so the call only logs.
        if (activity == null) {
            AppLog.logDebug("PermissionUtils", "Can't request permissions activity is null");
            return;
        }

        if (isCallRecorderAvailable()) {
            String[] permissions;
            // READ_CALL_LOG is asked for only from P on, matching hasCallPermissions, which also
            // wants it only there.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
                permissions = new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS};
            } else {
                permissions = new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS};
            }

            // Code 45 is the same as the recording rationale dialog type, so results from the
            // direct path and the dialog path come back under one code.
            ActivityCompat.requestPermissions(activity,
                    permissions,
                    45);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[] {Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_CONTACTS},
                    45);
        }
    }

    /**
     * Does nothing below Q. On Q and later, when capability.isManufacturerOnto4() holds, it first
     * tries an explicit Settings activity for installed accessibility services and falls back to
     * the generic accessibility settings action if that activity is absent.
     */
    public static void openAccessibilitySettings(Activity activity) {
        if (AppSettings.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            DeviceCapability capability = new DeviceCapability(new DeviceInfo(activity));
            Intent intent;
            // Records whether the explicit activity started, so the generic intent is launched
            // only as the fallback and never twice.
            boolean handled = false;
            if (capability.isManufacturerOnto4()) {
                intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$AccessibilityInstalledServiceActivity"));
                try {
                    activity.startActivity(intent);
                    handled = true;

                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

                }
            } else {
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }

            if (!handled) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Confirmation dialog that shows a prepared rationale and, on OK, makes the system request
     * chosen by its type. The type and text travel in the arguments Bundle, which the fragment
     * framework keeps when it recreates the fragment, so the fields are reloaded from it in
     * onCreateDialog.
     */
    public static class RationaleDialogFragment extends DialogFragment {
        private int requestType;
        private String message;

        public static RationaleDialogFragment newInstance(int type, String message) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putString("msg", message);
            RationaleDialogFragment fragment = new RationaleDialogFragment();
            // Not cancelable, so the dialog closes only through OK, and for the known types a
            // request always follows.
            fragment.setCancelable(false);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            this.requestType = getArguments().getInt("type");
            this.message = getArguments().getString("msg");

            return new AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.permission_request_rationale)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 43 means accounts, 44 and 46 mean storage, 45 means recording; any
                            // other type just closes the dialog. Types 44 and 46 both end in a
                            // request under code 44.
                            switch (requestType) {
                                case 45:
                                    requestRecordingPermissions(requireActivity());
                                    break;

                                case 44:
                                case 46:
                                    requestStoragePermissions(requireActivity());
                                    break;

                                case 43:
                                    requestAccountsPermissions(requireActivity());
                                    break;
                            }
                        }
                    })
                    .create();
        }
    }

    /**
     * Type 1 requests accounts together with storage, and anything else requests storage alone,
     * the same split as hasPermissionsForType.
     */
    public static void requestCloudPermissions(AppCompatActivity activity, int type) {
        if (type != 1) {
            requestCloudStoragePermissions(activity);
        } else {
            requestCloudAccountsPermissions(activity);
        }
    }

    /**
     * Call recording is enabled by the flavour's licence.
     */
    public static boolean isRecordingEnabled() {
        return RecordSettings.getSettings().isLicensed();
    }

    /**
     * The flavour has a call recording service.
     */
    public static boolean isCallRecorderAvailable() {
        return RecordSettings.getSettings().getServiceClass() != null;
    }

    /**
     * A failed recording can be fixed by granting the recording permissions.
     */
    public static boolean needsPermissionFix(Context context) {
        return !hasRecordingPermissions(context);
    }

    /**
     * The in-call screen can be read through the accessibility service from Android Q on.
     */
    public static boolean isAccessibilitySupported() {
        return AppSettings.isSdkAtLeast(Build.VERSION_CODES.Q);
    }

    /**
     * Before Android Q calls record without the accessibility service, so no vendor warning applies.
     */
    public static boolean isExemptDevice() {
        return !isAccessibilitySupported();
    }

    /**
     * Rationale limited to the storage pair, used before a code 44 cloud storage request.
     */
    private static boolean buildStorageRationale(Activity activity, StringBuilder rationale) {
        return appendRationale(activity, rationale,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * Adds GET_ACCOUNTS to the storage pair; its text has no dedupe flag, but it appears once
     * because the permission is listed once.
     */
    private static boolean buildAccountsRationale(Activity activity, StringBuilder rationale) {
        return appendRationale(activity, rationale,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.GET_ACCOUNTS});
    }

    /**
     * Request storage permission for the cloud store access when current one doesn't pass.
     * Can show rationale if needed
     * @param activity Activity to use to request permissions
     */
    public static void requestCloudStoragePermissions(AppCompatActivity activity) {
        // Same shape as requestInitialPermissions without the process flag: a dialog of type 44
        // when a rationale exists, otherwise a direct code 44 request.
        boolean hasPerms = hasCloudStorage(activity);
        if (!hasPerms) {
            StringBuilder rationale = new StringBuilder();
            boolean hasRat = buildStorageRationale(activity, rationale);
            if (hasRat) {
                RationaleDialogFragment fragment = RationaleDialogFragment.newInstance(44,
                        rationale.toString());
                fragment.show(activity.getSupportFragmentManager(), "cloud-permisions");
            } else {
                requestStoragePermissions(activity);
            }
        }
    }

    /**
     * Request accounts and storage permissions when current ones don't pass.
     * Can show rationale if needed
     * @param activity Activity to use to request permissions
     */
    public static void requestCloudAccountsPermissions(AppCompatActivity activity) {
        // Checks and requests storage with GET_ACCOUNTS; the dialog uses type 43 and shares the
        // cloud-permisions tag with the storage path.
        boolean hasPerms = hasAccountsPermissions(activity);
        if (!hasPerms) {
            StringBuilder rationale = new StringBuilder();
            boolean hasRat = buildAccountsRationale(activity, rationale);
            if (hasRat) {
                RationaleDialogFragment fragment = RationaleDialogFragment.newInstance(43,
                        rationale.toString());
                fragment.show(activity.getSupportFragmentManager(), "cloud-permisions");
            } else {
                requestAccountsPermissions(activity);
            }
        }
    }

    public static boolean isBeforePie() {
        return AppSettings.isSdkBelow(Build.VERSION_CODES.P);
    }

    public static boolean hasCloudStorage(Context context) {
        return hasStoragePermissions(context);
    }

    /**
     * appendRationale uses this to add no text at all below M, where nothing is asked at runtime.
     */
    public static boolean isMarshmallowOrNewer() {
        return DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M;
    }

    /**
     * True when a service class is set, and on any device below P whether or not one is set.
     */
    public static boolean supportsCallRecording() {
        return isCallRecorderAvailable() || isBeforePie();
    }

    /**
     * Request storage and accounts permissions for specified Activity
     * @param activity Activity to use for permission request
     */
    public static void requestAccountsPermissions(Activity activity) {

        // Code 43 matches the accounts dialog type, so results from the direct path and the dialog
        // path arrive under one code.
        ActivityCompat.requestPermissions(activity,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.GET_ACCOUNTS},
                43);
    }

    /**
     * Request storage permissions for specified Activity
     * @param activity Activity to use to request permissions
     */
    public static void requestStoragePermissions(Activity activity) {

        // Code 44 is used whether the request came from the cloud path, from the play and backup
        // dialogs of type 46, or from a direct call.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                44);
    }
}
