package audio.recorder.writers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileWritersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static MediaCodec.BufferInfo info(int size, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, 0, flags);
        return info;
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(folder.getRoot(), name).toPath());
    }

    @Test
    public void amrFileIsTheMagicThenTheEncodedFrames() throws Exception {
        AmrFileWriter writer = new AmrFileWriter(new File(folder.getRoot(), "call.amr").getPath());
        writer.start();
        writer.writeSampleData(0, ByteBuffer.wrap(new byte[]{7, 7}), info(2, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
        writer.writeSampleData(0, ByteBuffer.wrap(new byte[]{0x3C, 1, 2}), info(3, 0));
        writer.writeSampleData(0, ByteBuffer.wrap(new byte[]{0x3C, 3}), info(2, 0));
        writer.close();
        assertArrayEquals(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 0x3C, 1, 2, 0x3C, 3}, read("call.amr"));
    }

    @Test
    public void aacFramesEachGetAnAdtsHeaderForTheirRateAndLength() throws Exception {
        AacFileWriter writer = new AacFileWriter(new File(folder.getRoot(), "call.aac").getPath(), 2048, 8000);
        writer.start();
        writer.writeSampleData(0, ByteBuffer.wrap(new byte[]{0x12, 0x10}), info(2, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
        byte[] frame = new byte[300];
        frame[0] = 42;
        writer.writeSampleData(0, ByteBuffer.wrap(frame), info(300, 0));
        writer.close();

        byte[] aac = read("call.aac");
        assertEquals(307, aac.length);
        // sync word, MPEG-4 no CRC; AAC LC, rate index 11 (8000 Hz), mono; frame length 307 over bytes 3..5
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x6C, (byte) 0x40, (byte) 0x26, (byte) 0x7F, (byte) 0xFC},
                java.util.Arrays.copyOf(aac, 7));
        assertEquals(42, aac[7]);

        writer = new AacFileWriter(new File(folder.getRoot(), "music.aac").getPath(), 2048, 44100);
        writer.start();
        writer.writeSampleData(0, ByteBuffer.wrap(new byte[1]), info(1, 0));
        writer.close();
        assertEquals(0x50, read("music.aac")[2] & 0xFF); // rate index 4 (44100 Hz)
    }
}
