package audio.recorder.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EffectsTest {
    private static byte[] pcm16(int... samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }

    @Test
    public void amplifierRaisesByThePercentAndClipsAtFullScale() {
        byte[] loud = pcm16(1000, -1000, 30000, -30000, 0);
        new Amplifier(50, (short) 16).amplify(loud);
        assertArrayEquals(pcm16(1500, -1500, 32767, -32768, 0), loud);

        byte[] eightBit = {(byte) 138, (byte) 118, (byte) 250, 0, (byte) 128};
        new Amplifier(50, (short) 8).amplify(eightBit);
        assertArrayEquals(new byte[]{(byte) 143, (byte) 113, (byte) 255, 0, (byte) 128}, eightBit);
    }

    @Test
    public void silenceDetectorCountsLoudFramesAndKeepsThePeak() {
        SilenceDetector detector = new SilenceDetector();
        detector.analyze(pcm16(0, 0, 0));
        assertEquals(0, detector.getLoudFrameCount());
        assertEquals(0, detector.getPeakLevel());

        detector.analyze(pcm16(10, -300, 20)); // a quiet frame raises the peak only
        assertEquals(0, detector.getLoudFrameCount());
        assertEquals(300, detector.getPeakLevel());

        detector.analyze(pcm16(5, -4000, 2000));
        detector.analyze(pcm16(329));
        assertEquals(2, detector.getLoudFrameCount());
        assertEquals(4000, detector.getPeakLevel());
    }
}
