/*
 * Matches when Build.DEVICE equals the given name exactly, with case counted.
 */
package device;

public class DeviceEqualsFilter implements Condition {

    private String device;

    public DeviceEqualsFilter(String device) {
        this.device = device;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return info.getDevice().equals(device);
    }
}
