/*
 * Drives Android's DownloadManager and reports progress to registered listeners. startDownload
 * checks the URL scheme, picks a destination, enqueues the request and starts polling. Every 100
 * ms a one-thread scheduler posts a refresh to the main thread, which queries every download row,
 * hands the list to each listener and stops polling once no row is pending, running or paused. A
 * completion receiver registered in the constructor refreshes the list and then reports the
 * finished record; pollTask records whether a poll is scheduled.
 */
package download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadController {
    /**
     * Implementers must supply onComplete; the other two callbacks default to DownloadEvents
     * methods with empty bodies.
     */
    public interface DownloadListener {

        default void onError(String error, String url) {
            DownloadEvents.notifyError(this, error, url);
        }

        void onComplete(DownloadRecord record);

        default void onListChanged(List<DownloadRecord> records) {
            DownloadEvents.notifyListChanged(this, records);
        }
    }

    /**
     * Listeners are called in registration order, and one added twice is called twice per event.
     */
    private List<DownloadListener> listeners;
    private Context context;
    private DownloadManager downloadManager;
    private ScheduledThreadPoolExecutor scheduler;
    private ScheduledFuture<?> pollTask;
    private Handler mainHandler;

    public DownloadController(Context context) {
        // Refreshes are posted through this main-thread handler, so polled queries and listener
        // callbacks run on the main thread rather than on the scheduler thread.
        mainHandler = new Handler(Looper.getMainLooper());

        this.context = context;
        this.listeners = new ArrayList<>();

        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.scheduler = new ScheduledThreadPoolExecutor(1);

        // DownloadManager's completion broadcast comes from the system, so the receiver is exported
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Android 13 and later take the export flag explicitly; earlier versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(completionReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(completionReceiver, filter);
        }
    }

    /**
     * Returns a file URI string for the request's file name inside the app's external Downloads
     * subfolder. It returns null when that folder is missing and mkdir does not create it; mkdir
     * makes only that last level.
     */
    private String buildDestinationUri(DownloadRequest request) {
        // use the app specific external storage directory
        var folder = new File(context.getExternalFilesDir(null), Environment.DIRECTORY_DOWNLOADS);
        if (!folder.exists() && (folder.exists() || !folder.mkdir())) {
            return null;
        }

        var file = new File(folder, request.getFileName());
        return "file://" + file.getAbsolutePath();
    }

    private void refreshDownloads() {
        var records = queryAllDownloads();
        // The status codes are single bits (pending 1, running 2, paused 4), so one mask tests all
        // three; a successful (8) or failed (16) download does not keep polling alive.
        var isDownloading = records.stream()
                .filter(record -> hasStatus(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING, record))
                .count() > 0;
        // dispatch updates
        listeners.forEach((l) -> l.onListChanged(records));

        // if there are no running downloads, stop the timer
        if (!isDownloading) {
            // Once stopped, polling resumes only through startDownload or when addListener brings
            // the list to one listener.
            stopPolling();
        }
    }

    private void startPolling() {
        if (pollTask != null) {
            return;
        }

        // start a new poll task
        pollTask = scheduler.scheduleAtFixedRate(pollRunnable, 0, 100, TimeUnit.MILLISECONDS);
    }

    private void stopPolling() {
        if (pollTask != null) {
            pollTask.cancel(true);
            pollTask = null;
        }
    }

    private void notifyComplete(DownloadRecord record) {
        listeners.forEach((l) -> l.onComplete(record));
    }

    private void notifyError(String errorMessage, String url) {
        listeners.forEach((l) -> l.onError(errorMessage, url));
    }

    /**
     * Runs on the scheduler thread and only hands the refresh over to the main thread.
     */
    private Runnable pollRunnable = () -> scheduleRefresh();

    /**
     * True when any bit of the record's status is in the mask. For example, mask 7 with status 2
     * gives 2, so true; status 8 gives 0, so false; status 0 never matches.
     */
    private static boolean hasStatus(int options, DownloadRecord record) {
        return (options & record.getStatus()) != 0;
    }

    private String normalizeUrl(String value) {
        if (value == null) {
            return "";
        }

        if (value.startsWith("data:")) {
            return "";
        }

        var startOfUrl = value.indexOf("://");
        if (startOfUrl >= 0) {
            value = value.substring(startOfUrl + 3);
        }

        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
        // starts polling on first registered listener
        if (listeners.size() == 1) {
            startPolling();
        }
    }

    /**
     * Yields null when no row has this id; the cursor is closed before returning either way.
     */
    public DownloadRecord queryDownload(long id) {
        var query = new DownloadManager.Query();
        query.setFilterById(id);
        var cursor = downloadManager.query(query);
        var record = cursor.moveToFirst() ? DownloadRecord.fromCursor(cursor) : null;
        cursor.close();
        return record;
    }

    /**
     * Queries without a filter, so the list holds every row the manager returns and is empty, not
     * null, when there are none.
     */
    public List<DownloadRecord> queryAllDownloads() {
        List<DownloadRecord> downloads = new ArrayList<>();
        var query = new DownloadManager.Query();
        var cursor = downloadManager.query(query);
        while (cursor.moveToNext()) {
            downloads.add(DownloadRecord.fromCursor(cursor));
        }
        cursor.close();
        return downloads;
    }

    /**
     * Refreshes listeners even when the id is unknown. DownloadManager.remove also deletes the
     * downloaded file, so to keep the file it is moved to a .bak name first and moved back after
     * removal.
     */
    public void removeDownload(long id, boolean removeFile) {
        var record = queryDownload(id);
        if (record != null) {
            if (!removeFile) {
                // A record without a local URI yields an empty path here, which does not exist, so
                // the entry is just removed.
                var originalFile = new File(normalizeUrl(record.getLocalFilePath()));
                if (originalFile.exists()) {
                    var tempFile = new File(normalizeUrl(record.getLocalFilePath() + ".bak"));
                    originalFile.renameTo(tempFile);
                    downloadManager.remove(id);
                    tempFile.renameTo(originalFile);
                } else {
                    downloadManager.remove(id);
                }
            } else {
                downloadManager.remove(id);
            }
        }
        refreshDownloads();
    }

    /**
     * Non-http(s) URLs are reported through onError with the file name in the url argument. With
     * no destination path, fileStorageSelected 1 saves to the public Downloads folder and any
     * other value to the app's own folder; an explicit destination path overrides both.
     */
    public void startDownload(DownloadRequest downloadRequest, int fileStorageSelected) {
        if (!URLUtil.isHttpUrl(downloadRequest.getUri())
                && !URLUtil.isHttpsUrl(downloadRequest.getUri())) {
            notifyError("Cannot download non http/https files", downloadRequest.getFileName());
            return;
        }

        var downloadUri = Uri.parse(downloadRequest.getUri());
        var request = new DownloadManager.Request(downloadUri);
        request.setTitle(downloadRequest.getTitle());
        request.setDescription(downloadRequest.getDescription());
        request.setMimeType(downloadRequest.getMimeType());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);

        // user chose default save location
        if (downloadRequest.getDestinationPath() == null) {
            // 1 selects the public Downloads folder
            if(fileStorageSelected == 1) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadRequest.getFileName());
            } else {
                var destinationUri = buildDestinationUri(downloadRequest);
                if (destinationUri == null) {
                    notifyError("Cannot create output file", downloadRequest.getFileName());
                    return;
                }

                request.setDestinationUri(Uri.parse(destinationUri));
            }
        } else {
            request.setDestinationUri(Uri.parse("file://" + downloadRequest.getDestinationPath()));
        }

        downloadManager.enqueue(request);
        // Polling starts even with no listeners; the refreshes then reach no one and stop once
        // nothing is active.
        startPolling();
    }

    private void scheduleRefresh() {
        mainHandler.post(() -> refreshDownloads());
    }

    private BroadcastReceiver completionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing id extra defaults to 0; a row that cannot be found produces neither a
            // refresh nor a completion event.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    // Refreshing before onComplete means listeners hold the updated list when the
                    // completion arrives.
                    refreshDownloads();
                    notifyComplete(DownloadRecord.fromCursor(c));
                }
                c.close();
            }
        }
    };
}
