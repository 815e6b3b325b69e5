/*
 * Holds a snapshot of one DownloadManager row. fromCursor copies the columns at the cursor's
 * current position into a new record. The controller reads the record's status to decide whether
 * to keep polling and its local path when removing a download.
 */
package download;

import android.app.DownloadManager;
import android.database.Cursor;

import java.net.URI;

public class DownloadRecord {
    private long id;
    private String uri;

    private int status;
    private String mediaType;

    private String title;
    private String description;
    private String localUri;
    private long totalSize;

    private long bytesSoFar;
    private String reason;
    private long lastModified;

    /**
     * The caller must already have moved the cursor onto a row; this method neither moves nor
     * closes it, so the caller keeps ownership.
     */
    public static DownloadRecord fromCursor(Cursor c) {
        var record = new DownloadRecord();
        record.id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        record.uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));

        // Known status codes are copied unchanged; any other value becomes 0, which matches none
        // of the status bits the controller tests.
        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            case DownloadManager.STATUS_FAILED:
                record.status = DownloadManager.STATUS_FAILED;
                break;
            case DownloadManager.STATUS_PAUSED:
                record.status = DownloadManager.STATUS_PAUSED;
                break;
            case DownloadManager.STATUS_PENDING:
                record.status = DownloadManager.STATUS_PENDING;
                break;
            case DownloadManager.STATUS_RUNNING:
                record.status = DownloadManager.STATUS_RUNNING;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                record.status = DownloadManager.STATUS_SUCCESSFUL;
                break;
            default:
                record.status = 0;
                break;
        }

        record.mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
        record.title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
        record.localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        record.description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
        record.totalSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        record.bytesSoFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        record.lastModified = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
        record.reason = c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));

        return record;
    }

    public String getLocalFilePath() {
        return localUri != null ? URI.create(localUri).getPath() : null;
    }

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getUri() {
        return uri;
    }
}
