package app.recordings;

import android.os.Bundle;

/**
 * onRestoreState receives the Bundle holding the saved list state.
 */
public interface ListActionListener {
	public void onStart();
	public void onStop();
	public void onRestoreState(Bundle bundle);
	public void onReset();
	public void onCompleted();
	
}
