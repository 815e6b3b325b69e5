package audio.recorder;

import java.io.IOException;

/**
 * Sink for raw PCM bytes; start must run before write and close.
 */
public interface AudioOutput
{
	void start(String filePath, boolean append) throws IOException;
	void close() throws IOException;
	void write(byte[] buffer, int offset, int count) throws IOException; 
	int getBytesWritten();
}
