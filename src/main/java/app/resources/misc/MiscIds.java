/*
 * Holds one fixed integer identifier as a compile-time constant.
 */
package app.resources.misc;

public final class MiscIds {
    public final static int miscId = 0x7f0902ef;
}
