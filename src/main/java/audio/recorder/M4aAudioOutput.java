/*
 * Encodes raw PCM to AAC-LC with a MediaCodec and muxes it into an MPEG-4 file with MediaMuxer.
 * The constructor configures the codec and works out the values for the AAC AudioSpecificConfig.
 * Start writes that config into the format, adds the track, starts the codec and muxer, and then
 * launches this Thread's drain loop. Write queues PCM on the caller's thread with timestamps taken
 * from the byte count, and close stops the loop before tearing down the muxer and codec.
 */
package audio.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public class M4aAudioOutput extends Thread implements AudioOutput 
{
	/**
	 * The order matches AAC's sampling-frequency index, so a rate's position here is the index
	 * written into csd-0: 44100 is index 4.
	 */
	private final static int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

	private MediaCodec codec;
	MediaFormat format;
	private MediaMuxer muxer;
	 
    private final long timeoutUs = 120000;
	private int trackIndex;
	private boolean running;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private int maxInputSize;

	// AAC AudioSpecificConfig properties
	private int sampleRateIndex;
	private int channelCount;
	
	private int bytesWritten = 0;

	public M4aAudioOutput(int sampleRate, int bitRate, int channelCount, int samplesPerFrame, int bufferSize) throws  IOException
	{
		this.maxInputSize = samplesPerFrame;
		codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        Log.i("M4AAudioOutput", "BitRate = " + bitRate);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // This runs after configure, so an unlisted rate throws IllegalArgumentException once the
        // codec is already configured.
        sampleRateIndex = getSampleRateIndex(sampleRate);
        this.channelCount = channelCount;
	}

	private int getSampleRateIndex(int sampleRate) 
	{
		for(int i = 0; i < SAMPLE_RATES.length; ++i)
		{
			if(SAMPLE_RATES[i] == sampleRate) 
			{
				return i;
			}
		}
		throw new IllegalArgumentException(String.format("Sample rate %s not supported", sampleRate));
	}
	 
	@Override
	public void start(String filePath, boolean append) throws IOException 
	{
		muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // AAC Specific config
        byte[] buffer = new byte[2];
        // Byte 0 holds object type 2 (AAC LC) in its top five bits and the top three bits of the
        // rate index in its low bits. Byte 1 holds the index's low bit and then the channel count.
        // At 44100 Hz mono (index 4) this gives 0x12 and 0x08.
        buffer[0] = (byte) ((1 << 4) | (sampleRateIndex >> 1));
        buffer[1] = (byte) (((sampleRateIndex & 1) << 7) | (channelCount << 3));
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        format.setByteBuffer("csd-0", byteBuffer);
		// The track must be added after csd-0 is set and before muxer.start, since MediaMuxer
		// takes no new tracks once started.
		trackIndex = muxer.addTrack(format);
		codec.start();
		muxer.start();
		inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
		// Set before the drain thread starts, so a close() that comes before run() is not undone.
		running = true;
		// Thread.start without arguments, which runs the drain loop below on a new thread.
		start();
	}

	public void drainEncoder()
    {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
       
		int bufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        if (bufferIndex >= 0) 
        {
            ByteBuffer buffer = outputBuffers[bufferIndex];
            buffer.position(bufferInfo.offset);
            // The limit is offset plus size, so the muxer sees exactly the encoded bytes.
            buffer.limit(bufferInfo.offset + bufferInfo.size);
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
            Log.i("M4AAudioOutput", "Media format is " + codec.getOutputFormat().toString());
        }
	}
	
	@Override
	public void close()
	{
		running = false;
		try
		{
			// Joining before muxer.stop ensures that writeSample is not called on a stopped muxer.
			join();
		}
		catch(InterruptedException e)
		{
			Log.e("M4AAudioOutput", "InterruptedException", e);
		}
		finally
		{
			// The muxer is stopped before the codec is released.
			muxer.stop();
			muxer.release();
			codec.stop();
			codec.release();
			codec = null;
		}
	}
	
	public void writeSample(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo)
	{
		if(bufferInfo.size - bufferInfo.offset > 0) 
		{
			muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
		}
	}

	@Override
	public void run()
    {
		while(running)
		{
			try
			{
				// IllegalStateException is ignored, and since no checked exception can arise here,
				// the loop ends only when running turns false.
				drainEncoder();
			}
			catch(IllegalStateException e)
			{
				// Ignored; the loop keeps polling the encoder
			}
		}
    }
	
	@Override
	public void write(byte[] buffer, int offset, int count) 
	{
		int inputBufferId = codec.dequeueInputBuffer(timeoutUs);
        
        if(inputBufferId >= 0 && count > 0)
        {
    		ByteBuffer inputBuffer = inputBuffers[inputBufferId];
    		inputBuffer.clear();
    		inputBuffer.put(buffer, offset, count);
    		// The timestamp is the bytes written so far turned into microseconds, taking 2 bytes
    		// per sample. At 44100 Hz mono, 88200 bytes gives 1000000. The long cast keeps
    		// bytesWritten * 1000000 from overflowing an int.
    		codec.queueInputBuffer(inputBufferId, 0, count, (long) bytesWritten * 1000000L / (2L * channelCount * SAMPLE_RATES[sampleRateIndex]), 0);
	        bytesWritten += count;
        }		
	}

	@Override
	public int getBytesWritten() 
	{
		return bytesWritten;
	}
}
