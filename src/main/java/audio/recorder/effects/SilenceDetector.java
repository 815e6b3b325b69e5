package audio.recorder.effects;

/**
 * Watches 16-bit little-endian PCM frames: counts the frames whose peak passes the loudness
 * threshold and keeps the highest peak seen. A recording with no loud frame and a zero peak
 * carried no sound at all.
 */
public class SilenceDetector
{
	/** About 1% of full scale. */
	private static final int LOUD_THRESHOLD = 328;

	private int loudFrameCount = 0;
	private int peakLevel = 0;

	public void analyze(byte[] buffer)
	{
		int framePeak = 0;
		for (int i = 0; i + 1 < buffer.length; i += 2)
		{
			int sample = Math.abs((short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8)));
			if (sample > framePeak)
				framePeak = sample;
		}
		if (framePeak > LOUD_THRESHOLD)
			loudFrameCount++;
		if (framePeak > peakLevel)
			peakLevel = framePeak;
	}

	public int getLoudFrameCount()
	{
		return loudFrameCount;
	}

	public int getPeakLevel()
	{
		return peakLevel;
	}
}
