/*
 * Groups four fixed integer identifiers, consecutive values, as compile-time constants.
 */
package app.resources.ids;

public final class ResourceIds {
    public final static int firstId = 0x7f060033;
    public final static int secondId = 0x7f060034;
    public final static int thirdId = 0x7f060035;
    public final static int fourthId = 0x7f060036;
}
