package app.header;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.preferences.MainPreferencesActivity;
import com.solsalia.callrecorderpro.R;

import app.recordings.AudioSupport;
import cloud.CloudUtils;

/**
 * Builds the messages of the main screen's message strip by id. The id is also the item's order,
 * so a lower id outranks a higher one. The caller decides when a message applies and adds its own
 * dismiss handling; the builder gives each message its text and the action of its link.
 */
public class EmptyStateBuilder {

    private final Activity activity;

    /**
     * 0 at each start of the screen. The rating prompts (90, 91) are built while it is 0, so they
     * are offered once per start rather than again on every refresh.
     */
    private int displayState = 0;

    public EmptyStateBuilder(Activity activity) {
        this.activity = activity;
    }

    public void setDisplayState(int displayState) {
        this.displayState = displayState;
    }

    /**
     * Returns the message for the id, or null for an unknown id or a rating prompt already offered
     * since the last start.
     */
    public EmptyStateItem buildItem(int id) {
        switch (id) {
            case 1: {
                // Call recording is off: the link turns it on
                ActionMessage message = new ActionMessage(activity, id, R.string.msg_recording_off, R.string.enable);
                message.setFallbackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecordSettings.setServiceRun(activity, true);
                        refreshMessages();
                    }
                });
                return message;
            }
            case 3: {
                ActionMessage message = new ActionMessage(activity, id, R.string.msg_passive_mode, R.string.settings);
                message.setSeverity(1);
                message.setIntent(new Intent(activity, MainPreferencesActivity.class));
                return message;
            }
            case 5: {
                ActionMessage message = new ActionMessage(activity, id, R.string.msg_battery_optimization, R.string.settings);
                message.setSeverity(1);
                message.setIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                return message;
            }
            case 6: {
                // Android 10+ configuration: the caller's listener handles the close button
                ActionMessage message = new ActionMessage(activity, id, R.string.msg_android_10_configuration, R.string.enable);
                message.showCloseButton();
                message.setFallbackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettings.ensureAccessibilityEnabled(activity);
                    }
                });
                return message;
            }
            case 7: {
                ActionMessage message = new ActionMessage(activity, id, R.string.msg_sync_wifi_only, R.string.cloud_settings);
                message.setSeverity(0);
                message.setFallbackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CloudUtils.openCloudSettings(activity);
                    }
                });
                return message;
            }
            case 8: {
                // Speech to text offer: the caller sets the download action and the close handling
                ActionMessage message = new ActionMessage(activity, id, R.string.msg_transcript_offer, R.string.download);
                message.setSeverity(0);
                message.showCloseButton();
                return message;
            }
            case 9: {
                ActionMessage message = new ActionMessage(activity, id,
                        R.string.turn_on_accessibility_service_to_enable_recording, R.string.open_accessibility_settings);
                message.showCloseButton();
                message.setFallbackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioSupport.openAccessibilitySettings(activity);
                    }
                });
                return message;
            }
            case 10: {
                // Vendor auto-start list; closing it stores the dismissal the caller checks
                ActionMessage message = new ActionMessage(activity, id, R.string.add_to_autostart_summary, R.string.settings);
                message.setIntent(AppSettings.getAutoStartIntent());
                message.setDismissKey("bat-optimization-message-visible");
                return message;
            }
            case 11: {
                ActionMessage message = new ActionMessage(activity, id, R.string.msg_backup_reminder, R.string.cloud_settings);
                message.setSeverity(0);
                message.showCloseButton();
                message.setFallbackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CloudUtils.openCloudSettings(activity);
                    }
                });
                return message;
            }
            case 40: {
                ExpandableHeader header = new ExpandableHeader(activity, id,
                        activity.getString(R.string.msg_accessibility_title),
                        activity.getString(R.string.msg_accessibility_details),
                        activity.getString(R.string.read_more));
                header.setExpandedLink(R.string.open_accessibility_settings, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                return header;
            }
            case 50: {
                ActionMessage message = new ActionMessage(activity, id, R.string.msg_bluetooth, R.string.settings);
                message.setSeverity(1);
                message.showCloseButton();
                message.setIntent(new Intent(activity, MainPreferencesActivity.class));
                return message;
            }
            case 60: {
                ActionMessage message = new ActionMessage(activity, id, R.string.msg_wifi_calling, R.string.settings);
                message.setSeverity(1);
                message.showCloseButton();
                message.setIntent(new Intent(activity, MainPreferencesActivity.class));
                return message;
            }
            case 90: {
                if (displayState != 0) {
                    return null;
                }
                displayState = 1;
                return new RatingMessage(activity, id, R.string.msg_rate_title);
            }
            case 91: {
                if (displayState != 0) {
                    return null;
                }
                displayState = 1;
                return new FeedbackMessage(activity, id, R.string.msg_rate_us);
            }
            default:
                return null;
        }
    }

    private void refreshMessages() {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).refreshMessages();
        }
    }
}
