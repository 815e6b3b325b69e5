package com.solsalia.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;

import com.renritor.speechlibrary.utils.ModelUtils;
import com.solsalia.callrecordercore.introscreen.IntroductionActivity;
import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecorderpro.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import speech.TranscriptState;

/** The speech-model offer, its download and unzip, through AccessService as the user enables it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TranscriptModelTest.NamedDownloads.class)
public class TranscriptModelTest {

    /** Robolectric's download cursor can't read a request without title (a real DownloadManager returns null): name it. */
    @Implements(DownloadManager.class)
    public static class NamedDownloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            return super.enqueue(request.setTitle("model").setDescription("model"));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String offer = app.getString(R.string.msg_transcript_offer);

    /** The user has turned the accessibility service on for transcripts: Android records it and connects the service. */
    @Before
    public void serviceOn() {
        AppSettings.putStringPref(app, "speech_model_url", "http://localhost/models/en-US.zip");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AccessService.class.getName());
        AppSettings.putBooleanPref(app, "accessibility_transcript_enabled", true);   // as the intro's accessibility page records it
        Robolectric.buildService(AccessService.class).create().get().onServiceConnected();
        AppSettings.putStringPref(app, "audio_method", "2");   // the Android 10 configuration is done
        AppSettings.resetZeroSamplesFlags(app);
        // no message ranks above the offer: battery unrestricted, on Wi-Fi
        Shadows.shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        MainActivityTest.bindMediaService();
        AppSettings.putBooleanPref(app, "user_agree_to_terms", true);
    }

    private static List<String> texts(Activity activity) {
        ShadowLooper.idleMainLooper();
        return StartApp.visibleTexts(activity.getWindow().getDecorView());
    }

    private ShadowDownloadManager.ShadowRequest modelRequest() {
        ShadowDownloadManager downloads = Shadows.shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(downloads.getRequest(0));
        assertEquals("http://localhost/models/en-US.zip", request.getUri().toString());
        assertEquals(ModelUtils.modelDownloadOutputPath(app, "en-US", 0), request.getDestination().getPath());
        return request;
    }

    public static byte[] modelZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("output_graph.tflite"));
            zip.write(new byte[]{1, 2, 3});
        }
        return bytes.toByteArray();
    }

    /** DownloadManager finishes the model request (the zip where asked, the completion broadcast); waits for the state reported last. */
    private int completeDownload() throws Exception {
        ShadowDownloadManager.ShadowRequest request = modelRequest();
        try (FileOutputStream out = new FileOutputStream(request.getDestination().getPath())) {
            out.write(modelZip());
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        int state = -1;
        for (int i = 0; i < 200 && state != TranscriptState.READY.ordinal(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
            state = sent.get(sent.size() - 1).getIntExtra("model_state", -1);
        }
        return state;
    }

    /** Job 1: with the service on and no model, the main strip offers the model; its button queues the model zip. */
    @Test
    public void mainScreenOffersModelAndItsButtonQueuesTheZip() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(texts(main).contains(offer));
        main.findViewById(R.id.welcomHeaderReadMore).performClick();
        ShadowLooper.idleMainLooper();
        modelRequest();
        assertFalse(texts(main).contains(offer));
    }

    /** Job 2: the finished download is unzipped into the model folder, READY is reported, and the offer is gone on the next resume. */
    @Test
    public void completedDownloadIsUnzippedAndOfferGoesOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(texts(controller.get()).contains(offer));
        AccessService.sendModelDownload(app);   // started elsewhere (the intro page) while the offer stands
        ShadowLooper.idleMainLooper();
        assertEquals(TranscriptState.READY.ordinal(), completeDownload());
        assertTrue(new File(ModelUtils.modelPath(app, "en-US"), "output_graph.tflite").exists());
        controller.pause().resume();
        assertFalse(texts(controller.get()).contains(offer));
    }

    /** Job 3: the intro's speech-to-text page (type 4) starts the same download and ends finished. */
    @Test
    public void introPageStartsDownloadAndShowsItsEnd() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(app, IntroductionActivity.class).putExtra("intro_set_type", 4);
        ActivityController<IntroductionActivity> controller = Robolectric.buildActivity(IntroductionActivity.class, intent).setup();
        IntroductionActivity intro = controller.get();
        intro.findViewById(R.id.intro_button).performClick();
        ShadowLooper.idleMainLooper();
        Button download = intro.introPageManager.getTranscriptDownloadPage().getView().findViewById(R.id.button_set_android_10_configuration);
        assertEquals("Download", download.getText().toString());
        assertTrue(download.isEnabled());
        download.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Finish", download.getText().toString());
        assertFalse(download.isEnabled());
        assertEquals(TranscriptState.READY.ordinal(), completeDownload());
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(intro.needsSpeechModelDownload());
        assertEquals("Finish", download.getText().toString());
        assertFalse(download.isEnabled());
    }
}
