/*
 * Matches when the JVM's "os.arch" property contains either of two texts, ignoring case.
 */
package device;

public class ArchContainsFilter implements Condition {

    private String firstText;
    private String secondText;

    public ArchContainsFilter(String firstText, String secondText) {
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        // Both sides are lowercased on each call, so a text "ABC" matches an architecture of
        // "xabcy"; the second text is only checked when the first misses.
        return info.getArchitecture().toLowerCase().contains(firstText.toLowerCase()) ||
                info.getArchitecture().toLowerCase().contains(secondText.toLowerCase());
    }
}
