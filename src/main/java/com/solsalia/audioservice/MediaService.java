/*
 * Runs a media browser service that records audio, including phone calls, and plays recordings,
 * keeping a foreground notification and a media session in step with what is going on. Commands
 * such as startPlayback, pausePlayback, stopRecording and the onStartCommand actions check state,
 * then queue the real work on a single-thread scheduler that runs it in order and ends with
 * refreshPlaybackState. That method reads the recorder first and the player second into
 * recordState, which picks the session state, the notification (id 234 while recording, 112233 for
 * playback) and whether the service stops itself. Handler classes must be registered through
 * setHandlerClasses before onCreate, which builds only the engines the mode asks for. Call-started
 * and call-stopped intents toggle inCall, which keeps the service running and can show a floating
 * record button.
 */
package com.solsalia.audioservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import app.playerapi.CallHandler;
import app.playerapi.CallInfo;
import app.playerapi.PendingIntentProvider;
import app.playerapi.PlayItem;
import app.playerapi.PlaybackCallback;
import app.playerapi.PlaybackInfo;
import app.playerapi.ProgressListener;
import app.playerapi.RecordInfo;
import app.playerapi.RecordingCallInfo;
import app.playerapi.RecordingHandler;

import androidx.media.app.NotificationCompat.MediaStyle;

import res.AppStrings;
import res.Ids;
import res.Layouts;
import res.NotificationIcons;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MediaService extends MediaBrowserServiceCompat implements RecorderServiceApi, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {
    // 0 = record and play, 1 = record only, 2 = play only
    protected int mode = 0;
    /**
     * Returned from every onBind; in-process clients cast it to LocalBinder and call getService to
     * reach this instance directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Tracks whether startForeground is in effect, so startForegroundNotification does not post
     * again while already foreground; every startForeground and stopForeground path here updates
     * it.
     */
    private boolean isForeground = false;
    private RecorderEngine recorder;
    /**
     * Created in onCreate on the creating thread's looper; every message it receives is handed to
     * the recorder.
     */
    private Handler handler;
    private PlayerEngine player;
    private ProgressListener progressListener;
    /**
     * Single-thread scheduler created once in onCreate. Commands are queued on it with zero delay,
     * so they run one at a time in submission order, and the 100 ms polling chains run on the same
     * thread.
     */
    private ScheduledExecutorService executor;
    /**
     * Set by the call-started action and cleared by call-stopped; while true, reaching state 0
     * neither drops the foreground notification nor calls stopSelf.
     */
    private boolean inCall = false;
    private CallInfo currentCall;
    private RecordingHandler recordingHandler;
    private CallHandler callHandler;
    // 0 = stopped, 1 = recording, 2 = recording paused, 3 = playing, 4 = playback paused
    private int recordState = 0;
    protected NotificationCompat.Builder notificationBuilder;
    private boolean isRecording = false;
    private PlaybackCallback playbackCallback;
    /**
     * Read only by stopPlayback; while false, stopping playback leaves the foreground state
     * without removing its notification.
     */
    private boolean stopOnFinish = false;
    /**
     * Holds whichever 100 ms task was scheduled last, the playback poll or the recording progress
     * report; reaching state 0 cancels it if it has not run yet.
     */
    private ScheduledFuture<?> playbackUpdateTask;
    /**
     * One shared Runnable, so every reschedule of the playback poll queues the same object.
     */
    private Runnable updatePlaybackTask = new Runnable() {
        @Override
        public void run() {
            updatePlayback();
        }
    };
    /**
     * Pauses playback on the system's audio-becoming-noisy broadcast, for example when headphones
     * are unplugged; registered only in modes that include playback.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausePlayback();
        }
    };
    private MediaSessionCompat mediaSession;
    /**
     * Transport controls reaching the media session, including media buttons passed in through
     * onStartCommand, map onto the service's own stop, pause and resume paths.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onStop() {
            super.onStop();
            // false lets the service stop itself once playback reaches state 0 outside a call.
            stopPlayback(false);
        }

        @Override
        public void onPause() {
            super.onPause();
            pausePlayback();
        }

        @Override
        public void onPlay() {
            super.onPlay();
            resumePlayback();
        }

        @Override
        public void onPlayFromMediaId(String command, Bundle extras) {
            super.onPlayFromMediaId(command, extras);
        }
    };
    private RecordButtonOverlay recordButtonOverlay;
    /**
     * Assigned by setHandlerClasses and read in onCreate, so they must be set before the service
     * is created; each is instantiated with newInstance, which needs an accessible no-argument
     * constructor.
     */
    private static Class<RecordingHandler> recordingHandlerClass;
    private static Class<CallHandler> callHandlerClass;
    private static Class<PendingIntentProvider> pendingIntentProviderClass;
    private PendingIntentProvider pendingIntentProvider;

    /**
     * Leaves the foreground and removes its notification in one step.
     */
    private void clearForeground() {
        stopForeground(true);
        isForeground = false;
    }

    /**
     * Unlike clearForeground, lets the caller keep the notification on screen (remove false) while
     * the service leaves the foreground.
     */
    private void stopForegroundNotification(boolean remove) {
        Log.d("MediaService", String.format("Stop foreground - %s", remove));
        stopForeground(remove);
        isForeground = false;
    }

    /**
     * Asks for lasting focus on the music stream with this service as listener; only an immediate
     * grant counts, and on any other result the callers return without playing.
     */
    private boolean requestFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Required on Android O and later before posting on the "MediaChannel" id; creating a channel
     * whose id already exists does not add a second one, so this runs on every notification build.
     */
    private void createMediaChannel() {
        NotificationManager mNM =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("MediaChannel", "Media playback", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Media playback controls");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNM.createNotificationChannel(channel);
    }

    /**
     * Derives recordState from the engines with the recorder checked first, so an active recording
     * wins: recording while the player reports 3 still yields 1. The state then selects session
     * state and foreground notification, and last the overlay icon and playback callback see it.
     * backup only reaches dismissNotification.
     */
    private void updatePlaybackState(boolean backup) {
        int prevState = recordState;
        if (recorder != null && recorder.isRecording()) {
            recordState = 1;
            // A recorder reporting hasActiveRecorder moves the state from 1 to 2, the value
            // buildRecordingNotification draws with the paused icon.
            if (recorder.hasActiveRecorder()) {
                recordState = 2;
            }
        } else if (player != null) {
            // The player's state code is taken as it is, so it must use the same 0 to 4 numbering
            // as recordState.
            recordState = player.getState();
        } else {
            recordState = 0;
        }
        switch (recordState) {
            case 3:
                mediaSession.setActive(true);
                setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                startPlaybackForeground();
                break;
            // Paused playback stays in the foreground with the paused variant (builder state 2) of
            // the playback notification under id 112233, so controls stay visible.
            case 4:
                setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                startRecordForeground();
                break;
            // prevState decides the notification's fate: leaving 3 or 4 first detaches it from the
            // foreground without removing it, then dismissNotification cancels id 112233; leaving
            // 1 or 2 removes the foreground notification directly.
            case 0:
                setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                if (!inCall) {
                    stopForegroundNotification(!isActiveState(prevState));
                }
                // Cancels a pending 100 ms task without interrupting one already running.
                if (playbackUpdateTask != null && !playbackUpdateTask.isCancelled() && !playbackUpdateTask.isDone()) {
                    playbackUpdateTask.cancel(false);
                }
                // Outside a call, the service asks to stop on every transition to state 0, even if
                // a client is still bound.
                if (!inCall) {
                    stopSelf();
                }
                if (isActiveState(prevState)) {
                    dismissNotification(backup);
                }
                break;
            // States 1 and 2 use the record notification with id 234.
            default:
                startForegroundNotification();
                break;
        }
        // The overlay only changes its button while it is attached.
        if (recordButtonOverlay != null) {
            recordButtonOverlay.updateRecordButtonIcon(isRecording());
        }
        notifyListener();
    }

    private void createRecordChannel() {
        NotificationManager mNM =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("RecordChannel", "Recording Audio", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Recording Audio in the foreground");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNM.createNotificationChannel(channel);
    }

    // state: 1 = stopped, 2 = paused, 4 = playing
    private NotificationCompat.Builder buildPlaybackNotification(int state) {
        // Title, subtitle and large icon are read back from the session metadata that
        // updateMetadata sets, so it must have run for the current item. The builder's state codes
        // (1, 2, 4) differ from recordState. Dismissing the notification sends a stop media button
        // event.
        MediaMetadataCompat metadata = mediaSession.getController().getMetadata();
        MediaDescriptionCompat description = null;
        if (metadata != null) {
            description = metadata.getDescription();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createMediaChannel();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MediaChannel")
                .setContentTitle(description.getTitle())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(player.getContentIntent())
                .setContentText(description.getSubtitle())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(1)
                .setSmallIcon(NotificationIcons.smallIcon);
        // Paused (2): the first action is Play, which sends a play/pause media button event while
        // the isRecording field is true and otherwise opens the player's content intent; Stop
        // follows. Playing (4) shows Pause and Stop.
        switch (state) {
            case 2:
                if (isRecording) {
                    builder.addAction(new NotificationCompat.Action(NotificationIcons.smallIcon, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
                } else {
                    builder.addAction(new NotificationCompat.Action(NotificationIcons.smallIcon, "Play", player.getContentIntent()));
                }
                builder.addAction(new NotificationCompat.Action(NotificationIcons.stopIcon, "stop", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)));
                break;
            case 4:
                builder.addAction(new NotificationCompat.Action(NotificationIcons.pauseIcon, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
                builder.addAction(new NotificationCompat.Action(NotificationIcons.stopIcon, "stop", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)));
                break;
            // Stopped (1): the only action restarts this service with the playback.start action
            // and the current item's path, title and subtitle, which onStartCommand turns into a
            // new playback request; the icon extra is not read there.
            case 1:
                Intent intent = new Intent(this, getClass());
                intent.setAction("recorderservice.playback.start");
                intent.putExtra("filePath", player.getCurrentSourceId());
                intent.putExtra("title", player.getCurrentTitle());
                intent.putExtra("subtitle", player.getCurrentSubtitle());
                intent.putExtra("icon", player.getCurrentIcon());
                builder.addAction(new NotificationCompat.Action(NotificationIcons.smallIcon, "Play", PendingIntent.getService(this, 112233, intent, PendingIntent.FLAG_IMMUTABLE)));
        }
        MediaStyle mediaStyle = new MediaStyle().setMediaSession(mediaSession.getSessionToken());
        // Compact view indices point at the actions added above: the single action when stopped,
        // otherwise the first two.
        if (state == 1) {
            mediaStyle.setShowActionsInCompactView(0);
        } else {
            mediaStyle.setShowActionsInCompactView(0, 1);
        }
        builder.setStyle(mediaStyle);
        return builder;
    }

    /**
     * Leaves callHandler null when no class was registered or instantiation throws; the failure is
     * only logged.
     */
    private void createCallHandlerInstance() {
        if (callHandlerClass != null) {
            try {
                callHandler = callHandlerClass.newInstance();
            } catch (Exception e) {
                Log.e("MediaService", "Failed to create handler", e);
            }
        }
    }

    /**
     * Builds the session with MediaButtonReceiver as its media button target, routes its callbacks
     * to mediaSessionCallback and publishes its token to browser clients; called only in modes
     * that include playback.
     */
    private void setupMediaSession() {
        ComponentName mediaButtonReceiverComponentName = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiverComponentName, null);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(getApplicationContext(), MediaButtonReceiver.class);
        // Immutable broadcast so media button presses reach MediaButtonReceiver, which forwards
        // them into this service.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(pendingIntent);
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setActive(true);
    }

    /**
     * Posts the paused playback notification (builder state 2) as the foreground notification with
     * id 112233; updatePlaybackState uses it for state 4 without refreshing metadata, so the
     * earlier metadata stays shown.
     */
    private void startRecordForeground() {
        NotificationCompat.Builder builder = buildPlaybackNotification(2);
        if (builder == null) {
            return;
        }
        startForeground(112233, builder.build());
        isForeground = true;
    }

    private void registerNoisyReceiver() {
        IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, noisyIntentFilter);
    }

    /**
     * Instantiates pendingIntentProvider from its registered class; on failure it stays null and
     * playback requests carry no content intent.
     */
    private void createCallHandler() {
        if (pendingIntentProviderClass != null) {
            try {
                pendingIntentProvider = pendingIntentProviderClass.newInstance();
            } catch (Exception e) {
                Log.e("MediaService", "Failed to create handler", e);
            }
        }
    }

    /**
     * Metadata is refreshed first because buildPlaybackNotification reads it back through the
     * session controller.
     */
    private void startPlaybackForeground() {
        updateMetadata();
        NotificationCompat.Builder builder = buildPlaybackNotification(4);
        if (builder == null) {
            return;
        }
        startForeground(112233, builder.build());
        isForeground = true;
    }

    /**
     * Copies the current item's icon, title, subtitle and duration into the session, where
     * controllers and the playback notification read them.
     */
    private void updateMetadata() {
        Bitmap icon = player.getCurrentIcon();
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, player.getCurrentTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, player.getCurrentSubtitle())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getInfo().getDuration())
                .build();
        mediaSession.setMetadata(metadata);
    }

    /**
     * Creates the recording handler and attaches it to this service; onCreate calls this before
     * RecorderEngine.init, so the recorder receives the handler, or null if creation failed.
     */
    private void createRecordingHandlerInstance() {
        if (recordingHandlerClass != null) {
            try {
                recordingHandler = recordingHandlerClass.newInstance();
                recordingHandler.attach(this);
            } catch (Exception e) {
                Log.e("MediaService", "Failed to create handler", e);
            }
        }

    }

    /**
     * Raw Class values go into typed static fields unchecked, so a class of the wrong type only
     * shows up in onCreate, where the resulting exception is caught and logged. The values are
     * shared by all instances of the service.
     */
    public static void setHandlerClasses(Class recordingHandlerClass, Class callHandlerClass, Class pendingIntentProviderClass) {
        MediaService.recordingHandlerClass = recordingHandlerClass;
        MediaService.callHandlerClass = callHandlerClass;
        MediaService.pendingIntentProviderClass = pendingIntentProviderClass;
    }

    /**
     * Uses hasActiveRecorder as the current state to choose between resume and pause, then
     * recomputes recordState so notification and listeners follow; reached through
     * pauseRecordingAsync on the executor.
     */
    private void toggleRecordPause() {
        if (recorder.hasActiveRecorder()) {
            recorder.resume();
        } else {
            recorder.pause();
        }
        refreshPlaybackState();
    }

    /**
     * Sends the numeric recordState to the registered callback, if any.
     */
    private void notifyListener() {
        if (playbackCallback != null) {
            playbackCallback.onStateChanged(recordState);
        }
    }

    /**
     * Cancels the playback notification with id 112233 and clears isForeground, provided
     * buildPlaybackNotification(1) yields a builder.
     */
    private void dismissNotification(boolean removeFromAdded) {
        NotificationCompat.Builder builder = buildPlaybackNotification(1);
        if (builder == null) {
            return;
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(112233);
        isForeground = false;
    }

    /**
     * updatePlayback schedules the next tick itself, forming a 100 ms poll that ends once the
     * player stops playing.
     */
    private void schedulePlaybackUpdate() {
        try {
            playbackUpdateTask = executor.schedule(updatePlaybackTask, 100L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            Log.e("MediaService", "Failed to update playback", e);
        }
    }

    /**
     * The same 100 ms chain for recording progress through reportProgress; it shares
     * playbackUpdateTask with the playback poll, so only the latest of the two is tracked.
     */
    private void scheduleProgressReport() {
        try {
            playbackUpdateTask = executor.schedule(() -> onScheduledProgress(), 100L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            Log.e("MediaService", "Failed to update playback", e);
        }
    }

    /**
     * While playing the session offers pause and stop, in any other state play and stop, with the
     * play/pause toggle in both. Position is unknown and speed 0, so controllers show no moving
     * progress.
     */
    private void setPlaybackState(int state) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP);
        } else {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP);
        }
        stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Returns at once if a recording is running. Otherwise the service is started, as a foreground
     * service on O and later, and the queued task stops playback, goes foreground with the record
     * notification, starts the recording, recomputes state and starts the progress chain.
     */
    void startRecordingCall(RecordingCallInfo info) {
        if (recorder.isRecording()) {
            return;
        }
        startServiceCompat();
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.stop();
                }
                startForegroundNotification();
                recorder.startRecording(info);
                refreshPlaybackState();
                reportProgress();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Queues a state recomputation behind work already on the executor, so it sees the outcome of
     * commands submitted earlier.
     */
    private void scheduleRefresh() {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                refreshPlaybackState();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    private void refreshPlaybackState() {
        updatePlaybackState(false);
    }

    /**
     * While recording, the foreground state is dropped first so the record notification (id 234)
     * is rebuilt with recording content; otherwise it is posted only when the service is not
     * foreground yet, so a playing service keeps notification 112233.
     */
    private void startForegroundNotification() {
        if (isRecording()) {
            clearForeground();
        }
        if (!isForeground) {
            startForeground(234, buildRecordNotification(isRecording()).build());
            isForeground = true;
        }
    }

    /**
     * The recording handler's builder wins when non-null; otherwise the default layout gets
     * "Recording" or "Ready to record" and the matching small icon. The chosen builder is also
     * kept in notificationBuilder.
     */
    protected NotificationCompat.Builder buildRecordNotification(boolean isRecording) {
        notificationBuilder = recordingHandler.buildNotification(isRecording);
        if (notificationBuilder != null) {
            return notificationBuilder;
        }
        notificationBuilder = buildRecordingNotification();
        notificationBuilder.setContentText(isRecording ? "Recording" : "Ready to record");
        notificationBuilder.setSmallIcon(isRecording ? NotificationIcons.recordingIcon : NotificationIcons.readyIcon);
        return notificationBuilder;
    }

    /**
     * On O and later the start goes through startForegroundService, after which the service has to
     * call startForeground promptly; each caller follows with startForegroundNotification.
     */
    private void startServiceCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, MediaService.class));
        } else {
            startService(new Intent(this, MediaService.class));
        }
    }

    /**
     * Format 1 maps to amr, 2 to aac and 3 to m4a; any other value, such as 0 or a negative
     * number, falls back to wav.
     */
    public static String getFileExtension(int recordAudioFormat) {
        switch (recordAudioFormat) {
            case 2:
                return "aac";
            case 1:
                return "amr";
            case 3:
                return "m4a";
            default:
                return "wav";
        }
    }

    // true for playing (3) and playback paused (4)
    private boolean isActiveState(int state) {
        return state == 3 || state == 4;
    }

    /**
     * Modes 0 and 2 include playback and modes 0 and 1 include recording, so mode 0 enables both
     * engines.
     */
    private boolean isPlaybackMode() {
        return mode == 2 || mode == 0;
    }

    private boolean isRecordMode() {
        return mode == 1 || mode == 0;
    }

    private void onScheduledProgress() {
        reportProgress();
    }

    /**
     * Handed out by onBind so in-process clients can call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        MediaService getService() {
            return MediaService.this;
        }
    }

    /**
     * Called by the overlay's record button; toggles the recorder on the executor, then recomputes
     * state, which also redraws the overlay button.
     */
    void resumeRecording() {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                recorder.toggle();
                refreshPlaybackState();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Both this and isPlaying report false when no player exists, as in record-only mode.
     */
    public boolean isPaused() {
        return player != null && player.isPaused();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public CallInfo getAudioInfo() {
        return currentCall;
    }

    /**
     * Only this app's own package gets a browse root; any other caller receives null, which the
     * browser framework treats as a refused connection.
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(AppStrings.appName), null);
        }
        return null;
    }

    public RecordButtonOverlay getRecordButtonOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (recordButtonOverlay == null) {
                recordButtonOverlay = new RecordButtonOverlay();
            }
            return recordButtonOverlay;
        }
        return null;
    }

    /**
     * false when no recorder exists, as in play-only mode.
     */
    boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * The recorder's duration, or 0 without a recorder; this is the value sent by reportProgress.
     */
    public long getRecordingPosition() {
        if (recorder != null) {
            return recorder.getDuration();
        }
        return 0;
    }

    @Override
    public void onLoadChildren(String parentId, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The root has no browsable children, so null is sent as the result.
        result.sendResult(null);
    }

    /**
     * With nothing recording, the foreground notification is removed at once; otherwise stop and
     * refresh are queued so they run after earlier recorder commands.
     */
    void stopRecording() {
        if (!recorder.isRecording()) {
            stopForegroundNotification(true);
            return;
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                recorder.stopRecording();
                refreshPlaybackState();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * One tick of the playback poll: while playing, sends PlaybackInfo to an active callback and
     * schedules the next tick. Once not playing, nothing is scheduled and the chain ends; an
     * IllegalStateException from the player also ends it.
     */
    public void updatePlayback() {
        if (player != null && player.isPlaying()) {
            try {
                PlaybackInfo info = player.getInfo();
                if (playbackCallback != null && playbackCallback.isActive()) {
                    playbackCallback.onProgress(info);
                }
                schedulePlaybackUpdate();
            } catch (IllegalStateException e) {
                Log.e("MediaService", "Playback is no more!!");
            }
        }
    }

    void onFocusLost() {
        stopPlayback(false);
    }

    /**
     * Same shape as stopRecording: no recording removes the foreground notification, otherwise the
     * pause toggle is queued behind earlier commands.
     */
    void pauseRecordingAsync() {
        if (!recorder.isRecording()) {
            stopForegroundNotification(true);
        } else {
            executor.schedule(() -> toggleRecordPause(), 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Shows the overlay only during a call and only once the overlay object exists, which
     * getRecordButtonOverlay creates on M and later.
     */
    public void showRecordButton() {
        if (recordButtonOverlay != null && inCall) {
            recordButtonOverlay.addOverlay();
        }
    }

    /**
     * Wraps the intent's filePath, title and subtitle extras in a PlayItem; missing extras come
     * through as null, the icon is always null and the content intent is requested from
     * pendingIntentProvider on each call. The result is never null.
     */
    public PlayItem createPlaybackRequest(Intent intent) {
        final String filePath = intent.getStringExtra("filePath");
        final String title = intent.getStringExtra("title");
        final String subtitle = intent.getStringExtra("subtitle");
        return new PlayItem() {

            @Override
            public PendingIntent getContentIntent() {
                if (pendingIntentProvider != null) {
                    return pendingIntentProvider.createPendingIntent(MediaService.this);
                }
                return null;
            }

            @Override
            public String getFilePath() {
                return filePath;
            }

            @Override
            public Bitmap getIcon() {
                return null;
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getSubtitle() {
                return subtitle;
            }
        };
    }

    /**
     * Floating record button drawn over other apps during calls, added lazily by addOverlay,
     * removed by its close button or hideRecordButton, and kept in step with recording by
     * updateRecordButtonIcon. added mirrors whether the view is attached to the window manager.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private class RecordButtonOverlay {
        private View overlayView;
        private ImageView recordButton;
        private android.view.WindowManager.LayoutParams layoutParams;
        private boolean added = false;

        /**
         * The button is always disabled here; the next updatePlaybackState enables it when nothing
         * is recording, which is why the call-started path refreshes state after showing it.
         */
        private void addOverlay() {
            if (recordButton == null) {
                initRecordButton();
            }
            if (!added) {
                WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                // A failed add is logged and added stays false, so a later call tries again.
                try {
                    windowManager.addView(overlayView, layoutParams);
                    added = true;
                } catch (WindowManager.BadTokenException e) {
                    logOverlayError(windowManager, e);
                } catch (SecurityException e) {
                    logOverlayError(windowManager, e);
                }
            }
            recordButton.setEnabled(false);
        }

        /**
         * Removes the view after a failed add in case it was partly attached;
         * IllegalArgumentException means it never was.
         */
        private void logOverlayError(WindowManager windowManager, Exception e) {
            Log.e("MediaService", "Failed to add screen overlay", e);
            try {
                windowManager.removeView(overlayView);
            } catch (IllegalArgumentException ix) {
                Log.i("MediaService", "Probably not added before", ix);
            }
        }

        /**
         * Inflates the layout and wires the close button to removeOverlay and the record button to
         * resumeRecording. The window is APPLICATION_OVERLAY on O and later, TYPE_PHONE before,
         * not focusable and not touch-modal, so keys and touches outside it reach the app beneath;
         * it is pinned top-left.
         */
        private void initRecordButton() {
            Log.d("MediaService", "initRecordButton");
            LayoutInflater inflater = getSystemService(LayoutInflater.class);
            overlayView = inflater.inflate(Layouts.overlayLayout, null);
            recordButton = overlayView.findViewById(Ids.overlayIcon);
            ImageView closeButton = overlayView.findViewById(Ids.overlayButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeOverlay();
                }
            });
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resumeRecording();
                }
            });
            added = false;
        }

        /**
         * Uses removeViewImmediate; added is cleared even when the window manager reports the view
         * as not attached.
         */
        private void removeOverlay() {
            Log.d("MediaService", "removeRecordButtonView");
            if (added) {
                WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                try {
                    windowManager.removeViewImmediate(overlayView);
                } catch (IllegalArgumentException e) {
                    Log.d("MediaService", "Failed to remove on top record button");
                }
                added = false;
            }
        }

        /**
         * The button takes taps only while nothing is recording, and a tap calls resumeRecording.
         */
        private void updateRecordButtonIcon(boolean isRecording) {
            if (recordButton != null && added) {
                if (isRecording) {
                    recordButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), NotificationIcons.recordingIcon));
                } else {
                    recordButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), NotificationIcons.readyIcon));
                }
                recordButton.setEnabled(!isRecording);
            }
        }
    }

    public void hideRecordButton() {
        if (recordButtonOverlay != null) {
            recordButtonOverlay.removeOverlay();
        }
    }

    /**
     * Ignored during a recording, checked when submitting and again on the executor, since a
     * recording may start in between. A rejected submission, for example after onDestroy shut the
     * executor down, is only logged.
     */
    void pausePlayback() {
        if (isRecording()) {
            return;
        }
        try {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    if (isRecording()) {
                        return;
                    }
                    player.pause();
                    refreshPlaybackState();
                }
            }, 0, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            Log.e("MediaService", "Failed to pause playback", e);
        }
    }

    /**
     * Needs focus to be granted; the poll restarts only if player.resume returns true, and an
     * IOException drops the foreground state.
     */
    public void resumePlayback() {
        if (isRecording()) {
            return;
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (isRecording()) {
                    return;
                }
                try {
                    if (!requestFocus()) {
                        return;
                    }
                    if (player.resume()) {
                        schedulePlaybackUpdate();
                    }
                    refreshPlaybackState();
                } catch (IOException e) {
                    clearForeground();
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * On the executor: take focus, start the service, go foreground before player.play to meet the
     * O start rule, play, start the poll, then refresh. The record notification posted first is
     * replaced by notification 112233 once the refresh sees state 3.
     */
    public void startPlayback(final PlayItem item) {
        if (isRecording()) {
            return;
        }
        try {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    if (isRecording()) {
                        return;
                    }
                    try {
                        if (!requestFocus()) {
                            return;
                        }
                        startServiceCompat();
                        startForegroundNotification();
                        player.play(item);
                        schedulePlaybackUpdate();
                        refreshPlaybackState();
                    } catch (IOException e) {
                        clearForeground();
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            Log.e("MediaService", "Failed to start playback", e);
        }
    }

    /**
     * Runs only while playing; keepService is passed to updatePlaybackState as backup, and the
     * foreground notification is removed only when stopOnFinish is set and keepService is false.
     */
    void stopPlayback(final boolean keepService) {
        if (!isPlaying()) {
            return;
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (!isPlaying()) {
                    return;
                }
                stopForegroundNotification(stopOnFinish && !keepService);
                player.stop();
                updatePlaybackState(keepService);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Ignored unless playing. Permanent loss stops and transient loss pauses; gain and duckable
     * loss change nothing, so playback paused by a transient loss does not resume by itself.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (player == null || !player.isPlaying()) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                onFocusLost();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    /**
     * Recomputes state; if the player now reports 0, updatePlaybackState may stop the service.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("MediaService", "onCompletion");
        updatePlaybackState(false);
    }

    /**
     * The executor comes first because every command uses it. The handler instances must exist
     * before the engines, since the recorder gets recordingHandler and the player gets
     * callHandler. Media session and noisy receiver are set up only in modes that include
     * playback.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1);
        }
        createRecordingHandlerInstance();
        createCallHandlerInstance();
        if (isRecordMode()) {
            if (recorder == null) {
                recorder = new RecorderEngine(this);
                recorder.init(recordingHandler);
            }
            recorder.setSource(this);
        }
        if (isPlaybackMode()) {
            createCallHandler();
            if (player == null) {
                player = new PlayerEngine(this);
                player.setCallback(callHandler);
            }
            player.setCompletionListener(this);
        }
        // Relies on the recorder, so messages are only expected in modes that create one.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                recorder.handleMessage(msg);
                super.handleMessage(msg);
            }
        };
        if (isPlaybackMode()) {
            setupMediaSession();
            registerNoisyReceiver();
        }
    }

    /**
     * Shuts the executor down and waits up to 5 seconds so queued commands can finish before focus
     * is abandoned and the session released; an interrupt is only logged.
     */
    @Override
    public void onDestroy() {
        clearForeground();
        isForeground = false;
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e("MediaService", "Failed to wait for termination", e);
        }
        if (recordingHandler != null) {
            recordingHandler.detach();
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
        unregisterReceiver(becomingNoisyReceiver);
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Dispatches on the intent's action: call start and stop, playback start, and pause or stop
     * from the record notification. The same intent is then offered to the media session.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action == null) {
                // With no action, as from startServiceCompat, the service goes foreground with the
                // record notification unless the player is playing or paused, and queues a
                // refresh; outside a call a refresh to state 0 then calls stopSelf.
                if (!isPlaying() && !isPaused()) {
                    startForegroundNotification();
                    scheduleRefresh();
                }
            } else {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (action.equals("recorderservice.call.started")) {
                    // Called for its side effect of creating the overlay object on M and later;
                    // the returned value is not needed here.
                    getRecordButtonOverlay();
                    CallInfo call = (CallInfo) intent.getSerializableExtra("call");
                    currentCall = call;
                    inCall = true;
                    String number = recordingHandler.resolveCallPath(call);
                    // Either the record_button or the record_calls preference puts the service in
                    // the foreground right away.
                    if (preferences.getBoolean("record_button", false) || preferences.getBoolean("record_calls", false)) {
                        startForegroundNotification();
                    }
                    // Automatic recording needs record_calls and a non-empty path from
                    // resolveCallPath, which keys the new session.
                    if (preferences.getBoolean("record_calls", false) && number != null && number.length() > 0) {
                        startRecordingCall(recorder.createSession(number, call));
                    }
                    if (preferences.getBoolean("record_button", false)) {
                        showRecordButton();
                    }
                    refreshPlaybackState();
                } else if (action.equals("recorderservice.call.stoped")) {
                    inCall = false;
                    hideRecordButton();
                    stopRecording();
                    // The stop held back during the call comes after any queued stop of the recording.
                    scheduleRefresh();
                    // commit writes synchronously, so the cleared flag is stored before this
                    // method returns.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("access_recording", false).commit();
                } else if (action.equals("recorderservice.playback.start")) {
                    PlayItem playbackRequest = createPlaybackRequest(intent);
                    if (playbackRequest != null) {
                        startPlayback(playbackRequest);
                    }
                } else if (action.equals("recorderservice.record.pause")) {
                    pauseRecordingAsync();
                } else if (action.equals("recorderservice.record.stop")) {
                    stopRecording();
                }
            }
        } else if (!isPlaying() && !isPaused()) {
            // A null intent is handled the same way as one without an action.
            startForegroundNotification();
            scheduleRefresh();
        }
        // Every intent, null included, is offered to the media session, which acts only on media
        // button intents.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Pushes the current state at once and, if playing, a progress update plus another poll tick.
     */
    public void setPlaybackCallback(PlaybackCallback callback) {
        playbackCallback = callback;
        notifyListener();
        updatePlayback();
    }

    /**
     * Starts progress reports at once if a recording is running.
     */
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
        reportProgress();
    }

    /**
     * Runs only while a listener is set and a recording is running; each report schedules the
     * next, so progress arrives every 100 ms until recording stops.
     */
    public void reportProgress() {
        if (progressListener != null && recorder.isRecording()) {
            progressListener.onProgress(getRecordingPosition());
            scheduleProgressReport();
        }
    }

    /**
     * Default record notification with a custom layout whose pause and stop buttons send
     * record.pause and record.stop back to this service.
     */
    NotificationCompat.Builder buildRecordingNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createRecordChannel();
        }
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), Layouts.notificationLayout);
        Intent pause = new Intent(this, MediaService.class);
        pause.setAction("recorderservice.record.pause");
        // Pause and stop share request code 7001 but carry different actions, so they stay
        // separate PendingIntents instead of replacing each other.
        PendingIntent pendingPause = PendingIntent.getService(this, 7001, pause, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationLayout.setOnClickPendingIntent(Ids.pauseButton, pendingPause);
        if (recordState == 2) {
            notificationLayout.setImageViewResource(Ids.pauseButton, NotificationIcons.pausedIcon);
        }
        Intent stop = new Intent(this, MediaService.class);
        stop.setAction("recorderservice.record.stop");
        PendingIntent pendingStop = PendingIntent.getService(this, 7001, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationLayout.setOnClickPendingIntent(Ids.stopButton, pendingStop);
        // The recording handler's info fills title, subtitle and icon; without it the layout keeps
        // its own content.
        RecordInfo info = recordingHandler.getRecordInfo();
        if (info != null) {
            notificationLayout.setTextViewText(Ids.titleView, info.getTitle());
            notificationLayout.setTextViewText(Ids.subtitleView, info.getSubtitle());
            notificationLayout.setImageViewResource(Ids.iconView, info.getIconResource());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "RecordChannel");
        builder.setCustomContentView(notificationLayout);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon);
        builder.setLargeIcon(icon);
        builder.setSmallIcon(NotificationIcons.recordingIcon);
        // Tapping the notification opens the app's launcher activity when the package has one.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName);
        if (intent != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }
        return builder;
    }
}
