/*
 * A predicate on DeviceInfo; the filters and the AND/OR combinators implement it.
 */
package device;

public interface Condition {
    boolean matches(DeviceInfo info);
}
