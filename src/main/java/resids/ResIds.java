/*
 * Holds one fixed resource id, assigned once in the static initializer.
 */
package resids;

public final class ResIds {
    public static final int resourceId;

    static {
        resourceId=2131297008;
    }
}
