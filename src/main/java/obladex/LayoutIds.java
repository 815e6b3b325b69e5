package obladex;

/**
 * This class represents IDs of Android resources.
 */
public final class LayoutIds {

	/**
	 * Compile-time constant, so callers inline the value; changing it needs callers rebuilt.
	 */
	public static final int layoutId = 2131297005;
}
