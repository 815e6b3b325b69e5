package cloud;

/**
 * Listener for one cloud operation: start, finish, or failure with a reason.
 */
public interface CloudCallback {
	
	public void onStart();
	public void onFinish();
	public void onError(String reason);

}
