/*
 * Callbacks for one list action: start, stop, restoring saved state, reset and completion.
 */
package app.recordings;

import android.os.Bundle;

public interface ListActionListener {
	public void onActionStart();
	public void onActionStop();
	public void onRestoreState(Bundle bundle);
	public void onReset();
	public void onCompleted();
	
}
