/*
 * Read-only values that the factory and recorders take their audio configuration from.
 */
package audio.recorder;

public interface RecorderSettings
{
	int getAacSampleRate();
	int getAmplification();
	int getBitRate();
	int getChannelConfig();
	int getEncoding();
	int getWavSampleRate();
	int getAudioSource();
	boolean isSilenceDetectionEnabled();
	boolean useLowLevelRecording(String extension);
}
