/*
 * Base for broadcast receivers that store the delivering context and extras on each onReceive and
 * set enabled to tell subclasses whether to act; a broadcast with extras is acted on while the
 * service runs only if the pro marker is valid.
 */
package app.recordings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solsalia.callrecordercore.AppSettings;

public abstract class RecordingReceiverBase extends BroadcastReceiver {
	protected Context context = null;
	protected Bundle extras = null;
	protected boolean enabled = false;

	private boolean shouldHandle() {
		// Broadcasts without extras are always handled.
		if (extras == null) {
			return true;
		}

		// Always handled while the service is switched off.
		boolean isRunService = AppSettings.getBooleanSetting(context, "service_run", true);
		if (!isRunService) {
			return true;
		}

		ProLicenseChecker licenseChecker = new ProLicenseChecker(context);
		return licenseChecker.isProMarkerValid();
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		this.context = context;

		// Must be set before shouldHandle, which reads both fields.
		extras = intent.getExtras();
		enabled = shouldHandle();
	}
}
