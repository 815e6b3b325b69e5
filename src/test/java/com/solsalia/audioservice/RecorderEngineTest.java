package com.solsalia.audioservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.solsalia.callrecordercore.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;

import app.playerapi.CallInfo;
import app.playerapi.RecordingCallInfo;
import media.MediaHandler;

/**
 * The voice recorder's rules: the format setting -> the recorded file's extension (MediaHandler's config through
 * RecorderEngine), the recorder's pause / resume state, and a start that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderEngineTest {
    private Application app;
    private RecorderEngine engine;
    private int configuredBitRate;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(8192, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configuredBitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
            }
        });
        ShadowMediaCodec.addEncoder("audio/3gpp", passThrough);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);
        MediaHandler handler = new MediaHandler();
        handler.attach(app);
        engine = new RecorderEngine(app);
        engine.init(handler);
    }

    @Test
    public void theFormatSettingGivesTheFileExtension() throws Exception {
        String[] extensions = {"amr", "amr", "wav", "aac", "m4a"}; // file_type 0 3gp, 1 amr, 2 wav, 3 aac, 4 m4a
        for (int type = 0; type < extensions.length; type++) {
            AppSettings.putStringPref(app, "file_type", String.valueOf(type));
            engine.startRecording(voice("v" + type));
            engine.stopRecording();
            assertTrue(extensions[type], new File(app.getFilesDir(), "v" + type + "." + extensions[type]).exists());
        }
        assertEquals(64000, configuredBitRate);
    }

    @Test
    public void pauseAndResumeActOnlyOnARunningRecording() throws Exception {
        engine.pause();
        assertFalse(engine.hasActiveRecorder());
        engine.startRecording(voice("p"));
        engine.resume();
        assertFalse(engine.hasActiveRecorder());
        engine.pause();
        engine.pause();
        assertTrue(engine.hasActiveRecorder());
        engine.resume();
        assertFalse(engine.hasActiveRecorder());
        assertTrue(engine.isRecording());
        engine.pause();
        engine.stopRecording();
        assertFalse(engine.hasActiveRecorder());
    }

    @Test
    public void aRecordingThatCannotStartIsNotReportedAsRecording() throws Exception {
        File notADirectory = new File(app.getFilesDir(), "taken");
        notADirectory.createNewFile();
        engine.startRecording(voice("v", notADirectory.getPath()));
        assertFalse(engine.isRecording());
    }

    private RecordingCallInfo voice(String name) {
        return voice(name, app.getFilesDir().getPath());
    }

    private RecordingCallInfo voice(String name, String directory) {
        return new RecordingCallInfo() {
            @Override
            public String getFileName() {
                return name;
            }

            @Override
            public String getDirectory() {
                return directory;
            }

            @Override
            public CallInfo getCallInfo() {
                return null;
            }
        };
    }
}
