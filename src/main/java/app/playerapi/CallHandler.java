package app.playerapi;

/**
 * Handler the media service creates for its playback mode and hands to its player.
 */
public interface CallHandler {
}
