package app.recordings;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;

/**
 * Receives the phone state and outgoing call broadcasts and hands each call state, with its
 * number, to the flavour's call recording service ("state": RINGING, OFFHOOK, IDLE or OUTGOING;
 * "number").
 */
public class PhoneStateReceiver extends RecordingReceiverBase {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		String state;
		String number;
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			if (RecordingModeState.shouldIgnoreOutgoing(context)) {
				return;
			}
			state = "OUTGOING";
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		} else {
			return;
		}

		// The base sets enabled for a broadcast this edition leaves alone: the service is switched
		// off, or passive mode, where another edition records the calls.
		if (enabled || state == null) {
			return;
		}

		Intent serviceIntent = new Intent(context, RecordSettings.getPlatformClass(context));
		serviceIntent.putExtra("state", state);
		serviceIntent.putExtra("number", number);
		AppSettings.startServiceCompat(context, serviceIntent);
	}
}
