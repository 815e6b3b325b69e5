package com.solsalia.audioservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.playerapi.MediaPlayer2;
import app.playerapi.PlaybackCallback;
import app.playerapi.ProgressListener;
import app.playerapi.RecordingCallInfo;

/**
 * Class that represents the media service connection.
 */
public class MediaServiceConnection implements ServiceConnection {

    private MediaService service;
    private MediaPlayer2 controls;

    private PlaybackCallback pendingListener;
    private ProgressListener pendingStateListener;

    /**
     * Every control does nothing, or returns false, while disconnected, so callers can keep one
     * bridge across reconnects.
     */
    private class ServiceBridge implements MediaPlayer2 {

        @Override
        public void stopMedia() {
            if(service == null) {
                return; // Not connected to the service.
            }
            service.stopRecording();

        }

        @Override
        public void pauseMedia() {
            if(service == null) {
                return; // Not connected to the service.
            }
            service.pauseRecordingAsync();
        }

        @Override
        public void startRecording(RecordingCallInfo callInfo) {
            if(service == null) {
                return; // Not connected to the service.
            }
            service.startRecordingCall(callInfo);
        }

        @Override
        public boolean isRecording() {
            if(service == null) {
                return false; // The service isn't available.
            }
            return service.isRecording();
        }
    }

    public MediaPlayer2 getControls() {
        // Created once and reused; the bridge reads the service field at call time, so it follows
        // later connections.
        if(controls == null) {
            controls = new ServiceBridge();
        }

        return controls;
    }

    /**
     * Sets the playback listener. The listener is kept locally
     * and passed to the service once it is connected.
     *
     * @param listener - The playback listener to set.
     */
    public void setListener(PlaybackCallback listener) {

        // Stored even when connected, so the listener is applied again on the next
        // onServiceConnected.
        this.pendingListener = listener;
        if(service == null) {
            return;
        }
        service.setPlaybackCallback(listener);
    }

    /**
     * Sets the state listener. The listener is kept locally
     * and passed to the service once it is connected.
     *
     * @param listener - The state listener to set.
     */
    public void setStateListener(ProgressListener listener) {

        // Kept locally like the playback listener and pushed again on reconnect.
        this.pendingStateListener = listener;
        if(service == null) {
            return;
        }
        service.setProgressListener(listener);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The binder must be the service's LocalBinder; any other binder throws
        // ClassCastException.
        service = ((MediaService.LocalBinder) binder).getService();

        // The state listener is passed only together with a pending playback listener, and may be
        // null when passed.
        if(pendingListener != null) {
            service.setPlaybackCallback(pendingListener);
            service.setProgressListener(pendingStateListener);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if(service != null) {
            // Only the playback callback is cleared on disconnect; both pending listeners stay for
            // the next connection.
            service.setPlaybackCallback(null);
        }
        service = null;
    }

    public MediaService getService() {
        return service;
    }
}
