/*
 * Carries what the controller needs to enqueue one download, all set once by create and read
 * through getters.
 */
package download;

import java.io.File;
import java.net.URL;

public class DownloadRequest {
    private String description;
    private String fileName;
    private String destinationPath;
    private String title;

    private String uri;
    private String mimeType;
    private long size;

    public static DownloadRequest create(String uri, String mimeType, long size, String desiredFileName, String destinationPath) {
        var request = new DownloadRequest();
        request.uri = uri;
        request.mimeType = mimeType;
        request.size = size;

        if (desiredFileName != null) {
            request.fileName = desiredFileName;
        } else {
            try {
                // 从URL路径中获取文件名
                request.fileName = new File(new URL(uri).getPath()).getName();
            } catch (Exception e) {
                request.fileName = "Untitled";
            }
        }

        request.title = desiredFileName;
        request.description = desiredFileName;
        request.destinationPath = destinationPath;
        return request;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDescription() {
        return description;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }
}
