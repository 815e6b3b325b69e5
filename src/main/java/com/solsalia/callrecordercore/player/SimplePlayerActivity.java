package com.solsalia.callrecordercore.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solsalia.audio.common.AudioInfo;
import com.solsalia.audio.editui.AudioSeekBar;
import com.solsalia.audioservice.coverter.ConverterService;
import com.solsalia.audioservice.player.PlayerService;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecorderpro.R;

import app.playerapi.PlayItem;
import app.playerapi.PlaybackCallback;
import app.playerapi.PlaybackInfo;
import app.playerapi.PlaybackProfile;
import app.playerapi.PlayerAdapter;
import app.playerservice.PlayerServiceConnection;
import app.recordings.ShareController;
import ui.player.PlayerHost;
import ui.player.VolumeObserver;

/**
 * The player screen of one recording, opened with the extras of AppSettings.putRecordingExtras. It
 * plays the file through PlayerService, shows position and duration on a seek bar that also marks
 * the range of a clip (cut and shared through ShareController), pauses, stops, sets the volume
 * (above the stream maximum: the player's boost), adds bookmarks, and pages the contact photo, the
 * bookmarks and the comments. With the simple audio player (any "audio-player-impl" but
 * "player-custom") the screen closes when playback stops.
 */
public class SimplePlayerActivity extends AppCompatActivity implements PlayerHost, PlaybackCallback {

    /** Volume steps above the stream maximum, each 1 dB of boost. */
    private static final int BOOST_STEPS = 10;

    private final PlayerServiceConnection playerConnection = new PlayerServiceConnection();
    private ConverterService.ConverterBinder converterBinder = null;
    private final ServiceConnection converterConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            converterBinder = (ConverterService.ConverterBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            converterBinder = null;
        }
    };

    private int recordingId;
    private String filePath;
    private String name;
    private int recordingType;
    private boolean closeOnStop;
    private RecordingEntry entry;
    private Bitmap photo;

    /** The item was handed to the service (once per screen). */
    private boolean requested = false;
    /** The service has played this item, so a stop now ends it. */
    private boolean started = false;
    private boolean visible = false;
    private boolean tracking = false;

    private AudioSeekBar audioSeekBar;
    private SeekBar seekBar;
    private TextView positionView;
    private TextView durationView;
    private Button playPauseButton;
    private SeekBar volumeBar;
    private AudioManager audioManager;
    private VolumeObserver volumeObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        recordingId = intent.getIntExtra("id", -1);
        String contactKey = intent.getStringExtra("contactkey");
        filePath = intent.getStringExtra("filepath");
        name = intent.getStringExtra("name");
        boolean isClip = intent.getBooleanExtra("is_clip", false);
        recordingType = isClip ? 1 : 0;
        closeOnStop = !"player-custom".equals(AppSettings.getStringSetting(this, "audio-player-impl", ""));

        setTitle(name);
        entry = loadEntry(isClip);
        if (entry != null) {
            toolbar.setSubtitle(entry.getFullDateTime());
        }
        if (contactKey != null && !contactKey.isEmpty()) {
            photo = RecordingEntry.loadContactPhoto(contactKey, this, getResources().getDisplayMetrics().widthPixels);
        }

        ViewPager pager = findViewById(R.id.playerPager);
        pager.setAdapter(new PlayerPagerAdapter(this, getSupportFragmentManager(), entry));
        ((TabLayout) findViewById(R.id.playerTabs)).setupWithViewPager(pager);

        audioSeekBar = findViewById(R.id.playerSeekBar);
        seekBar = audioSeekBar.getSeekBar();
        positionView = findViewById(R.id.positionTextView);
        durationView = findViewById(R.id.durationTextView);
        showDuration(intent.getIntExtra("duration", 0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                positionView.setText(AppSettings.formatDurationHms(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                tracking = false;
                player().seekTo(bar.getProgress());
            }
        });

        playPauseButton = findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(v -> player().play(playItem()));
        findViewById(R.id.stopButton).setOnClickListener(v -> player().stop());
        findViewById(R.id.bookmarkButton).setOnClickListener(v -> addBookmark());
        findViewById(R.id.rangeButton).setOnClickListener(v -> audioSeekBar.setRangeFromProgress());
        findViewById(R.id.clearRangeButton).setOnClickListener(v -> audioSeekBar.clearRange());
        findViewById(R.id.shareClipButton).setOnClickListener(v -> shareClip());

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        final int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeBar = findViewById(R.id.volumeSeekBar);
        volumeBar.setMax(streamMax + BOOST_STEPS);
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) return;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(progress, streamMax), 0);
                player().setVolume(Math.max(progress - streamMax, 0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        volumeObserver = new VolumeObserver(this, new Handler(Looper.getMainLooper()));
    }

    private RecordingEntry loadEntry(boolean isClip) {
        CallDatabase database = CallDatabase.open(this, isClip);
        database.openReadable();
        try {
            RecordingEntry recording = database.getById(recordingId);
            if (recording != null) {
                recording.resolveDisplayName(this);
            }
            return recording;
        } finally {
            database.close();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        playerConnection.setListener(this);
        bindService(new Intent(this, PlayerService.class), playerConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, ConverterService.class), converterConnection, BIND_AUTO_CREATE);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    @Override
    protected void onStop() {
        visible = false;
        getContentResolver().unregisterContentObserver(volumeObserver);
        playerConnection.setListener(null);
        unbindService(playerConnection);
        unbindService(converterConnection);
        converterBinder = null;
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private PlayerAdapter player() {
        return playerConnection.getPlayerAdapter();
    }

    private PlayItem playItem() {
        Intent reopen = new Intent(getIntent()).setClass(this, getClass());
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 112244, reopen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final String subtitle = entry != null ? entry.getFullDateTime() : "";
        return new PlayItem() {
            @Override
            public String getFilePath() {
                return filePath;
            }

            @Override
            public PendingIntent getContentIntent() {
                return contentIntent;
            }

            @Override
            public Bitmap getIcon() {
                return photo;
            }

            @Override
            public String getTitle() {
                return name;
            }

            @Override
            public String getSubtitle() {
                return subtitle;
            }
        };
    }

    // PlaybackCallback: the service calls these from its own thread, and once when bound.

    @Override
    public void onStateChanged(final int state) {
        runOnUiThread(() -> showState(state));
    }

    @Override
    public boolean isActive() {
        return visible;
    }

    @Override
    public void onProgress(final PlaybackInfo info) {
        runOnUiThread(() -> {
            showDuration((int) info.getDuration());
            if (!tracking) {
                seekBar.setProgress((int) info.getPosition());
            }
        });
    }

    /**
     * The first report comes when the service is bound: unless it is already playing this file
     * (reopened from its notification), the item is played now. States: 0 stopped, 1 playing,
     * 2 paused.
     */
    private void showState(int state) {
        if (!requested) {
            requested = true;
            PlayerAdapter player = player();
            player.setProfile(new PlaybackProfile(true, closeOnStop));
            player.setCloseOnStop(closeOnStop);
            if (state == 0 || filePath == null || !filePath.equals(player.getTitle())) {
                player.enqueue(playItem());
                return;
            }
        }
        playPauseButton.setText(state == 1 ? R.string.pause : R.string.play);
        if (state != 0) {
            started = true;
        } else if (started && closeOnStop) {
            finish();
        }
    }

    private void showDuration(int duration) {
        if (duration > 0 && seekBar.getMax() != duration) {
            seekBar.setMax(duration);
            audioSeekBar.setAudioInfo(new AudioInfo(duration));
            durationView.setText(AppSettings.formatDurationHms(duration));
        }
    }

    private void addBookmark() {
        int position = player().getPosition();
        CallDatabase database = new CallDatabase(this);
        database.openWritable();
        try {
            if (!database.hasBookmarkAt(recordingId, recordingType, position)) {
                database.addBookmark(recordingId, recordingType, position);
            }
        } finally {
            database.close();
        }
        BookmarksFragment page = null;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BookmarksFragment) page = (BookmarksFragment) fragment;
        }
        if (page != null && page.isResumed()) {
            page.refreshBookmarks(true);
        } else {
            PlayerPagerAdapter.refreshPending = true;
        }
    }

    private void shareClip() {
        int start = audioSeekBar.getRangeStart();
        int end = audioSeekBar.getRangeEnd();
        if (entry == null || start < 0 || end < 0 || start == end) {
            Toast.makeText(this, R.string.select_clip_range, Toast.LENGTH_SHORT).show();
            return;
        }
        if (converterBinder != null) {
            new ShareController(this, entry).shareRecording(converterBinder, Math.min(start, end), Math.max(start, end), 0, 0);
        }
    }

    // PlayerHost

    @Override
    public Bitmap getPhoto() {
        return photo;
    }

    @Override
    public void setPlaybackPosition(int seconds) {
        player().seekTo(seconds * 1000);
    }

    /**
     * Told while the stream volume is below its maximum: the bar follows it and the boost is off.
     */
    @Override
    public void onVolumeChanged(boolean volumeUp) {
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        player().setVolume(0);
    }
}
