/*
 * Plays one item at a time through an audio player obtained by name from a factory, and keeps its
 * own idle, playing or paused state beside that player. play() releases any earlier player, then
 * prepares and starts a new one; that player's completion callback resets the state and releases
 * it if it is still current. Pause, resume, seek and stop act only while isActive holds. Volume
 * and the name set by setSimpleMode persist across players and take effect on later plays.
 */
package app.playerservice

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import app.audio.AudioPlayer
import app.audio.AudioPlayerFactory
import app.playerapi.PlayItem
import app.playerapi.PlaybackInfo
import java.io.IOException

/**
 * Audio file player for a single [PlayItem].
 */
class PlayerImpl(ctx: Context) {
    private val context: Context
    private var player: AudioPlayer? = null
    /**
     * Last volume set; it is carried into each new player in play(), but only when positive.
     */
    private var volumeLevel: Int = 0
    private var currentItem: PlayItem? = null
    private var completionListener: MediaPlayer.OnCompletionListener? = null
    /**
     * One of the STATE_ constants; isActive consults it when the player itself is not playing.
     */
    private var playbackState = STATE_IDLE
    private var playerType = "player-custom"

    /**
     * Throws IllegalStateException when no player exists, so callers check isActive or isPlaying
     * first; otherwise it wraps duration and position as longs.
     */
    val progressInfo: PlaybackInfo
        get() {
            val currentPlayer = this.player
            if (currentPlayer == null) {
                throw IllegalStateException()
            } else {
                val duration = currentPlayer.getDuration()
                val position = currentPlayer.getCurrentPosition()
                return PlaybackInfo(duration.toLong(), position.toLong())
            }
        }

    val isPaused: Boolean
        get() = this.player != null && this.playbackState == STATE_PAUSED

    val isPlaying: Boolean
        get() {
            return if (this.player != null) this.player!!.isPlaying() else false
        }

    /**
     * A player that exists, is not playing and whose state is idle counts as inactive.
     */
    val isActive: Boolean
        get() {
            if (this.player == null) return false
            if (this.player!!.isPlaying()) return true

            val currentState = this.playbackState
            return currentState == STATE_PAUSED || currentState == STATE_PLAYING
        }

    val pendingIntent: PendingIntent?
        get() = if (this.currentItem == null) null else this.currentItem!!.getContentIntent()

    /**
     * Starts playing [item] with a newly created player.
     * @return false if no player could be created
     */
    @Throws(IOException::class)
    fun play(item: PlayItem): Boolean {
        val factory = AudioPlayerFactory(this.context)
        // The item is stored before the player is built, so playOrResume can retry it even when
        // creation returns null or prepare throws.
        this.currentItem = item
        // A player still holding the previous item is let go before its replacement is made.
        this.player?.release()
        this.playbackState = STATE_IDLE
        this.player = factory.createPlayerByName(this.playerType)
        val newPlayer = this.player
        if (newPlayer != null) {
            if (this.volumeLevel > 0) {
                this.player!!.setVolume(this.volumeLevel)
            }

            // setSource and prepare may throw IOException, which leaves the new player in place
            // with state idle.
            this.player!!.setSource(item.getFilePath())
            this.player!!.prepare()
            this.player!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mediaPlayer: MediaPlayer?) {
                    this@PlayerImpl.playbackState = STATE_IDLE
                    if (this@PlayerImpl.completionListener != null) {
                        this@PlayerImpl.completionListener!!.onCompletion(mediaPlayer)
                    }
                    // Releases only if this player is still the current one, because after a later
                    // play() has replaced it the replacement must not be cleared. The outer
                    // listener runs first, when the state is already idle.
                    if (this@PlayerImpl.player === newPlayer) {
                        newPlayer.release()
                        this@PlayerImpl.player = null
                    }
                }
            })
            this.player!!.start()
            this.playbackState = STATE_PLAYING
            return true
        } else {
            return false
        }
    }

    /**
     * Resumes the active player, or plays the current item again.
     * @return true only when the current item was played again
     */
    @Throws(IOException::class)
    fun playOrResume(): Boolean {
        // Example: a paused player is started, state becomes playing, and false is returned; after
        // completion has released the player with an item stored, play(item) runs and true is
        // returned; with no item, false.
        if (this.isActive) {
            this.player!!.start()
            this.playbackState = STATE_PLAYING
        } else if (this.currentItem != null) {
            this.play(this.currentItem!!)
            return true
        }
        return false
    }


    fun pause() {
        if (this.isActive) {
            this.player!!.pause()
            this.playbackState = STATE_PAUSED
        }
    }


    fun resume() {
        if (this.isActive) {
            this.player!!.start()
            this.playbackState = STATE_PLAYING
        }
    }


    fun seekTo(position: Int) {
        if (this.isActive) {
            this.player!!.seekTo(position)
        }
    }

    fun setVolume(vol: Int) {
        this.volumeLevel = vol
        // The level is stored even when no player exists, so the next play() applies it if it is
        // positive.
        if (this.player != null) {
            this.player!!.setVolume(this.volumeLevel)
        }
    }

    fun stop() {
        if (this.isActive) {
            if (this.player != null) {
                this.player!!.stop()
                this.player!!.release()
            }

            this.player = null
            this.playbackState = STATE_IDLE
        }
    }
    val state: Int
        get() = this.playbackState

    val artist: String?
        get() = if (this.currentItem == null) null else this.currentItem!!.getSubtitle()

    val volume: Int
        get() = this.volumeLevel

    /**
     * Playback position in ms; 0 when no player exists.
     */
    val position: Int
        get() = this.player?.getCurrentPosition() ?: 0

    val currentIcon: Bitmap?
        get() = if (this.currentItem == null) null else this.currentItem!!.getIcon()

    val subtitle: String?
        get() = if (this.currentItem == null) null else this.currentItem!!.getFilePath()


    val title: String?
        get() = if (this.currentItem == null) null else this.currentItem!!.getTitle()

    fun setCompletionListener(completionListener: MediaPlayer.OnCompletionListener?) {
        this.completionListener = completionListener
    }

    fun setSimpleMode(simple: Boolean) {
        // Only the name the factory receives on the next play() changes; a running player is kept.
        this.playerType = if (simple) "player-simple" else "player-custom"
    }

    init {
        this.context = ctx
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_PLAYING = 1
        const val STATE_PAUSED = 2
    }
}
