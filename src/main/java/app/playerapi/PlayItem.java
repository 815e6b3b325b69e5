package app.playerapi;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * An item to play: the file and what the notification shows for it.
 */
public interface PlayItem {
    String getFilePath();

    PendingIntent getContentIntent();

    Bitmap getIcon();

    String getTitle();

    String getSubtitle();
}
