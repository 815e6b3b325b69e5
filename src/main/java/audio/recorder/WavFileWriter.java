package audio.recorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes PCM bytes into a RIFF/WAVE file: a 44-byte header whose sizes are patched in close().
 */
public class WavFileWriter implements AudioOutput
{
	private final int sampleRate;
	private final short bitsPerSample;
	private final short channelCount;

	private RandomAccessFile file;
	private int bytesWritten = 0;

	public WavFileWriter(int sampleRate, short bitsPerSample, int channelConfig, short channelCount)
	{
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.channelCount = channelCount;
	}

	@Override
	public void start(String filePath, boolean append) throws IOException
	{
		File target = new File(filePath);
		// Appending keeps the samples already in the file and counts them in the sizes.
		boolean keep = append && target.length() >= 44;
		file = new RandomAccessFile(target, "rw");
		if (keep)
		{
			bytesWritten = (int) (file.length() - 44);
			file.seek(file.length());
		}
		else
		{
			file.setLength(0);
			bytesWritten = 0;
			writeHeader();
		}
	}

	private void writeHeader() throws IOException
	{
		int byteRate = sampleRate * channelCount * bitsPerSample / 8;
		file.writeBytes("RIFF");
		file.writeInt(Integer.reverseBytes(36 + bytesWritten));
		file.writeBytes("WAVE");
		file.writeBytes("fmt ");
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short) 1)); // PCM
		file.writeShort(Short.reverseBytes(channelCount));
		file.writeInt(Integer.reverseBytes(sampleRate));
		file.writeInt(Integer.reverseBytes(byteRate));
		file.writeShort(Short.reverseBytes((short) (channelCount * bitsPerSample / 8)));
		file.writeShort(Short.reverseBytes(bitsPerSample));
		file.writeBytes("data");
		file.writeInt(Integer.reverseBytes(bytesWritten));
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException
	{
		file.write(buffer, offset, count);
		bytesWritten += count;
	}

	@Override
	public void close() throws IOException
	{
		if (file == null)
			return;
		// RIFF chunk size at offset 4, data chunk size at offset 40
		file.seek(4);
		file.writeInt(Integer.reverseBytes(36 + bytesWritten));
		file.seek(40);
		file.writeInt(Integer.reverseBytes(bytesWritten));
		file.close();
		file = null;
	}

	@Override
	public int getBytesWritten()
	{
		return bytesWritten;
	}
}
