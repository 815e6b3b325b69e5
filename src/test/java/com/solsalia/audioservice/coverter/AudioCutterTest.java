package com.solsalia.audioservice.coverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsalia.callrecordercore.player.PlayerActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The cut ConverterService makes of a range [start, end) ms: the frames or samples of that span, in a file of the
 * recording's own format (AMR as the recorder writes by default, WAV, ADTS AAC).
 */
public class AudioCutterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private boolean cut(byte[] source, String ext, long start, long end, int abortAt) throws Exception {
        File src = new File(folder.getRoot(), "call." + ext);
        Files.write(src.toPath(), source);
        String target = new File(folder.getRoot(), "clip." + ext).getPath();
        return new AudioCutter(src.getPath(), target, start, end, percent -> percent < abortAt).cut();
    }

    private byte[] clip(String ext) throws Exception {
        return Files.readAllBytes(new File(folder.getRoot(), "clip." + ext).toPath());
    }

    /** 8 kHz 16-bit mono: 16 bytes a ms, sample i holding byte i. */
    private static byte[] wav(int fromMs, int toMs) {
        int length = (toMs - fromMs) * 16;
        ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(length);
        for (int i = fromMs * 16; i < toMs * 16; i++) {
            wav.put((byte) i);
        }
        return wav.array();
    }

    /** ADTS AAC-LC at 8 kHz: frames of 1024 samples (128 ms), a 7-byte header and 3 bytes marked with the index. */
    private static byte[] adts(int first, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = first; i < first + count; i++) {
            out.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | (11 << 2)), (byte) 0x40, (byte) 0x01, (byte) 0x40, 0, (byte) i, 1, 2});
        }
        return out.toByteArray();
    }

    @Test
    public void cutsExactlyTheFramesOrSamplesOfTheRange() throws Exception {
        assertTrue(cut(PlayerActivityTest.amr(0, 100), "amr", 500, 1500, 101));
        assertArrayEquals(PlayerActivityTest.amr(25, 50), clip("amr"));
        assertTrue(cut(wav(0, 2000), "wav", 500, 1500, 101));
        assertArrayEquals(wav(500, 1500), clip("wav"));
        assertTrue(cut(adts(0, 16), "aac", 500, 1500, 101));
        assertArrayEquals(adts(4, 8), clip("aac"));
    }

    @Test
    public void anEmptyRangeOrAnAbortGivesNoClip() throws Exception {
        assertFalse(cut(PlayerActivityTest.amr(0, 100), "amr", 1500, 1500, 101));
        assertFalse(cut(wav(0, 2000), "wav", 2500, 3000, 101));
        assertFalse(cut(PlayerActivityTest.amr(0, 100), "amr", 500, 1500, 50));
    }
}
