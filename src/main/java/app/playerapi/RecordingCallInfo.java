package app.playerapi;

/**
 * What to record: the file name (without extension), the folder (null for the recorder's
 * default) and the call it belongs to (null for a voice recording).
 */
public interface RecordingCallInfo {
    String getFileName();

    String getDirectory();

    CallInfo getCallInfo();
}
