/*
 * Static targets for the default onListChanged and onError methods of DownloadListener, which pass
 * in the listener and the event data.
 */
package download;

import java.util.List;

public final class DownloadEvents {
    // Both handlers are intentionally no-ops.
    public static void notifyListChanged(DownloadController.DownloadListener l, List<DownloadRecord> r) {
    }

    public static void notifyError(DownloadController.DownloadListener l,
                                   String error,
                                   String url) {
    }
}
