/*
 * Matches when Build.MANUFACTURER equals the given name after lowercasing both, so "Abc" matches
 * "aBC".
 */
package device;

public class ManufacturerFilter implements Condition {

    private String manufacturer;

    public ManufacturerFilter(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return info.getManufacturer().toLowerCase().equals(manufacturer.toLowerCase());
    }
}
