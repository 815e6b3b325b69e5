/*
 * Tracks a bound player service and forwards playback commands to it. The service reference is set
 * when the binding connects and cleared on disconnect. The adapter and the callback setter read it
 * at each call, so commands sent while unbound do nothing and queries return 0, null or false. A
 * callback given before connection is kept and handed to the service once it connects.
 */
package app.playerservice

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.playerapi.PlayItem
import app.playerapi.PlaybackCallback
import app.playerapi.PlaybackProfile
import app.playerapi.PlayerAdapter
import com.solsalia.audioservice.player.PlayerService

/**
 * Binds to [PlayerService] and exposes it through a [PlayerAdapter].
 */
class PlayerServiceConnection : ServiceConnection {
    private var service: PlayerService? = null
    private var controller: PlayerAdapter? = null
    private var listener: PlaybackCallback? = null

    /**
     * Created on first access and reused, so every caller shares one adapter that keeps working
     * across reconnects.
     */
    val playerAdapter: PlayerAdapter
        get() {
            if (controller == null) {
                controller = PlayerServiceAdapter()
            }
            return controller as PlayerAdapter
        }

    fun setListener(listener: PlaybackCallback?) {
        this.listener = listener
        if (service != null) {
            service!!.setPlaybackCallback(listener)
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The binder is cast to the service's LocalBinder, so this works only for a local binding
        // to that service; a null binder leaves service null.
        service = if (binder == null) null else (binder as PlayerService.LocalBinder).getService()
        if (listener != null && service != null) {
            service!!.setPlaybackCallback(listener)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        if (service != null) {
            service!!.setPlaybackCallback(null)
        }
        service = null
    }

    private inner class PlayerServiceAdapter : PlayerAdapter {
        /**
         * Commands map onto differently named service calls: play toggles playback, enqueue starts
         * it, setCloseOnStop sets simple mode, getTitle returns the file path and isPlaying
         * reports isReady.
         */
        override fun play(playItem: PlayItem) {
            service?.togglePlayback(playItem)
        }

        override fun enqueue(playItem: PlayItem) {
            if (service != null) {
                service!!.startPlayback(playItem)
            }
        }

        override fun stop() {
            service?.stopPlayerImmediately()
        }

        override fun seekTo(position: Int) {
            if (service != null) {
                service!!.seekTo(position)
            }
        }

        override fun setVolume(volume: Int) {
            if (service != null) {
                service!!.setVolume(volume)
            }
        }

        override fun pause() {
            if (service != null) {
                service!!.pausePlayback()
            }
        }

        override fun resume() {
            if (service != null) {
                service!!.resumePlayback()
            }
        }

        override fun getPosition(): Int {
            return service?.getPosition() ?: 0
        }

        override fun getTitle(): String? {
            return service?.getCurrentFilePath()
        }

        override fun isPlaying(): Boolean {
            return service?.isReady() ?: (false)
        }

        override fun setProfile(profile: PlaybackProfile) {
            if (service != null) service!!.applyProfile(profile)
        }

        override fun setCloseOnStop(closeOnStop: Boolean) {
            if (service != null) service!!.setSimpleMode(closeOnStop)
        }

    }
}
