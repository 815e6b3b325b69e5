/*
 * Holds one fixed integer identifier as a compile-time constant.
 */
package app.resources.ids;

public final class LayoutIds {
    public final static int layoutId = 0x7f0400a8;
}
