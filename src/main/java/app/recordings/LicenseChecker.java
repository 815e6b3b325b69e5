/*
 * Holds a license status that starts as RETRY; isLicensed is true only for LICENSED.
 */
package app.recordings;

public class LicenseChecker {

    private LicenseStatus status = LicenseStatus.RETRY;

    public enum LicenseStatus {
        LICENSED,
        NOT_LICENSED,
        RETRY,
    }

    public boolean isLicensed() {
        return status == LicenseStatus.LICENSED;
    }
}
