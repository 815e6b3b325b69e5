/*
 * Callbacks that a player activity provides to its fragments and volume observer.
 */
package ui.player;

import android.graphics.Bitmap;

public interface PlayerHost {
    Bitmap getPhoto();
    void setPlaybackPosition(int seconds);
    void onVolumeChanged(boolean volumeUp);
}
