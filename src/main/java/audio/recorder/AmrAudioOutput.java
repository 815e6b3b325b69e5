/*
 * Encodes raw PCM to AMR with a MediaCodec on a drain thread and writes the result through an
 * AmrFileWriter. Write queues input on the caller's thread, and run keeps pulling encoded buffers
 * into the writer until close clears the flag and joins the thread. Start must come before write
 * or close, because it creates the writer, starts the codec and caches the buffer arrays they use.
 */
package audio.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import audio.recorder.writers.AmrFileWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(16)
public class AmrAudioOutput extends Thread implements AudioOutput
{
	private MediaCodec codec;
	MediaFormat format;
	private AmrFileWriter writer;
	private int trackIndex;
	 
	final int[] bitRates = { 4750, 5150, 5900, 6700, 7400, 7950, 10200, 12200 };
    private final long timeoutUs = 120000;

	private boolean running;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;

	private int bytesWritten = 0;
	
	private long frameCount = 0;
	
	/**
	 * The sampleRate and bitRate arguments are not applied: the format is always 8000 Hz at 12200
	 * bps, with only channelCount and bufferSize taken from the caller.
	 */
	@TargetApi(16)
	public AmrAudioOutput(int sampleRate, int bitRate, int channelCount, int samplesPerFrame, int bufferSize) throws  IOException
	{
		codec = MediaCodec.createEncoderByType("audio/3gpp");
        format = MediaFormat.createAudioFormat("audio/3gpp", 8000, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
        Log.i("AMRAudioOutput", "BitRate = " + 12200);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}
	
	@Override
	public void start(String filePath, boolean append) throws IOException 
	{
		writer = new AmrFileWriter(filePath);
		trackIndex = 0;
		writer.start();
		codec.start();
		inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
		// Set before the drain thread starts, so a close() that comes before run() is not undone.
		running = true;
		// This is Thread.start with no arguments, which runs the drain loop on a new thread.
		start();
	}

	public void drainEncoder() throws IOException 
    {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
       
		// A negative index that is neither status code, such as a timeout, falls through and does
		// nothing.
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
            Log.i("AMRAudioOutput", "Media format is " + codec.getOutputFormat().toString());
        }
	}
	
	@Override
	public void close() throws IOException 
	{
		running = false;
		try
		{
			// Joining first keeps the drain thread from using the codec or writer after they are
			// released below.
			join();
		}
		catch(InterruptedException e)
		{
			Log.e("AMRAudioOutput", "InterruptedException", e);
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
					// IllegalStateException is swallowed so that polling continues, but an
					// IOException from the writer stops the thread.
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
			Log.e("AMRAudioOutput", "Failed to consume encoded frame", e);
		}
    }
	
	@Override
	public void write(byte[] buffer, int offset, int count) 
	{
		int inputBufferId = codec.dequeueInputBuffer(timeoutUs);
        
        // With no free input buffer before the timeout, or with count 0, the data is dropped and
        // not counted.
        if(inputBufferId >= 0 && count > 0)
        {
    		ByteBuffer inputBuffer = inputBuffers[inputBufferId];
    		inputBuffer.clear();
    		inputBuffer.put(buffer, offset, count);
    		// Presentation times advance a fixed 20 ms per call, so the second call is stamped
    		// 20000 µs.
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
