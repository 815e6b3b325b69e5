package speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;

import com.renritor.speechlibrary.utils.ModelUtils;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.TranscriptModelTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The model rules: its state from the files on disk and the pending downloads; a retried download; unzipping a good and a broken zip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TranscriptModelTest.NamedDownloads.class)
public class SpeechRecognizerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<TranscriptState> states = new ArrayList<>();

    private SpeechRecognizer recognizer() {
        AppSettings.putStringPref(app, "speech_model_url", "http://localhost/models/en-US.zip");
        SpeechRecognizer recognizer = new SpeechRecognizer(app);
        recognizer.setListener(new SpeechListener() {
            @Override public void onStateChanged(TranscriptState state) { states.add(state); }
            @Override public void onResult(String text) { }
        });
        return recognizer;
    }

    private File zip() {
        return new File(ModelUtils.modelDownloadOutputPath(app, "en-US", 0));
    }

    /** Puts the zip where the download lands and lets initialize unzip it; waits for a state report, at most waitMs. */
    private void unzip(SpeechRecognizer recognizer, byte[] bytes, long waitMs) throws Exception {
        try (FileOutputStream out = new FileOutputStream(zip())) {
            out.write(bytes);
        }
        recognizer.initialize(false);
        for (long end = System.currentTimeMillis() + waitMs; states.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void stateFollowsFilesOnDiskAndPendingDownloads() throws Exception {
        SpeechRecognizer recognizer = recognizer();
        recognizer.initialize(false);   // the service starts: nothing is fetched
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals(0, Shadows.shadowOf(downloads).getRequestCount());
        assertEquals(TranscriptState.NOT_DOWNLOADED, recognizer.getModelState());
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/other.zip")).setDestinationUri(Uri.fromFile(zip())));
        assertEquals(TranscriptState.NOT_DOWNLOADED, recognizer.getModelState());
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/models/en-US.zip")).setDestinationUri(Uri.fromFile(zip())));
        Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals(TranscriptState.DOWNLOADING, recognizer.getModelState());
        Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals(TranscriptState.NOT_DOWNLOADED, recognizer.getModelState());
        assertTrue(zip().createNewFile());
        assertEquals(TranscriptState.DOWNLOADING, recognizer.getModelState());
        assertTrue(new File(ModelUtils.modelPath(app, "en-US")).mkdirs());
        assertTrue(new File(ModelUtils.modelPath(app, "en-US"), "model").createNewFile());
        assertEquals(TranscriptState.READY, recognizer.getModelState());
        assertTrue(states.isEmpty());
    }

    /** A failed download is asked for again; the retry's completion is unzipped once. */
    @Test
    public void failedDownloadIsRetriedAndUnzippedOnce() throws Exception {
        SpeechRecognizer recognizer = recognizer();
        recognizer.initialize(true);
        ShadowDownloadManager downloads = Shadows.shadowOf(app.getSystemService(DownloadManager.class));
        Shadows.shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        recognizer.initialize(true);
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest retry = Shadows.shadowOf(downloads.getRequest(1));
        try (FileOutputStream out = new FileOutputStream(retry.getDestination().getPath())) {
            out.write(TranscriptModelTest.modelZip());
        }
        retry.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        for (int i = 0; i < 200 && !states.contains(TranscriptState.READY); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of(TranscriptState.NOT_DOWNLOADED, TranscriptState.NOT_DOWNLOADED, TranscriptState.DOWNLOADED,
                TranscriptState.READY), states);
    }

    @Test
    public void zipOnDiskIsUnzippedAndABrokenOneIsNotReady() throws Exception {
        SpeechRecognizer broken = recognizer();
        unzip(broken, new byte[]{'P', 'K', 3, 4, 0, 0}, 1500);
        assertTrue(states.isEmpty());
        assertFalse(ModelUtils.isReady(ModelUtils.modelPath(app, "en-US")));

        SpeechRecognizer good = recognizer();
        unzip(good, TranscriptModelTest.modelZip(), 10000);
        assertEquals(List.of(TranscriptState.READY), states);
        assertTrue(new File(ModelUtils.modelPath(app, "en-US"), "output_graph.tflite").exists());
    }
}
