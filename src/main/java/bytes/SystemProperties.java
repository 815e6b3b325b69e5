package bytes;

public interface SystemProperties {
    /**
     * Both values are read once, when the interface is first initialized.
     */
    String fileEncoding = System.getProperty("file.encoding");
    String fileSeparator = System.getProperty("file.separator");
}
