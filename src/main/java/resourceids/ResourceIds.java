package resourceids;

/**
 * This class represents IDs of Android resources.
 */
public final class ResourceIds {

	/**
	 * Compile-time constants, so callers inline the value; changing one needs callers rebuilt.
	 */
	public static final int firstId = 2131755014;
	
	public static final int secondId = 2131755557;
	
	public static final int thirdId = 2131755569;
	
	public static final int fourthId = 2131755570;

}
