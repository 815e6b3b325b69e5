package app.playerapi;

/**
 * Texts and icon of the recording notification.
 */
public interface RecordInfo {
    String getTitle();

    String getSubtitle();

    int getIconResource();
}
