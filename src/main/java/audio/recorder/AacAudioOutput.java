/*
 * Encodes raw PCM to AAC-LC with a MediaCodec and passes each encoded buffer to an AacFileWriter.
 * Callers feed the encoder through write, and this object, as its own Thread, runs a loop that
 * drains encoded buffers into the writer until close clears the running flag. The constructor only
 * configures the codec. Start opens the writer, starts the codec, caches its buffer arrays and
 * then launches the drain thread, so write and close depend on start having run.
 */
package audio.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import audio.recorder.writers.AacFileWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(16)
public class AacAudioOutput extends Thread implements AudioOutput 
{
	private MediaCodec codec;
	private MediaFormat format;
	 
    private final long timeoutUs = 120000;

	private boolean running;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	
	private int maxInputSize;
	private int sampleRate;
	private AacFileWriter writer;
	private int trackIndex;
	private int bytesWritten = 0;
	
	private long frameCount = 0;

	/**
	 * KEY_MAX_INPUT_SIZE is set to bufferSize so that one codec input buffer can hold a whole
	 * buffer passed to write.
	 */
	public AacAudioOutput(int sampleRate, int bitRate, int channelCount, int samplesPerFrame, int bufferSize) throws IOException
	{
		this.maxInputSize = bufferSize;
		this.sampleRate = sampleRate; 
		Log.i("AACAudioOutput", "Max Buffer size = " + maxInputSize);
		codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        Log.i("AACAudioOutput", "BitRate = " + bitRate);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}
	
	@Override
	public void start(String filePath, boolean append) throws FileNotFoundException 
	{
		writer = new AacFileWriter(filePath, 2048, sampleRate);
		trackIndex = 0;
		writer.start();
		codec.start();
		inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
		// Set before the drain thread starts, so a close() that comes before run() is not undone.
		running = true;
		// This is the no-argument Thread.start, not this method calling itself; it begins run on a
		// new thread.
		start();
	}

	/**
	 * Waits up to timeoutUs (120 ms) for one encoded buffer and writes it. A timeout returns with
	 * nothing done, and run simply calls again.
	 */
	public void drainEncoder() throws IOException 
    {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
       
		int bufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        if (bufferIndex >= 0) 
        {
            ByteBuffer buffer = outputBuffers[bufferIndex];
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.size);
            writeSample(buffer, bufferInfo);
            codec.releaseOutputBuffer(bufferIndex, false);
            buffer.clear();
        } 
        else if(bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            outputBuffers = codec.getOutputBuffers();
        } 
        else if(bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
        {
            Log.i("M4aAudioOutput", "Media format is " + codec.getOutputFormat().toString());
        }
	}
	
	@Override
	public void close() throws IOException 
	{
		running = false;
		try
		{
			// Waits for the drain loop to end so that nothing is written after the codec and
			// writer are shut down below.
			join();
		}
		catch(InterruptedException e)
		{
			Log.e("AACAudioOutput", "InterruptedException", e);
		}
		finally
		{
			codec.stop();
			codec.release();
			codec = null;
			writer.close();
		}
	}

	public void writeSample(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) throws IOException 
	{
		// A zero-size buffer at offset 0 fails this test and is not written.
		if(bufferInfo.size - bufferInfo.offset > 0) 
		{
			writer.writeSampleData(trackIndex, byteBuf, bufferInfo);
		}
	}

	@Override
	public void run()
    {
		try
		{
			while(running)
			{
				try
				{
					// An IllegalStateException from the codec is dropped and polling goes on,
					// while an IOException from the writer ends the loop.
					drainEncoder();
				}
				catch(IllegalStateException e)
				{
					// Ignored; the loop keeps polling the encoder
				}
			}
		}
		catch(IOException e)
		{
			Log.e("AACAudioOutput", "Failed to consume encoded frame", e);
		}
    }
	
	@Override
	public void write(byte[] buffer, int offset, int count) 
	{
		int inputBufferId = codec.dequeueInputBuffer(timeoutUs);
        
        // If no input buffer frees up within timeoutUs, or count is 0, the bytes are dropped and
        // bytesWritten stays the same.
        if(inputBufferId >= 0 && count > 0)
        {
    		ByteBuffer inputBuffer = inputBuffers[inputBufferId];
    		inputBuffer.clear();
    		inputBuffer.put(buffer, offset, count);
    		// Each queued buffer is stamped 20 ms after the previous one, in microseconds: the
    		// third call gets 2 * 20 * 1000 = 40000.
    		codec.queueInputBuffer(inputBufferId, 0, count, frameCount++ * 20 * 1000, 0);
	        bytesWritten += count;
        }		
	}

	@Override
	public int getBytesWritten() 
	{
		return bytesWritten;
	}
}
