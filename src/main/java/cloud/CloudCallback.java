package cloud;

/**
 * Listener for one cloud sign-in: success, a new login required, or failure with a reason.
 */
public interface CloudCallback {
	
	public void onAuthSuccess();
	public void onAuthRequired();
	public void onAuthError(String reason);

}
