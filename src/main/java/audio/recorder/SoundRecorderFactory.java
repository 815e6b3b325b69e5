/*
 * Builds a Recorder for a file extension. Wav, and any extension the settings mark for low-level
 * recording, get a RawAudioRecorder wrapping a format-specific AudioOutput. Amr, m4a and aac
 * otherwise get a HighLevelRecorder, and any other extension yields null. If building a
 * RawAudioRecorder throws, the factory retries with each lower rate from its own table and keeps
 * the first that succeeds. The sampleRate and bitRate fields are overwritten by each
 * createRecorder call, so they carry over between calls.
 */
package audio.recorder;

import android.content.Context;
import android.util.Log;

public class SoundRecorderFactory 
{
	/**
	 * Kept in descending order, so the fallback loop tries the highest lower rate first.
	 */
	private final static int[] SAMPLE_RATES = { 44100, 32000, 22050, 16000, 11025, 8000 };

	private Context context;
	protected RecorderSettings settings;
	private int sampleRate;
	private int bitRate;
	private int audioSource;
	private int encoding;
	private int channelConfig;
	
	public SoundRecorderFactory(Context context, RecorderSettings settings)
	{
		this.context = context;
		this.settings = settings;
		this.sampleRate = settings.getWavSampleRate();
		this.bitRate = settings.getBitRate() * 1000;
		this.audioSource = settings.getAudioSource();
		this.encoding = settings.getEncoding();
		this.channelConfig = settings.getChannelConfig();
	}

	/**
	 * Each create method differs only in its format string. Each applies the same amplification
	 * and silence-detection settings after construction.
	 */
	private Recorder createAacRecorder(int sampleRate, int bitRate) throws Exception 
	{
		RawAudioRecorder highRecorder = new RawAudioRecorder("aac", audioSource, sampleRate, 
				channelConfig, encoding, bitRate);
		highRecorder.setAmplification(settings.getAmplification());
		highRecorder.setSilenceDetection(settings.isSilenceDetectionEnabled());
		return highRecorder;
	}

	private Recorder createAmrRecorder(int sampleRate, int bitRate) throws Exception 
	{
		RawAudioRecorder recorder = new RawAudioRecorder("amr", audioSource, sampleRate, 
				channelConfig, encoding, bitRate);
		recorder.setAmplification(settings.getAmplification());
		recorder.setSilenceDetection(settings.isSilenceDetectionEnabled());
		return recorder;
	}

	private Recorder createM4aRecorder(int sampleRate, int bitRate) throws Exception 
	{
		RawAudioRecorder recorder = new RawAudioRecorder("m4a", audioSource, sampleRate, 
				channelConfig, encoding, bitRate);
		recorder.setAmplification(settings.getAmplification());
		recorder.setSilenceDetection(settings.isSilenceDetectionEnabled());
		return recorder;
	}

	/**
	 * The bitRate field is passed here as well.
	 */
	private Recorder createWavRecorder(int sampleRate) throws Exception
	{
		RawAudioRecorder recorder = new RawAudioRecorder("wav", audioSource, sampleRate, 
				channelConfig, encoding, bitRate);
		recorder.setAmplification(settings.getAmplification());
		recorder.setSilenceDetection(settings.isSilenceDetectionEnabled());
		return recorder;
	}
	
	public Recorder createRecorder(String extension) 
	{
		Recorder recorder = null;
		if (settings.useLowLevelRecording(extension) || extension.equalsIgnoreCase("wav"))
		{
			Log.d("SoundRecorderFactory", "LOW level recording");

			// For amr, sampleRate is not reset here and keeps its last value, but RawAudioRecorder
			// replaces it with 8000 for amr anyway.
			if(extension.equalsIgnoreCase("wav"))
			{
				sampleRate = settings.getWavSampleRate();
			}
			else if (extension.equalsIgnoreCase("m4a") || extension.equalsIgnoreCase("aac"))
			{
				sampleRate = settings.getAacSampleRate();
			}
			bitRate = settings.getBitRate() * 1000;

			try
			{
				if(extension.equalsIgnoreCase("wav"))
				{
					recorder = createWavRecorder(sampleRate);
				}
				else if (extension.equalsIgnoreCase("m4a"))
				{
					recorder = createM4aRecorder(sampleRate, bitRate);
				}
				else if (extension.equalsIgnoreCase("aac"))
				{
					recorder = createAacRecorder(sampleRate, bitRate);
				}
				else
				{
					Log.d("SoundRecorderFactory", "New AMR output!!!!!");
					recorder = createAmrRecorder(sampleRate, bitRate);
				}
			}
			catch (Exception ex)
			{
				// At this point recorder is still null, because the failed constructor never
				// returned.
				Log.e("ERROR", String.format("RawRecorder Initialization failed for sample rate %s", sampleRate), ex);
				// Retry with the lower sample rates
				for (int j = 0; j < SAMPLE_RATES.length; ++j)
				{
					// Rates at or above the failed one are skipped: after 44100 fails, 32000 is
					// tried first, then 22050, and so on. If 8000 fails, nothing lower exists and
					// null is returned.
					if (SAMPLE_RATES[j] < sampleRate)
					{
						int rate = SAMPLE_RATES[j];
						try
						{
							if(extension.equalsIgnoreCase("wav"))
							{
								recorder = createWavRecorder(rate);
							}
							else if (extension.equalsIgnoreCase("m4a"))
							{
								recorder = createM4aRecorder(rate, bitRate);
							}
							else if (extension.equalsIgnoreCase("aac"))
							{
								recorder = createAacRecorder(rate, bitRate);
							}
							else
							{
								Log.d("SoundRecorderFactory", "New AMR output!!!!!");
								recorder = createAmrRecorder(rate, bitRate);
							}
							// Stops at the first rate that builds. If every rate fails, recorder
							// ends as null.
							break;
						}
						catch (Exception ex2)
						{
							Log.e("ERROR", String.format("RawRecorder Initialization failed for sample rate %s", SAMPLE_RATES[j]), ex2);
							recorder = null;
						}
					}
				}
			}
		}
		else if (extension.equalsIgnoreCase("amr") || extension.equalsIgnoreCase("m4a")
				|| extension.equalsIgnoreCase("aac"))
		{
			Log.d("SoundRecorderFactory", "HIGH level recording");
			recorder = new HighLevelRecorder(this.settings);
		}
		// Null if every attempt failed or if the extension is not handled.
		return recorder;
	}
}
