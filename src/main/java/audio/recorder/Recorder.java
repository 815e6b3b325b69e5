/*
 * Common control surface for the MediaRecorder-based and AudioRecord-based recorders.
 */
package audio.recorder;

import java.io.IOException;

public interface Recorder
{
	void stop();
	void pause();
	void resume();
	boolean isPaused();
	boolean isSilent();
	int getAudioSessionId();
	boolean start(String fileName) throws IOException;
	long getElapsedSeconds();
}
