package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Microphone helpers of the speech engine: a 16-bit mono recorder and the spectrum of a chunk.
 */
public final class AudioUtils {

    private AudioUtils() {
    }

    public static AudioRecord createAudioRecord(int audioSource, int sampleRate) {
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        return new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, sampleRate / 5));
    }

    /**
     * Magnitudes of the first half of the FFT of data[offset, offset + length), zero-padded to a
     * power of two; empty when there is no data.
     */
    public static double[] computeFft(short[] data, int offset, int length) {
        if (length <= 0) {
            return new double[0];
        }
        int n = Integer.highestOneBit(length);
        if (n < length) {
            n <<= 1;
        }
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < length; i++) {
            re[Integer.reverse(i) >>> (32 - Integer.numberOfTrailingZeros(n))] = data[offset + i] / 32768.0;
        }
        for (int size = 2; size <= n; size <<= 1) {
            double angle = -2 * Math.PI / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < size / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    int a = start + k;
                    int b = a + size / 2;
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        double[] magnitudes = new double[Math.max(1, n / 2)];
        for (int i = 0; i < magnitudes.length; i++) {
            magnitudes[i] = Math.hypot(re[i], im[i]);
        }
        return magnitudes;
    }
}
