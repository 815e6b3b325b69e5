/*
 * Records straight to a file with Android's MediaRecorder, choosing container and encoder from the
 * file extension: AMR-NB for amr, AAC in MPEG-4 for m4a, and AAC in ADTS for aac. Start replaces
 * any running recorder, and stop releases it after saving its peak amplitude, which isSilent then
 * checks. Pause, resume and the session id are stubs.
 */
package audio.recorder;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class HighLevelRecorder implements Recorder
{
	private int audioSource;

	private long startTime = 0;

	private int maxAmplitude = 0;

	private MediaRecorder recorder;
	
	private RecorderSettings settings;

	public HighLevelRecorder(RecorderSettings settings)
	{
		this.audioSource = settings.getAudioSource();
		this.settings = settings;
	}

	/**
	 * Returns the text after the last dot: "x.amr" gives "amr". A name shorter than 4 characters,
	 * or one with no dot, gives "".
	 */
	private String getExtension(String fileName)
	{
		if (fileName.length() < 4)
		{
			return "";
		}
		int dotIndex = fileName.lastIndexOf('.');
		if(dotIndex < 0)
		{
			return "";
		}
		return fileName.substring(dotIndex + 1);
	}
	
	public void stop()
	{
		if (this.recorder != null)
		{
			// MediaRecorder returns the peak since the previous call, and start made such a call,
			// so this is the peak for the whole recording. Before any stop it is still 0, so
			// isSilent returns true.
			this.maxAmplitude = this.recorder.getMaxAmplitude();
			this.recorder.release();
			this.recorder = null;
		}
	}

	public boolean start(String fileName)
	{
		if (this.recorder != null)
		{
			this.stop();
		}
		
		String extension = getExtension(fileName);

		this.recorder = new MediaRecorder();

		// Source, format, file and encoder are set in that order, as MediaRecorder requires. For
		// any other extension nothing is set before prepare.
		if(extension.equalsIgnoreCase("amr"))
		{
			this.recorder.setAudioSource(this.audioSource);
			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			this.recorder.setOutputFile(fileName);
			this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
		else if(extension.equalsIgnoreCase("m4a"))
		{
			this.recorder.setAudioSource(this.audioSource);
			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			this.recorder.setOutputFile(fileName);
			this.recorder.setAudioSamplingRate(settings.getAacSampleRate());
			this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// The setting is scaled by 1000, so 64 becomes 64000.
			this.recorder.setAudioEncodingBitRate(settings.getBitRate() * 1000);
		}
		else if(extension.equalsIgnoreCase("aac"))
		{
			this.recorder.setAudioSource(this.audioSource);
			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			this.recorder.setOutputFile(fileName);
			this.recorder.setAudioSamplingRate(settings.getAacSampleRate());
			this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			this.recorder.setAudioEncodingBitRate(settings.getBitRate() * 1000);
		}

		try
		{
			this.recorder.prepare();
			this.recorder.start();
			// Resets the max amplitude reading
			this.recorder.getMaxAmplitude();

			this.startTime = new java.util.Date().getTime();

			return true;
		}
		catch (IOException e)
		{
			Log.e("ERROR", "prepare() failed", e);
			// Releases the half-configured recorder so that a later start begins fresh.
			this.stop();
			return false;
		}
	}

	@Override
	public void pause()
	{
		// Not implemented for now
	}

	@Override
	public void resume()
	{
		// Not implemented for now
	}

	@Override
	public boolean isPaused()
	{
		// Not implemented for now
		return false;
	}

	@Override
	public boolean isSilent()
	{
		return this.maxAmplitude == 0;
	}

	@Override
	public int getAudioSessionId()
	{		
		// Not implemented for now
		return -1;
	}

	/**
	 * Integer division truncates, so 1999 ms gives 1.
	 */
	@Override
	public long getElapsedSeconds() 
	{
		// Wall-clock time since start, which keeps growing after stop.
		return (new java.util.Date().getTime() - this.startTime) / 1000;
	}
}
