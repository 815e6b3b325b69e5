/*
 * Combines conditions with logical OR: matches returns true at the first condition that passes,
 * and an empty list matches no device.
 */
package device;

public class AnyOfFilter implements Condition {

    private Condition[] conditions;

    public AnyOfFilter(Condition... conditions) {
        this.conditions = conditions;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        for (Condition condition : conditions) {
            if (condition.matches(info)) return true;
        }
        return false;
    }
}
