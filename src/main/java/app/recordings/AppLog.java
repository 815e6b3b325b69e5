/*
 * Thin wrappers over android.util.Log at the debug, error and info levels, each with and without a
 * Throwable. Every method checks the practical() gate before it writes anything.
 */
package app.recordings;

import android.util.Log;

public class AppLog {
    /**
     * Every logging method checks this gate first. It returns false, so as shown none of them
     * writes to the log.
     */
    private static boolean practical() {
        return false;
    }

    public static void logDebug(String tag, String message) {
        if (practical()) Log.d(tag, message);
    }

    public static void logDebugWithThrowable(String tag, String message, Throwable throwable) {
        if (practical()) Log.d(tag, message, throwable);
    }

    public static void logError(String tag, String message) {
        if (practical()) Log.e(tag, message);
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
        if (practical()) Log.e(tag, message, throwable);
    }

    public static void logInfo(String tag, String message) {
        if (practical()) Log.i(tag, message);
    }

    public static void logInfoWithThrowable(String tag, String message, Throwable throwable) {
        if (practical()) Log.i(tag, message, throwable);
    }
}
