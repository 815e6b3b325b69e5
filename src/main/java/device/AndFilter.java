/*
 * Combines conditions with logical AND: matches stops at the first condition that fails, and an
 * empty list matches every device.
 */
package device;

public class AndFilter implements Condition {

    private Condition[] conditions;

    public AndFilter(Condition... conditions) {
        this.conditions = conditions;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        for (Condition condition : conditions) {
            if (!condition.matches(info)) return false;
        }
        return true;
    }
}
