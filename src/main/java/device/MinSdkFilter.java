/*
 * Matches when the running SDK level is at least the given level; the DeviceInfo argument is
 * ignored.
 */
package device;

public class MinSdkFilter implements Condition {

    private int sdkLevel;

    public MinSdkFilter(int level) {
        this.sdkLevel = level;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return DeviceInfo.getSdkVersion() >= sdkLevel;
    }
}
