package app.playerapi

/**
 * Controls of the player service.
 */
interface PlayerAdapter {
    fun play(playItem: PlayItem)
    fun enqueue(playItem: PlayItem)
    fun stop()
    fun seekTo(position: Int)
    fun setVolume(volume: Int)
    fun pause()
    fun resume()
    fun getPosition(): Int
    fun getTitle(): String?
    fun isPlaying(): Boolean
    fun setProfile(profile: PlaybackProfile)
    fun setCloseOnStop(closeOnStop: Boolean)
}
