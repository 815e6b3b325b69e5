/*
 * Holds one fixed integer identifier as a compile-time constant.
 */
package app.resources.ids;

public final class ExtraIds {
    public final static int extraId = 0x7f100112;
}
