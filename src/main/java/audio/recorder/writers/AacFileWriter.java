package audio.recorder.writers;

import android.media.MediaCodec;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes raw AAC-LC frames from the encoder into an ".aac" file, each behind a 7-byte ADTS header
 * (no CRC). The recorder captures mono, so the header carries channel configuration 1.
 */
public class AacFileWriter
{
	private final static int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

	private final String path;
	private final int bufferSize;
	private final int sampleRateIndex;
	private final int channelCount = 1;
	private OutputStream out;

	public AacFileWriter(String path, int bufferSize, int sampleRate)
	{
		this.path = path;
		this.bufferSize = bufferSize;
		int index = 4; // 44100 Hz
		for (int i = 0; i < SAMPLE_RATES.length; ++i)
		{
			if (SAMPLE_RATES[i] == sampleRate)
			{
				index = i;
				break;
			}
		}
		this.sampleRateIndex = index;
	}

	public void start() throws FileNotFoundException
	{
		out = new BufferedOutputStream(new FileOutputStream(path), bufferSize);
	}

	public void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException
	{
		// The codec's AudioSpecificConfig is not audio; ADTS carries that information per frame.
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
			return;
		byte[] frame = new byte[buffer.remaining()];
		buffer.get(frame);
		out.write(adtsHeader(frame.length + 7));
		out.write(frame);
	}

	private byte[] adtsHeader(int frameLength)
	{
		int profile = 2; // AAC LC
		byte[] header = new byte[7];
		header[0] = (byte) 0xFF;
		header[1] = (byte) 0xF1; // MPEG-4, layer 0, no CRC
		header[2] = (byte) (((profile - 1) << 6) | (sampleRateIndex << 2) | (channelCount >> 2));
		header[3] = (byte) (((channelCount & 3) << 6) | (frameLength >> 11));
		header[4] = (byte) ((frameLength & 0x7FF) >> 3);
		header[5] = (byte) (((frameLength & 7) << 5) | 0x1F);
		header[6] = (byte) 0xFC;
		return header;
	}

	public void close() throws IOException
	{
		if (out != null)
		{
			out.close();
			out = null;
		}
	}
}
