package com.solsalia.audioservice;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import java.io.IOException;

import app.playerapi.CallHandler;
import app.playerapi.PlayItem;
import app.playerapi.PlaybackInfo;

import app.audio.AudioPlayer;
import app.audio.AudioPlayerFactory;

/**
 * Responsible of the media playback for the {@link com.solsalia.audioservice.MediaService}.
 *
 */
class PlayerEngine {

    private AudioPlayer player;
    private Context context;
    private CallHandler callback;

    private MediaPlayer.OnCompletionListener completionListener;

    private int startPosition = 0;

    public PlayerEngine(Context context) {
        this.context = context;
    }

    public String getCurrentSourceId() {
        if(source == null) {
            return null;
        }

        return source.getFilePath();
    }

    public Bitmap getCurrentIcon() {
        if(source != null) {
            return source.getIcon();
        }
        return null;
    }

    public PlaybackInfo getInfo() {
        // Callable only while a player exists; after stop() or completion this throws
        // IllegalStateException.
        if(player == null) {
            throw new IllegalStateException();
        }
        return new PlaybackInfo(player.getDuration(), player.getCurrentPosition());
    }

    public String getCurrentSubtitle() {

        if(source == null) {
            return null;
        }
        return source.getSubtitle();
    }

    public String getCurrentTitle() {
        if(source == null) {
            return null;
        }
        return source.getTitle();
    }

    public void pause() {

        if(isActive()) {
            player.pause();
            // State 4 keeps isActive() true, so resume() restarts this player instead of replaying
            // the source.
            state = 4;
        }

    }

    // 0: stopped, 3: playing, 4: paused
    private int state = 0;

    private String playerTag = "player-custom";
    private PlayItem source;


    /**
     * A new player replaces the field on every call; source is kept so resume() can replay it
     * after stop() or completion.
     */
    public void play(PlayItem source) throws IOException {
        AudioPlayerFactory f = new AudioPlayerFactory(context);

        this.source = source;
        if(player != null) {
            player.release();
            player = null;
            state = 0;
        }
        player = f.createPlayerByName(playerTag);
        if(startPosition > 0) {
            player.setVolume(startPosition);
        }

        // An IOException from here or prepare() releases the new player and is rethrown; source
        // is already replaced.
        try {
            player.setSource(source.getFilePath());

            player.prepare();
        } catch (IOException e) {
            player.release();
            player = null;
            throw e;
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // After completion the player is released and cleared, so isActive() turns false
                // and resume() replays the source.
                state = 0;
                // Forward the message
                if(completionListener != null) {
                    // The listener is forwarded before release, while the player still exists.
                    completionListener.onCompletion(mediaPlayer);
                }
                player.release();
                player = null;
            }
        });

        player.start();
        state = 3;
    }

    /**
     * Continues a paused playback, or plays the last source again
     * when the player is no longer active.
     *
     * @return - If a new playback was started
     */
    public boolean resume() throws IOException {

        if(isActive()) {
            player.start();
            state = 3;
        } else {
            if(source != null ) {
                // No active player, so a new one is created for the last source.
                play(source);
                return true;
            }

        }
        return false;

    }

    public void stop() {

        if(isActive()) {
            player.stop();

            player.release();
            player = null;
            state = 0;
        }


    }

    public PendingIntent getContentIntent() {
        // Throws NullPointerException if play() was never called, since source is still null.
        return source.getContentIntent();
    }

    public int getState() {
        return state;
    }

    public void setCallback(CallHandler callback) {
        this.callback = callback;
    }

    public boolean isPaused() {
        return player != null && state == 4;
    }

    public boolean isPlaying() {
        return player != null && state == 3;
    }

    public boolean isActive() {

        if(player != null) {
            // A paused or playing state counts as active, so stop() releases the player and
            // resume() continues it.
            return player.isPlaying() || state == 4 || state == 3;
        }
        return false;
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

}
