package unzip;

/**
 * Progress of one model archive extraction, delivered on the main thread.
 */
public interface UnzipListener {
    void onUnzipStart(String zipFile);

    void onUnzipProgress(String zipFile, double progress);

    void onUnzipFinish(String zipFile, String outputPath);

    void onUnzipCancelled(String zipFile);

    void onUnzipError(String zipFile, String error);
}
