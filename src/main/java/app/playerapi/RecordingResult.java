package app.playerapi;

public interface RecordingResult {
    String getPath();
}
