package audio.recorder.effects;

/**
 * Raises the level of PCM samples in place by a percentage, clipping at full scale. 16-bit samples
 * are little-endian signed, 8-bit samples unsigned around 128.
 */
public class Amplifier
{
	private final float factor;
	private final short bitsPerSample;

	public Amplifier(int percent, short bitsPerSample)
	{
		this.factor = 1.0f + percent / 100.0f;
		this.bitsPerSample = bitsPerSample;
	}

	public void amplify(byte[] buffer)
	{
		if (bitsPerSample == 16)
		{
			for (int i = 0; i + 1 < buffer.length; i += 2)
			{
				int sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
				int scaled = Math.round(sample * factor);
				scaled = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
				buffer[i] = (byte) scaled;
				buffer[i + 1] = (byte) (scaled >> 8);
			}
		}
		else
		{
			for (int i = 0; i < buffer.length; ++i)
			{
				int sample = (buffer[i] & 0xFF) - 128;
				int scaled = Math.round(sample * factor);
				scaled = Math.max(-128, Math.min(127, scaled));
				buffer[i] = (byte) (scaled + 128);
			}
		}
	}
}
