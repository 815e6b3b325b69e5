package app.recordings;

/**
 * Defines the features that are per-flavor specific.
 */
public interface BuildFlavor {

    /**
     * Numeric code identifying the flavor; ProBuildConfig returns 0.
     */
    int getFlavorCode();
}
