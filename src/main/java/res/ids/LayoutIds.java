/*
 * Holds one fixed layout resource identifier as a compile-time integer constant.
 */
package res.ids;

public final class LayoutIds {
    public static final int layout = 2130969532;
}
