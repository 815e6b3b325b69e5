package download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DownloadManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;

/** The model download rests on DownloadController: only http(s) URLs are queued, into the app's folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

    private final List<String> errors = new ArrayList<>();

    private DownloadController controller(Context context) {
        DownloadController controller = new DownloadController(context);
        controller.addListener(new DownloadController.DownloadListener() {
            @Override public void onError(String error, String url) { errors.add(error + " " + url); }
            @Override public void onComplete(DownloadRecord record) { }
            @Override public void onListChanged(List<DownloadRecord> records) { }
        });
        return controller;
    }

    @Test
    public void queuesHttpDownloadIntoAppFolderAndRefusesOtherSchemes() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadows.shadowOf(manager);
        DownloadController controller = controller(context);

        controller.startDownload(DownloadRequest.create("ftp://localhost/model.zip", "application/zip", 0, null, null), 0);
        assertEquals(List.of("Cannot download non http/https files model.zip"), errors);
        assertEquals(0, shadow.getRequestCount());

        controller.startDownload(DownloadRequest.create("http://localhost/files/model.zip", "application/zip", 0, null, null), 0);
        assertEquals(1, shadow.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(shadow.getRequest(0));
        assertEquals("http://localhost/files/model.zip", request.getUri().toString());
        String destination = request.getDestination().getPath();
        assertEquals(context.getExternalFilesDir(null) + "/Download/model.zip", destination);
        assertNull(request.getTitle());
    }
}
