package audio.recorder;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class WavFileWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerDescribesThePcmAndItsSizeAndAppendingKeepsTheSamples() throws Exception {
        String path = new File(folder.getRoot(), "call.wav").getPath();
        WavFileWriter writer = new WavFileWriter(8000, (short) 16, 16, (short) 1);
        writer.start(path, false);
        writer.write(new byte[]{9, 9, 1, 2, 3, 4, 9}, 2, 4);
        writer.close();
        writer = new WavFileWriter(8000, (short) 16, 16, (short) 1);
        writer.start(path, true);
        writer.write(new byte[]{5, 6}, 0, 2);
        writer.close();

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 6, wav.limit());
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals(36 + 6, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20)); // PCM
        assertEquals(1, wav.getShort(22)); // mono
        assertEquals(8000, wav.getInt(24));
        assertEquals(16000, wav.getInt(28)); // bytes per second
        assertEquals(2, wav.getShort(32)); // bytes per frame
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(6, wav.getInt(40));
        assertEquals(1, wav.get(44));
        assertEquals(6, wav.get(49));
    }
}
