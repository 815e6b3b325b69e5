package audio.recorder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import audio.recorder.effects.Amplifier;
import audio.recorder.effects.SilenceDetector;

import java.io.IOException;

/**
 * This class is responsible for the low level recording of the audio to the
 * file system.
 */
public class RawAudioRecorder implements AudioRecord.OnRecordPositionUpdateListener, Recorder
{
	private static String LOG_TAG = "RawAudioRecorder";

	/**
	 * Handles post back from read calls on the main processing thread.
	 */
	static class RecordingHandler extends Handler
	{
		private RawAudioRecorder recorder;

		public RecordingHandler(RawAudioRecorder recorder)
		{
			this.recorder = recorder;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// What 0 releases the recorder and quits this thread's looper, so stop() can join the
			// thread. What 2 reads and encodes one frame.
			switch (msg.what)
			{
				case 0:
					this.recorder.releaseResources();
					Looper.myLooper().quit();
					break;
				case 2:
					this.recorder.readAndWriteBuffer();
					break;
			}
		}
	}

	/**
	 * Set if the recording is contining
	 */
	private boolean recording = false;

	/**
	 * Is the recording paused
	 */
	private boolean paused = false;

	/**
	 * Handles on going processing data.
	 */
	private Handler handler;

	/**
	 * The path to the ouput file
	 */
	private String outputPath;

	/**
	 * Thread used for background recording.
	 */
	private Thread recordingThread;

	/**
	 * The size of the audio buffer bytes
	 */
	private int bufferSizeInBytes;

	/**
	 * Represents the audio format
	 */
	private String format;

	/**
	 * Configuration of the recorders audio channel, MONO or STEREO
	 */
	private int channelConfig;

	/**
	 * Number of samples per frame
	 */
	private int samplesPerFrame;

	/**
	 * The sample rate in hertz
	 */
	private int sampleRate;

	/**
	 * Contains the encoding type of the audio data
	 */
	private int encoding;

	/**
	 * Source of the audio input.
	 */
	private int audioSource;
	
	/**
	 * The audio recorder this class wraps
	 */
	private AudioRecord recorder;

	/**
	 * Holds the recorded audio data
	 */
	private byte[] audioBuffer;

	/**
	 * The bit rate to use in the encoder
	 */
	private int bitRate;

	/**
	 * The desired sample bit depth
	 */
	private short bitsPerSample;

	/**
	 * The desrired channel count
	 */
	private short channelCount;

	/**
	 * The writer used to write bytes to the file.
	 */
	private AudioOutput output;

	/**
	 * The time the recording started.
	 */
	private long startTime;

	/**
	 * Will amplify the woice.
	 */
	private Amplifier amplifier;
	
	private SilenceDetector silenceDetector;

	public RawAudioRecorder(String format, int audioSource, int sampleRate, int channelConfig, int encoding, int bitRate) throws Exception
	{
		this.channelConfig = channelConfig;
		this.sampleRate = sampleRate;
		// The AMR format only supports this sample rate
		if (format.equals("amr"))
		{
			// Set before initialize, so AudioRecord and every buffer size use 8000 Hz.
			this.sampleRate = 8000;
		}
		this.encoding = encoding;
		this.format = format;
		this.audioSource = audioSource;
		this.bitRate = bitRate;
		this.initialize();
	}

	private void closeOutput()
	{
		if (this.output != null)
		{
			try
			{
				this.output.close();
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Failed to close stream: ", e);
			}
			catch (IllegalStateException e)
			{
				Log.e(LOG_TAG, "Failed to close stream: ", e);
			}
		}
	}

	/**
	 * Initialize the recorder
	 * 
	 * @throws Exception
	 */
	private void initialize() throws Exception
	{
		if (this.encoding == AudioFormat.ENCODING_PCM_16BIT)
		{
			this.bitsPerSample = 16;
		}
		else
		{
			this.bitsPerSample = 8;
		}

		if (this.channelConfig == AudioFormat.CHANNEL_IN_MONO)
		{
			this.channelCount = 1;
		}
		else
		{
			this.channelCount = 2;
		}

		// A frame is 20 ms of samples, so 44100 Hz gives 882. The buffer holds two frames: 882 * 2
		// * 16 * 1 / 8 = 3528 bytes for 16-bit mono.
		this.samplesPerFrame = this.sampleRate * 20 / 1000;
		this.bufferSizeInBytes = this.samplesPerFrame * 2 * this.bitsPerSample * channelCount / 8;

		int minBuffer = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.encoding);
		if (this.bufferSizeInBytes < minBuffer)
		{
			// When the device minimum is larger, the buffer size wins and a frame becomes half of
			// it.
			this.bufferSizeInBytes = minBuffer;
			// Recompute the frame size for the larger buffer
			this.samplesPerFrame = bufferSizeInBytes / (2 * this.bitsPerSample * this.channelCount / 8);
		}

		// create an audiobuffer with the correct size for the bitdepth and
		// channelcount
		this.audioBuffer = new byte[this.samplesPerFrame * this.bitsPerSample * this.channelCount / 8];
		// AudioRecord gets the two-frame size, while each read fills one frame (1764 bytes in the
		// example), half the encoders' maximum input size.
		this.recorder = new AudioRecord(this.audioSource, this.sampleRate, this.channelConfig, this.encoding, this.bufferSizeInBytes);

		// Check if the state is correct
		if (this.recorder.getState() != AudioRecord.STATE_INITIALIZED)
		{
			// Released before throwing, so the factory can retry at a lower rate.
			this.recorder.release();
			throw new Exception();
		}
		this.recorder.setRecordPositionUpdateListener(this);
		// One notification per frame, and each one posts a read of exactly audioBuffer.length
		// bytes.
		this.recorder.setPositionNotificationPeriod(this.samplesPerFrame);

		if (this.format.equalsIgnoreCase("wav"))
		{
			this.output = new WavFileWriter(this.sampleRate, this.bitsPerSample, this.channelConfig, this.channelCount);
		}
		else if (this.format.equalsIgnoreCase("m4a"))
		{
			this.output = new M4aAudioOutput(this.sampleRate, this.bitRate, this.channelCount, this.samplesPerFrame, this.bufferSizeInBytes);
		}
		else if (this.format.equalsIgnoreCase("amr"))
		{
			this.output = new AmrAudioOutput(this.sampleRate, this.bitRate, this.channelCount, this.samplesPerFrame, this.bufferSizeInBytes);
		}
		else if (this.format.equalsIgnoreCase("aac"))
		{
			this.output = new AacAudioOutput(this.sampleRate, this.bitRate, this.channelCount, this.samplesPerFrame, this.bufferSizeInBytes);
		}
		else
		{
			// Any other format makes construction fail.
			throw new IllegalArgumentException(this.format);
		}
	}

	/**
	 * Reads audio from the hardware and writes to the file.
	 */
	private void readAndWriteBuffer()
	{
		// After releaseResources both flags are false, so read messages still queued do nothing.
		if (this.recording || this.paused)
		{
			// Reading continues while paused so the hardware buffer keeps draining, and the frame
			// is then discarded.
			this.recorder.read(this.audioBuffer, 0, this.audioBuffer.length);
			if (!this.paused)
			{
				try
				{
					if (this.amplifier != null)
					{
						// Amplification runs first, so the silence detector sees amplified
						// samples.
						this.amplifier.amplify(this.audioBuffer);
					}
					
					if(this.silenceDetector != null)
					{
						this.silenceDetector.analyze(this.audioBuffer);
					}
					this.output.write(this.audioBuffer, 0, this.audioBuffer.length);
				}
				catch (IOException e)
				{
					// Write errors are logged and recording continues with the next frame.
					Log.e(LOG_TAG, "Failed to write to file: ", e);
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_TAG, "Failed to write to file: ", e);
				}
			}
		}
	}

	@Override
	public void stop()
	{
		// Calling stop before recording has started throws, since no recording thread exists.
		if (this.handler == null)
		{
			throw new IllegalStateException();
		}
		Message stopMessage = new Message();
		stopMessage.what = 0;
		// This will cause the release method to be executed.
		try
		{
			// Message 0 makes the recording thread release resources and quit its looper, and the
			// join below waits for that.
			this.handler.sendMessage(stopMessage);
		}
		catch (IllegalStateException e)
		{
			Log.e(LOG_TAG, "Cant send message its probably already dead", e);
		}
		try
		{
			this.recordingThread.join();
			this.recordingThread = null;
		}
		catch (InterruptedException e)
		{
			Log.e(LOG_TAG, "Error waiting for thread: ", e);
		}
	}

	public void pause()
	{
		// The reading and the processing
		// of the data are contrained by the
		// recording flag

		this.recording = false;
		this.paused = true;
	}

	public void resume()
	{
		// During the next run this part
		// will be executed

		this.recording = true;
		this.paused = false;
	}
	
	public boolean isSilent()
	{
		if(silenceDetector != null)
		{
			return silenceDetector.getLoudFrameCount() == 0 && silenceDetector.getPeakLevel() == 0;
		}
		// With silence detection off, the answer is always false.
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public int getAudioSessionId()
	{
		if(this.recorder != null)
		{
			return this.recorder.getAudioSessionId();
		}
		return -1;
	}

	public boolean start(String fileName) throws IOException
	{
		this.outputPath = fileName;
		return startRecording(fileName, false);
	}

	public void releaseResources()
	{
		this.recording = false;
		this.paused = false;

		if (this.recorder != null)
		{
			// Runs on the recording thread after any reads queued ahead of message 0. Capture
			// stops before the output is closed.
			this.recorder.stop();
			this.recorder.release();
			this.closeOutput();
			this.recorder = null;
		}
	}

	@Override
	public void onMarkerReached(AudioRecord recorder)
	{
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder)
	{
		Message readData = new Message();
		readData.what = 2;

		// Notifications that arrive before the recording thread has built its handler are dropped.
		if (this.handler != null)
		{
			this.handler.sendMessage(readData);
		}
	}

	/**
	 * @param amplification
	 *            - the amount in percent the voice should be amplified
	 */
	public void setAmplification(int amplification)
	{
		// 0 disables amplification, and any other value builds an Amplifier for the current bit
		// depth.
		if (amplification != 0)
		{
			this.amplifier = new Amplifier(amplification, this.bitsPerSample);
		}
		else
		{
			this.amplifier = null;
		}
	}

	/**
	 * @return the recorder's audio record
	 */
	public AudioRecord getAudioRecord()
	{
		return this.recorder;
	}

	public void setSilenceDetection(boolean isEnabled)
	{
		// false leaves an existing detector in place.
		if(isEnabled)
		{
			this.silenceDetector = new SilenceDetector();
		}
	}

	public boolean startRecording(final String outputPath, boolean append) throws IOException
	{
		synchronized (this)
		{
			this.outputPath = outputPath;

			// The output is started before capture so the first frame has somewhere to go.
			this.output.start(outputPath, append);

			this.recording = true;
			this.paused = false;

			this.startTime = new java.util.Date().getTime();

			this.recordingThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Looper.prepare();

					// This lock is only obtained once the caller below enters wait(), which
					// releases it.
					synchronized (RawAudioRecorder.this)
					{
						try
						{
							recorder.startRecording();
							// Prime the recorder with a first read
							recorder.read(audioBuffer, 0, audioBuffer.length);
						}
						finally
						{
							// In finally, so the caller is woken even if startRecording or the
							// first read throws.
							RawAudioRecorder.this.notifyAll();
							Log.d(LOG_TAG, "Notify recording started");
						}

						// Assigned before the lock is released, so the caller resumes with handler
						// set unless its wait timed out before this thread took the lock.
						handler = new RecordingHandler(RawAudioRecorder.this);
					}

					Looper.loop();
				}
			});

			this.recordingThread.start();

			// Wait for the thread to start
			try
			{
				Log.d(LOG_TAG, "Waiting for recording to start in thread");
				// Waits at most one second, and true is returned either way.
				this.wait(1000);
				Log.d(LOG_TAG, "Recording stared - continue");
			}
			catch (InterruptedException e)
			{
				Log.d(LOG_TAG, "Intrupted");
			}

			return true;
		}
	}

	@Override
	public boolean isPaused()
	{
		return this.paused;
	}

	@Override
	public long getElapsedSeconds()
	{
		// Counts bytes handed to the output: at 44100 Hz 16-bit mono, 88200 bytes is one second.
		return this.output.getBytesWritten() / (this.sampleRate * (this.bitsPerSample / 8) * this.channelCount);
	}
}
