package audio.recorder.writers;

import android.media.MediaCodec;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes AMR-NB frames from the encoder into a ".amr" file: the "#!AMR\n" magic, then the frames
 * as the encoder gives them (each with its own frame header byte).
 */
public class AmrFileWriter
{
	private final String path;
	private OutputStream out;

	public AmrFileWriter(String path)
	{
		this.path = path;
	}

	public void start() throws IOException
	{
		out = new BufferedOutputStream(new FileOutputStream(path));
		out.write("#!AMR\n".getBytes("US-ASCII"));
	}

	public void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException
	{
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
			return;
		byte[] frame = new byte[buffer.remaining()];
		buffer.get(frame);
		out.write(frame);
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
