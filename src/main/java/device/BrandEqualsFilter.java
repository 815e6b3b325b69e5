/*
 * Matches when Build.BRAND equals the given brand, after lowercasing both sides.
 */
package device;

public class BrandEqualsFilter implements Condition {
    private String brand;

    public BrandEqualsFilter(String brand) {
        this.brand = brand;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return info.getBrand().toLowerCase().equals(brand.toLowerCase());
    }
}
