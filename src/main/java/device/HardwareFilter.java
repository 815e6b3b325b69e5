/*
 * Compares Build.HARDWARE with a given value after lowercasing both sides. matches requires
 * equality, while containsHardware accepts a substring.
 */
package device;

public class HardwareFilter implements Condition {

    private String hardware;

    public HardwareFilter(String hardware) {
        this.hardware = hardware;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return info.getHardware().toLowerCase().equals(hardware.toLowerCase());
    }

    public boolean containsHardware(DeviceInfo info) {
        return info.getHardware().toLowerCase().contains(hardware.toLowerCase());
    }
}
