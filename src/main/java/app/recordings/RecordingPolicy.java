/*
 * Declares what a recording backend exposes: state queries, enabling, reset and release, preset
 * application, source availability checks, format codes per extension, and lookup of an entry by
 * file path.
 */
package app.recordings;

import app.contact.SpamEntry;

public interface RecordingPolicy {

    public boolean isReady();

    public boolean isRecording();

    public boolean isPaused();

    public boolean hasFailed();

    public int getFormatCode(String extension);

    public void setEnabled(boolean enabled);

    public void reset();

    public void release();

    public boolean applyPreset(boolean isIncoming, boolean forRecording);

    public boolean isSourceAvailable(int method, String extension);

    public SpamEntry findRecording(String file_path);

}
