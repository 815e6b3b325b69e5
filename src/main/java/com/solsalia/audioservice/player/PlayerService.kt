/*
 * Runs audio playback as a bound, startable media browser service, keeping a MediaSessionCompat
 * and an ongoing media notification in step with a PlayerImpl. Most commands (play, pause, resume,
 * stop, seek, toggle) are posted with zero delay to a one-thread scheduled executor, so they run
 * in order off the caller's thread. Each command then calls handlePlayerState, which reads
 * PlayerImpl's state and from it sets the session state, posts or removes the notification, stops
 * the service when idle and tells the PlaybackCallback. While playing, a 100 ms self-rescheduling
 * task pushes progress to that callback. applyProfile decides whether the notification is shown
 * through startForeground and how stopping treats the notification.
 */
package com.solsalia.audioservice.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import app.playerapi.PendingIntentProvider
import app.playerapi.PlayItem
import app.playerapi.PlaybackCallback
import app.playerapi.PlaybackProfile
import res.AppStrings
import res.NotificationIcons
import app.playerservice.PlayerImpl
import app.playerservice.PlayerIntentProvider
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class PlayerService : MediaBrowserServiceCompat(), MediaPlayer.OnCompletionListener,
    AudioManager.OnAudioFocusChangeListener {
    
    /**
     * Progress tick posted by scheduleUpdate; updatePlaybackPosition schedules the next one, so
     * the chain lasts while the player is active.
     */
    private val updateTask = Runnable { updatePlaybackPosition() }
    /**
     * Last PlayerImpl state seen by handlePlayerState, kept so the next call can tell what state
     * the player is leaving.
     */
    private var playbackState = PlayerImpl.STATE_IDLE
    private lateinit var playerImpl: PlayerImpl
    /**
     * Latest pending progress tick; the idle branch of handlePlayerState cancels it.
     */
    private var scheduledUpdate: ScheduledFuture<*>? = null
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Set once the notification step for the current playback has run, even when foregroundEnabled
     * is false, so startForegroundIfNeeded does not post the stopped-state notification again.
     */
    private var isForeground = false
    /**
     * Copied from PlaybackProfile.background; when false, startForeground and startServiceCompat
     * are skipped and the paused Play action uses playerImpl.pendingIntent.
     */
    private var foregroundEnabled = false
    private val logTag = "PlayerService"
    /**
     * Copied from PlaybackProfile.closeOnStop; stopPlayer uses it to decide whether leaving
     * foreground also removes the notification.
     */
    private var resumeOnFocus = true
    /**
     * Single worker thread, so queued player commands never overlap; created in onCreate and shut
     * down in onDestroy.
     */
    private var executor: ScheduledExecutorService? = null
    private var playbackProfile: PlaybackProfile? = null
    private var playbackCallback: PlaybackCallback? = null
    /**
     * Built by createHandler from handlerClass; stays null if creating it fails, and then play
     * items built by createPlayItem return no content intent.
     */
    private var handler: PendingIntentProvider? = null

    private val binder = LocalBinder()

    companion object {
        // Class instantiated reflectively by createHandler, so it needs a public no-argument
        // constructor.
        private var handlerClass: Class<out PendingIntentProvider>? = PlayerIntentProvider::class.java
    }

    /**
     * Lets in-process clients bound through onBind call the service's public methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PlayerService = this@PlayerService
    }

    override fun onBind(intent: Intent): IBinder = binder
    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    override fun onUnbind(intent: Intent?): Boolean = true

    /**
     * Broadcast receiver for audio becoming noisy
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        // The system sends this broadcast when audio output is about to move to the speaker, such
        // as when headphones are unplugged; playback is paused rather than stopped.
        override fun onReceive(context: Context, intent: Intent) {
            pausePlayback()
        }
    }

    /**
     * Create notification channel for API 26+
     */
    private fun createNotificationChannel() {
        // Runs on each notification build; creating a channel whose id already exists does not
        // create a second one.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        val channel = NotificationChannel(
            "playerChannel",
            "Media playback",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Media playback controls"
            setShowBadge(false)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(channel)
    }
    
    /**
     * Gets the notification builder with media controls
     * @param state 1 for stopped, 2 for paused, 4 for playing
     */
    private fun buildNotification(state: Int): NotificationCompat.Builder {
        // Title, subtitle and icon come from the metadata last set on the session by
        // updateMetadata, not from playerImpl, so a paused or stopped notification shows whatever
        // was set while playing.
        val session = mediaSession
        val controller = session?.controller
        val mediaMetadata = controller?.metadata
        val description = mediaMetadata?.description
        
        // Create notification channel for API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        
        // The channel id must match the one registered in createNotificationChannel.
        val builder = NotificationCompat.Builder(this, "playerChannel")
            .setContentTitle(description?.title ?: "")
            .setLargeIcon(description?.iconBitmap)
            .setContentIntent(playerImpl.pendingIntent)  // <-- contentIntent provided by playerImpl
            .setContentText(description?.subtitle ?: "")
            .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(NotificationIcons.smallIcon)

        // The chosen branch sets how many actions exist: one for stopped, two for paused and for 4
        // (the value startPlayingForeground passes), which the compact-view indices further down
        // depend on.
        when (state) {
            PlaybackStateCompat.STATE_STOPPED -> {
                // Only play action
                val playIntent = Intent(this, javaClass).apply {
                    // This action string and the three extra keys must match what onStartCommand
                    // and createPlayItem read, since tapping Play here restarts playback through
                    // startPlayback.
                    action = "recorderservice.playback.start"
                    putExtra("filePath", playerImpl.subtitle)
                    putExtra("title", playerImpl.title)
                    putExtra("subtitle", playerImpl.artist)
                }
                // Uses 112244 as the request code, the same number used as the notification id
                // elsewhere.
                val playPendingIntent = PendingIntent.getService(
                    this,
                    112244,
                    playIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(NotificationCompat.Action(NotificationIcons.smallIcon, "Play", playPendingIntent))
            }
            PlaybackStateCompat.STATE_PAUSED -> {
                // Play + Stop actions
                builder
                .addAction(
                        NotificationCompat.Action(
                                NotificationIcons.smallIcon,
                                "Play", 
                                if (foregroundEnabled) 
                                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)
                                else 
                                    playerImpl.pendingIntent
                        )
                    )
                    .addAction(
                        NotificationCompat.Action(
                            NotificationIcons.stopIcon,
                            "stop",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)
                        )
                    )
            }
            // Reached only from startPlayingForeground, which passes 4.
            4 -> {
                // Pause + Stop actions
                builder
                .addAction(
                        NotificationCompat.Action(
                            NotificationIcons.pauseIcon,
                            "Pause",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        )
                    )
                    .addAction(
                        NotificationCompat.Action(
                            NotificationIcons.stopIcon,
                            "stop",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)
                        )
                    )
            }
        }

        // Needs mediaSession to be set by initMediaSession in onCreate; the non-null assertion
        // throws if it is not.
        val mediaStyle = MediaStyle()
            .setMediaSession(session!!.sessionToken)

        // Indices refer to the actions added above: the stopped notification has only Play at
        // index 0, the others show both of their actions in the collapsed view.
        if (state == PlaybackStateCompat.STATE_STOPPED) {
            mediaStyle.setShowActionsInCompactView(0)
        } else {
            mediaStyle.setShowActionsInCompactView(0, 1)
        }

        builder.setStyle(mediaStyle)

        return builder
    }
    
    /**
     * Session transport controls and media buttons arrive here; each handler hands off to the same
     * methods bound clients call, which queue the work on the executor.
     */
    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onStop() {
            super.onStop()
            // Not forced, so stopPlayer lets resumeOnFocus decide whether the notification goes
            // with the foreground state.
            stopPlayer(false)
        }
        override fun onPause() {
            super.onPause()
            pausePlayback()
        }

        override fun onPlay() {
            super.onPlay()
            playOrResume()
        }
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
            super.onPlayFromMediaId(mediaId, extras)
        }
    }

    /**
     * Initialize media session
     */
    private fun initMediaSession(): Boolean {
        val mediaButtonReceiver = ComponentName(applicationContext, MediaButtonReceiver::class.java)
        // Must run before any notification is built, since buildNotification reads the session's
        // controller and token.
        mediaSession = MediaSessionCompat(applicationContext, "Tag", mediaButtonReceiver, null)

        mediaSession?.let { session ->
            session.setCallback(sessionCallback)
            // Lets the session receive media-button and transport-control events, which
            // MediaButtonReceiver.handleIntent in onStartCommand forwards to sessionCallback.
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or 
                           MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            
            val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
            mediaButtonIntent.setClass(applicationContext, MediaButtonReceiver::class.java)
            session.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE))
            // Publishes the token to media browser clients connecting through onGetRoot.
            setSessionToken(session.sessionToken)
            session.isActive = true
        }

        // Returns true in every case.
        return true
    }

    /**
     * Register noisy receiver
     */
    private fun registerNoisyReceiver() {
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // Registered in onCreate and unregistered in onDestroy, so it lives as long as the
        // service.
        registerReceiver(noisyReceiver, filter)
    }

    /**
     * Create handler instance
     */
    private fun createHandler() {
        try {
            // A null handlerClass leaves handler null without an exception; a failed instantiation
            // is logged and also leaves it null.
            handler = handlerClass?.newInstance()
        } catch (e: Exception) {
            Log.e(logTag, "Failed to create handler", e)
        }
    }

    /**
     * Schedule playback position update
     */
    private fun scheduleUpdate() {
        try {
            // After executor shutdown the schedule call is rejected; the exception is logged and
            // the progress chain ends.
            scheduledUpdate = executor?.schedule(updateTask, 100, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            Log.e(logTag, "Failed to update playback", e)
        }
    }

    override fun onCreate() {
        // Order matters: the executor must exist before any command is posted, and playerImpl
        // before initMediaSession and the receiver, whose callbacks call into it.
        super.onCreate()
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1)
        }
        createHandler()
        playerImpl = PlayerImpl(this)
        // Completion events come back through onCompletion, which finalises state with forced
        // removal.
        playerImpl.setCompletionListener(this)
        initMediaSession()
        registerNoisyReceiver()
    }

    /**
     * Sets the current playback state.
     * @param state Playback state constant from PlaybackStateCompat
     */
    private fun setPlaybackState(state: Int) {
        val stateBuilder = PlaybackStateCompat.Builder()
        // Playing offers pause; every other state offers play, with play/pause and stop available
        // in both cases.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            stateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP
            )
        } else {
            stateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_STOP
            )
        }
        // Position is reported as unknown with speed 0, so session controllers learn nothing about
        // progress from this state; progress goes to the PlaybackCallback instead.
        stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
        mediaSession?.setPlaybackState(stateBuilder.build())
    }

    /**
     * Creates play item on demand
     * @param intent Intent with item info
     * @return New play item
     */
    fun createPlayItem(intent: Intent): PlayItem {
        // Extras are read once here; a missing key yields null for that field.
        val filePath = intent.getStringExtra("filePath")
        val title = intent.getStringExtra("title")
        val subtitle = intent.getStringExtra("subtitle")

        return object : PlayItem {
            override fun getFilePath(): String? = filePath
            // The content intent is created anew on each call through handler, so it is null
            // whenever createHandler failed.
            override fun getContentIntent(): PendingIntent? = handler?.createPendingIntent(this@PlayerService)
            override fun getIcon(): Bitmap? = null
            override fun getTitle(): String? = title
            override fun getSubtitle(): String? = subtitle
        }
    }

    /**
     * Pause playback
     */
    fun pausePlayback() {
        try {
            // Returns before the pause happens; the task runs after any commands already queued,
            // then refreshState updates session and notification.
            executor?.schedule(
                object : Runnable {
                    override fun run() {
                        playerImpl.pause()
                        refreshState()
                    }
                }, 0, TimeUnit.MILLISECONDS
            )
        } catch (e: RejectedExecutionException) {
            Log.e(logTag, "Failed to pause playback", e)
        }
    }

    /**
     * Handles the media session's play request
     */
    fun playOrResume() {
        executor?.schedule(
            object : Runnable {
                override fun run() {
                    try {
                        // Without audio focus the task returns without playing and without
                        // refreshing state.
                        if (!requestAudioFocus()) return
                        // Progress ticks start only when playerImpl reports that playback began.
                        if (playerImpl.playOrResume()) {
                            scheduleUpdate()
                        }
                        refreshState()
                    } catch (e: IOException) {
                        // On an IO failure the foreground notification is removed, and no state
                        // refresh follows.
                        stopForegroundCompat()
                    }
                }
            }, 0, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Resume playback
     */
    fun resumePlayback() {
        try {
            executor?.schedule(
                object : Runnable {
                    override fun run() {
                        // Unlike playOrResume, this path does not start the progress tick chain.
                        if (!requestAudioFocus()) return
                        playerImpl.resume()
                        refreshState()
                    }
                }, 0, TimeUnit.MILLISECONDS
            )
        } catch (e: RejectedExecutionException) {
            Log.e(logTag, "Failed to resume playback", e)
            // Refreshes state on the caller's thread, since the executor rejected the task.
            refreshState()
        }
    }

    /**
     * Seek to position
     * @param position Target position
     */
    fun seekTo(position: Int) {
        // Checked once before queuing and again inside the task, because a stop queued earlier can
        // make the player inactive before the seek runs.
        if (!isActive()) return
        executor?.schedule(
            object : Runnable {
                override fun run() {
                    if (!isActive()) return
                    playerImpl.seekTo(position)
                    refreshState()
                }
            }, 0, TimeUnit.MILLISECONDS
        )
    }

    private fun requestAudioFocus(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Uses the stream-based focus request with this service as listener, so later focus losses
        // arrive in onAudioFocusChange.
        val focusGranted = audioManager.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        // Only a granted request counts; a delayed or failed result is treated as no focus.
        return focusGranted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun handlePlayerState(forceRemove: Boolean) {
        val oldState = playbackState
        // playbackState is updated before the branch so notifyCallback at the end reports the new
        // state.
        playbackState = playerImpl.state
        
        // Player states: 0 stopped, 1 playing, 2 paused
        when (playbackState) {
            PlayerImpl.STATE_PLAYING -> {
                // Reactivates the session in case it was deactivated, so media buttons reach it
                // again while playing.
                mediaSession?.isActive = true
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING)
                startPlayingForeground()
            }
            PlayerImpl.STATE_PAUSED -> {
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED)
                startPausedForeground()
            }
            PlayerImpl.STATE_IDLE -> {
                setPlaybackState(PlaybackStateCompat.STATE_STOPPED)
                // Cancels the pending progress tick without interrupting one that is running; a
                // tick that already ran stops by itself once the player is inactive.
                if (scheduledUpdate != null &&
                    !scheduledUpdate!!.isCancelled &&
                    !scheduledUpdate!!.isDone) {
                    scheduledUpdate!!.cancel(false)
                }
                
                // Example: playing then idle gives true, so the notification is kept by
                // stopForeground and then cancelled; idle then idle gives false, so stopForeground
                // removes it directly.
                val wasPlaying = isPlayingState(oldState)
                // Leaving foreground keeps the notification of a player that was playing or
                // paused, so that it can be cancelled below (a foreground notification can't be).
                // stopSelf follows, which ends the service once nothing else holds it started or
                // bound.
                stopForegroundWith(!wasPlaying)
                if (wasPlaying) {
                    removeNotification(forceRemove)
                }
                // Requests the stop only; it takes effect once no clients remain bound.
                stopSelf()
            }
            else -> {
                // Any other PlayerImpl state just makes sure the stopped-state notification has
                // been posted.
                startForegroundIfNeeded()
            }
        }
        // Runs for every state, including after stopSelf in the idle branch.
        notifyCallback()
    }

    private fun isPlayingState(state: Int): Boolean {
        return state == PlayerImpl.STATE_PLAYING || state == PlayerImpl.STATE_PAUSED
    }

    private fun startPlayingForeground() {
        // Metadata is set first because buildNotification reads title and icon back from the
        // session.
        updateMetadata()
        val builder = buildNotification(4)
        if (foregroundEnabled) {
            // Shares id 112244 with the other notification calls so each replaces the same
            // notification and removeNotification can cancel it.
            startForeground(112244, builder.build())
        }
        isForeground = true
    }

    private fun startPausedForeground() {
        val builder = buildNotification(PlaybackStateCompat.STATE_PAUSED)
        if (foregroundEnabled) {
            startForeground(112244, builder.build())
        }
        isForeground = true
    }

    private fun removeNotification(forceRemove: Boolean) {
        // Cancels the notification whatever value forceRemove has.
        NotificationManagerCompat.from(this).cancel(112244)
        isForeground = false
    }

    /**
     * Unforced state refresh used after ordinary commands; only onCompletion and stopPlayer pass a
     * flag of their own.
     */
    private fun refreshState() {
        handlePlayerState(false)
    }

    private fun updateMetadata() {
        val bitmap = playerImpl.currentIcon
        val builder = MediaMetadataCompat.Builder()
            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, playerImpl.title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, playerImpl.artist)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playerImpl.progressInfo.getDuration())

        mediaSession?.setMetadata(builder.build())
    }

    /**
     * Returns playerImpl.subtitle, the same field buildNotification puts in the filePath extra of
     * the stopped Play intent.
     */
    fun getCurrentFilePath(): String? = playerImpl.subtitle
    fun getPosition(): Int = playerImpl.position
    /**
     * Reports playerImpl.isPaused; togglePlayback and onStartCommand use it to tell a paused
     * player from one with nothing loaded.
     */
    fun isPrepared(): Boolean = playerImpl.isPaused
    fun isActive(): Boolean = playerImpl.isActive
    fun isReady(): Boolean = playerImpl.isPlaying

    /**
     * Stops the player without forcing the notification removal
     */
    fun stopPlayerImmediately() {
        stopPlayer(false)
    }

    /**
     * Stops the player
     */
    fun stopPlayer(forced: Boolean) {
        // Checked before queuing and again in the task, since an earlier queued command may
        // already have stopped the player.
        if (!isActive()) return
        try {
            executor?.schedule(
                object : Runnable {
                    override fun run() {
                        if (!isActive()) return
                        playerImpl.stop()
                        // Example: closeOnStop true and forced false removes the notification
                        // here; forced true keeps it, and handlePlayerState then cancels it if the
                        // player was playing or paused.
                        stopForegroundWith(resumeOnFocus && !forced)
                        handlePlayerState(forced)
                    }
                }, 0, TimeUnit.MILLISECONDS
            )
        } catch (e: RejectedExecutionException) {
            Log.e(logTag, "Failed to Stop playback", e)
            // Runs the refresh on the caller's thread because the executor rejected the task.
            refreshState()
        }
    }

    private fun startServiceCompat() {
        // With background playback off the service is never started, so it lives only as long as
        // clients are bound.
        if (foregroundEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ a service started this way must call startForeground soon after;
                // callers follow it with startForegroundIfNeeded for that.
                startForegroundService(Intent(this, PlayerService::class.java))
            } else {
                startService(Intent(this, PlayerService::class.java))
            }
        }
    }

    private fun stopForegroundCompat() {
        // Passing true also removes the notification.
        stopForeground(true)
        isForeground = false
    }

    private fun stopForegroundWith(removeNotification: Boolean) {
        // Converts the flag to text only for the debug log.
        val notificationState = if (removeNotification) "true" else "false"
        Log.d(logTag, String.format("Stop foreground - %s", notificationState))
        stopForeground(removeNotification)
        isForeground = false
    }

    fun setPlaybackCallback(callback: PlaybackCallback?) {
        // Pushes the current state and progress at once on the caller's thread, so a newly
        // attached callback needs no later event to show something.
        playbackCallback = callback
        notifyCallback()
        updatePlaybackPosition()
    }

    private fun notifyCallback() {
        playbackCallback?.let { callback ->
            callback.onStateChanged(playbackState)
        }
    }

    fun applyProfile(profile: PlaybackProfile) {
        // Only stored; the new flags take effect on the next notification build or stop.
        playbackProfile = profile
        foregroundEnabled = profile.background
        resumeOnFocus = profile.closeOnStop
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // Only this app's own package receives a root; any other caller gets null and is refused.
        return if (TextUtils.equals(clientPackageName, packageName)) {
            BrowserRoot(getString(AppStrings.appName), null)
        } else null
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // Sends a null result for every parent id, so browsing lists no items.
        result.sendResult(null)
    }

    /**
     * Toggle playback
     */
    fun togglePlayback(playItem: PlayItem) {
        try {
            executor?.schedule(
                object : Runnable {
                    override fun run() {
                        // Order: a playing player is paused; otherwise focus is required; a paused
                        // player resumes; anything else starts playItem afresh.
                        if (playerImpl.isPlaying) {
                            playerImpl.pause()
                            refreshState()
                        } else if (!requestAudioFocus()) {
                            // Without audio focus nothing changes and no state refresh is sent.
                            return
                        } else if (isPrepared()) {
                            playerImpl.resume()
                            refreshState()
                        } else {
                            try {
                                startServiceCompat()
                                startForegroundIfNeeded()
                                // The progress tick chain starts only if play reports success;
                                // state is refreshed either way.
                                if (playerImpl.play(playItem)) {
                                    scheduleUpdate()
                                }
                                refreshState()
                            } catch (e: IOException) {
                                // An IO failure still refreshes state, so the session and callback
                                // learn that the player did not start.
                                refreshState()
                            }
                        }
                    }
                }, 0, TimeUnit.MILLISECONDS
            )
        } catch (e: RejectedExecutionException) {
            Log.e(logTag, "Failed to toggle playback", e)
            refreshState()
        }
    }

    fun startPlayback(playItem: PlayItem) {
        try {
            executor?.schedule(
                object : Runnable {
                    override fun run() {
                        try {
                            // Focus comes first, so without it the service is neither started nor
                            // put into the foreground.
                            if (!requestAudioFocus()) return
                            startServiceCompat()
                            // Posts the stopped-state notification so a startForegroundService
                            // call can be answered before play runs; refreshState later replaces
                            // it with the playing one.
                            startForegroundIfNeeded()
                            if (playerImpl.play(playItem)) {
                                scheduleUpdate()
                            }
                            refreshState()
                        } catch (e: IOException) {
                            refreshState()
                        }
                    }
                }, 0, TimeUnit.MILLISECONDS
            )
        } catch (e: RejectedExecutionException) {
            Log.e(logTag, "Failed to start playback", e)
            refreshState()
        }
    }

    /**
     * Update playback position
     */
    fun updatePlaybackPosition() {
        val player = playerImpl
        // Returning here without rescheduling is what ends the 100 ms chain once playback stops.
        if (!player.isActive) {
            return
        }
        try {
            val playbackInfo = player.progressInfo
            
            playbackCallback?.let { callback ->
                if (callback.isActive()) {
                    callback.onProgress(playbackInfo)
                }
            }
            // Reschedules the next tick 100 ms out, giving about ten updates per second while
            // active.
            scheduleUpdate()
        } catch (e: IllegalStateException) {
            // Caught if progressInfo is read from a player in an illegal state; the chain ends
            // here because no new tick is scheduled.
            Log.e(logTag, "Playback is no more!!")
        }
    }

    private fun startForegroundIfNeeded() {
        // Does nothing if a playing or paused notification was already handled, so it never
        // downgrades one to the stopped layout.
        if (!isForeground) {
            if (foregroundEnabled) {
                val builder = buildNotification(PlaybackStateCompat.STATE_STOPPED)
                startForeground(112244, builder.build())
            }
            isForeground = true
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Focus events for an inactive player are ignored.
        if (playerImpl.isActive) {
            when (focusChange) {
                // A transient loss pauses; a permanent loss stops; other changes, including a
                // regained focus, do nothing, so playback never resumes by itself.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pausePlayback()
                AudioManager.AUDIOFOCUS_LOSS -> stopPlayerImmediately()
            }
        }
    }

    override fun onCompletion(player: MediaPlayer?) {
        Log.d(logTag, "onCompletion")
        // Runs directly on the completion callback's thread, not on the executor, and forces
        // notification removal.
        handlePlayerState(true)
    }

    fun setVolume(volume: Int) {
        // Goes straight to playerImpl without the executor, so it is not ordered with queued
        // commands.
        playerImpl.setVolume(volume)
    }

    fun setSimpleMode(simple: Boolean) {
        playerImpl.setSimpleMode(simple)
    }

    override fun onDestroy() {
        // Removes the foreground notification before shutting down.
        stopForegroundCompat()
        isForeground = false

        // Lets already queued commands finish, waiting up to 5 seconds, before the session they
        // update is released below.
        executor?.shutdown()
        try {
            executor?.awaitTermination(5, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Log.e(logTag, "Failed to wait for termination", e)
        }

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Uses the same listener that requestAudioFocus registered.
        audioManager.abandonAudioFocus(this)
        unregisterReceiver(noisyReceiver)

        // Released last, after the executor has been given time to drain.
        mediaSession?.let { session ->
            session.release()
        }

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.action
            // A plain start with nothing playing or paused posts the stopped-state notification
            // and queues a refresh; for an idle player that reaches the idle branch, which calls
            // stopSelf.
            if (action == null) {
                if (!isActive() && !isPrepared()) {
                    startForegroundIfNeeded()
                    executor?.schedule(object : Runnable {
                        override fun run() {
                            refreshState()
                        }
                    }, 0, TimeUnit.MILLISECONDS)
                }
            } else if (action == "recorderservice.playback.start") {
                // This intent comes from the Play action of the stopped notification; its extras
                // become the play item.
                val playItem = createPlayItem(intent)
                startPlayback(playItem)
            }
        } else if (!isActive() && !isPrepared()) {
            startForegroundIfNeeded()
            executor?.schedule(object : Runnable {
                override fun run() {
                    refreshState()
                }
            }, 0, TimeUnit.MILLISECONDS)
        }
        
        // Passes media-button key events to the session, which dispatches them to sessionCallback.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return super.onStartCommand(intent, flags, startId)
    }
}
