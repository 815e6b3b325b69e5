package com.solsalia.callrecordercore.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solsalia.audio.editui.AudioSeekBar;
import com.solsalia.audioservice.MediaService;
import com.solsalia.audioservice.coverter.ConverterService;
import com.solsalia.audioservice.player.PlayerService;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecordercore.ShareActivity;
import com.solsalia.callrecorderpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.recordings.AudioRecorder;
import ui.player.Bookmark;

/**
 * The player as a user reaches it: a tap on a recording in the inbox list of the main screen opens the player
 * activity, which plays the file through PlayerService (Robolectric's MediaPlayer), keeps bookmarks and notes,
 * and cuts a clip through ConverterService into ShareActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerService playerService;
    private ServiceController<ConverterService> converter;
    private String path;
    private int recordingId;

    /** AMR-NB storage format: the magic line, then frames of 20 ms (frame type 0: 13 bytes), frame i marked i. */
    public static byte[] amr(int first, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('#'); out.writeBytes("!AMR\n".getBytes());
        for (int i = first; i < first + count; i++) {
            byte[] frame = new byte[13];
            frame[0] = 0x04;
            frame[1] = (byte) i;
            out.writeBytes(frame);
        }
        return out.toByteArray();
    }

    /** A 2 s call recording as the recorder leaves it: the default format's file and its row. */
    public static int record(Application app, String number, String contact, int duration) throws Exception {
        return record(app, number, contact, duration, "");
    }

    /** The same with the file's extension as given, as a recording copied in from elsewhere may have it. */
    public static int record(Application app, String number, String contact, int duration, String extension) throws Exception {
        String file = AudioRecorder.formatFilePath(app, number, 0, extension, new Date(), false, false);
        new File(file).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(amr(0, 100));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        try {
            int id = db.insertNow("", file, number, 0, contact);
            db.updateDuration(id, duration);
            return id;
        } finally {
            db.close();
        }
    }

    /** Robolectric hands bindService a null binder unless told which service answers. */
    private <T extends Service> T bind(Class<T> type, T service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    /** The service works on its own thread and reports to the screen through the main looper. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders of the run's first test: each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppSettings.putBooleanPref(app, "user_agree_to_terms", true);
        recordingId = record(app, "5551234", "Alice", 2000);
        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        path = db.getById(recordingId).getFilePath();
        db.close();
        bind(MediaService.class, Robolectric.buildService(MediaService.class).create().get());
        playerService = bind(PlayerService.class, Robolectric.buildService(PlayerService.class).create().get());
        converter = Robolectric.buildService(ConverterService.class).create();
        bind(ConverterService.class, converter.get());
    }

    /** A tap on the recording's row in the inbox opens the player screen, which starts playing. */
    private ActivityController<? extends Activity> openFromList(ActivityController<MainActivity> main) throws Exception {
        RecyclerView list = main.get().findViewById(R.id.recordingList);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<? extends Activity> player = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        TextView playPause = player.get().findViewById(R.id.playPauseButton);
        await("playing", () -> playerService.isReady() && "Pause".contentEquals(playPause.getText()));
        return player;
    }

    private void pause(Activity player) throws InterruptedException {
        TextView playPause = player.findViewById(R.id.playPauseButton);
        playPause.performClick();
        await("paused", () -> playerService.isPrepared() && "Play".contentEquals(playPause.getText()));
    }

    /** Seeks as a drag of the seek bar does. */
    private void seekTo(Activity player, int ms) throws InterruptedException {
        SeekBar bar = ((AudioSeekBar) player.findViewById(R.id.playerSeekBar)).getSeekBar();
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        listener.onStopTrackingTouch(bar);
        await("at " + ms, () -> playerService.getPosition() == ms);
        // Positions the service read before the seek may still be on their way to the screen.
        Thread.sleep(150);
        ShadowLooper.idleMainLooper();
        assertEquals(ms, bar.getProgress());
    }

    /** The recording's row, as the list holds it. */
    private RecordingEntry entry(int id) {
        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        RecordingEntry entry = db.getById(id);
        db.close();
        return entry;
    }

    /** Opens the player screen for the row, as a tap on it in the list does. */
    private Activity openRecording(RecordingEntry entry) throws Exception {
        AppSettings.playRecordingItem(app, entry);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Marks 0.5 s to 1.5 s, shares that range and returns the share screen once the clip is made. */
    private ShareActivity cutClip(Activity player) throws Exception {
        pause(player);
        seekTo(player, 500);
        player.findViewById(R.id.rangeButton).performClick();
        seekTo(player, 1500);
        player.findViewById(R.id.rangeButton).performClick();
        player.findViewById(R.id.shareClipButton).performClick();

        Intent convert;
        do {
            convert = shadowOf(app).getNextStartedService();
        } while (!"converterservice.convert".equals(convert.getAction()));
        converter.withIntent(convert).startCommand(0, 1);
        Intent result = shadowOf(player).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, result).setup().get();
        await("converted", () -> share.findViewById(R.id.shareButton).getVisibility() == View.VISIBLE);
        return share;
    }

    /** A tap on Share: the file the chooser offers, or null when no chooser opened. */
    private Uri sharedStream(ShareActivity share) {
        share.findViewById(R.id.shareButton).performClick();
        Intent chooser;
        do {
            chooser = shadowOf(app).getNextStartedActivity();
        } while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        return chooser == null ? null : ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void playsTheTappedRecording_pausesResumesSeeks_andStopClosesInSimpleMode() throws Exception {
        AppSettings.putStringPref(app, "audio-player-impl", "player-simple");
        Activity player = openFromList(Robolectric.buildActivity(MainActivity.class).setup()).get();
        assertEquals(path, playerService.getCurrentFilePath());
        pause(player);
        seekTo(player, 1500);
        assertEquals("0:01", ((TextView) player.findViewById(R.id.positionTextView)).getText().toString());
        TextView playPause = player.findViewById(R.id.playPauseButton);
        playPause.performClick();
        await("resumed", () -> playerService.isReady() && "Pause".contentEquals(playPause.getText()));
        assertEquals(1500, playerService.getPosition());

        player.findViewById(R.id.stopButton).performClick();
        await("closed", player::isFinishing);
        assertFalse(playerService.isActive());
    }

    @Test
    public void playingAnotherRecordingReleasesThePreviousPlayer() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        openFromList(Robolectric.buildActivity(MainActivity.class).setup());
        RecordingEntry entry = entry(record(app, "5559876", "Bob", 2000));
        openRecording(entry);
        await("playing the other", () -> entry.getFilePath().equals(playerService.getCurrentFilePath()) && playerService.isReady());
        ShadowMediaPlayer first = players.stream().filter(p -> DataSource.toDataSource(path).equals(p.getDataSource())).findFirst().get();
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
    }

    @Test
    public void aRecordingWhoseFileIsGoneIsReportedStopped_afterAnotherPlayed() throws Exception {
        openFromList(Robolectric.buildActivity(MainActivity.class).setup());
        String gone = AudioRecorder.formatFilePath(app, "5559876", 0, "", new Date(), false, false);
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new FileNotFoundException(gone));
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        int id = db.insertNow("", gone, "5559876", 0, "Bob");
        db.close();
        TextView playPause = openRecording(entry(id)).findViewById(R.id.playPauseButton);
        await("stopped", () -> gone.equals(playerService.getCurrentFilePath()) && !playerService.isActive()
                && "Play".contentEquals(playPause.getText()));
    }

    /** The row of the bookmark at that time, as the list shows it. */
    private static View row(Activity player, String time) {
        RecyclerView rows = player.findViewById(R.id.bookmarks_recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (time.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.bookmarkTime)).getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void bookmarksAreListed_renamedAndDeleted() throws Exception {
        Activity player = openFromList(Robolectric.buildActivity(MainActivity.class).setup()).get();
        ((ViewPager) player.findViewById(R.id.playerPager)).setCurrentItem(1);
        pause(player);
        seekTo(player, 500);
        player.findViewById(R.id.bookmarkButton).performClick();
        seekTo(player, 1500);
        player.findViewById(R.id.bookmarkButton).performClick();
        RecyclerView rows = player.findViewById(R.id.bookmarks_recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());

        row(player, "0:01").findViewById(R.id.bookmarkEditButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.bookmark_edit)).setText("Price agreed");
        sheet.findViewById(R.id.bookmark_ok).performClick();
        ShadowLooper.idleMainLooper();
        row(player, "0:00").findViewById(R.id.bookmarkEditButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bookmark_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Price agreed", ((TextView) row(player, "0:01").findViewById(R.id.bookmarkComment)).getText().toString());
        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        List<Bookmark> stored = db.getBookmarks(recordingId, 0);
        db.close();
        assertEquals(1, stored.size());
        assertEquals("Price agreed", stored.get(0).getTitle());
        assertEquals(1500, stored.get(0).getDuration());
    }

    @Test
    public void selectedBookmarksAreDeletedTogether_andTheListKeepsTheRest() throws Exception {
        Activity player = openFromList(Robolectric.buildActivity(MainActivity.class).setup()).get();
        ((ViewPager) player.findViewById(R.id.playerPager)).setCurrentItem(1);
        pause(player);
        for (int ms : new int[]{500, 1500}) {
            seekTo(player, ms);
            player.findViewById(R.id.bookmarkButton).performClick();
        }
        row(player, "0:00").performLongClick();
        ShadowLooper.idleMainLooper();
        ArrayList<View> delete = new ArrayList<>();
        player.getWindow().getDecorView().findViewsWithText(delete, "Delete", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        delete.get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, ((RecyclerView) player.findViewById(R.id.bookmarks_recycler_view)).getAdapter().getItemCount());
        assertNotNull(row(player, "0:01"));
        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        List<Bookmark> stored = db.getBookmarks(recordingId, 0);
        db.close();
        assertEquals(1, stored.size());
        assertEquals(1500, stored.get(0).getDuration());
    }

    @Test
    public void notesEditedInThePlayerAreStoredOnLeaving_andTheListShowsTheSubject() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<? extends Activity> player = openFromList(main);
        main.pause().stop();
        ((ViewPager) player.get().findViewById(R.id.playerPager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        ((EditText) player.get().findViewById(R.id.editTextCommentSubjectFragment)).setText("Delivery date");
        ((EditText) player.get().findViewById(R.id.editTextCommentBodyFragment)).setText("Friday at nine");
        player.get().onBackPressed();
        player.pause().stop().destroy();
        main.restart().start().resume();
        ShadowLooper.idleMainLooper();

        CallDatabase db = new CallDatabase(app);
        db.openReadable();
        assertEquals("Delivery date", db.getCommentSubject(recordingId));
        assertEquals("Friday at nine", db.getComment(recordingId));
        db.close();
        RecyclerView list = main.get().findViewById(R.id.recordingList);
        assertEquals("Delivery date", ((TextView) list.getChildAt(0).findViewById(R.id.subjectText)).getText().toString());
    }

    @Test
    public void aCutRangeBecomesAClipFile_andARowInTheClips_andShareOffersIt() throws Exception {
        ShareActivity share = cutClip(openFromList(Robolectric.buildActivity(MainActivity.class).setup()).get());

        String clip = ShareActivity.getEditedDir(app) + new File(path).getName().replace(".amr", "_part_1.amr");
        assertArrayEquals(amr(25, 50), Files.readAllBytes(new File(clip).toPath()));
        CallDatabase clips = CallDatabase.open(app, true);
        clips.openReadable();
        List<RecordingEntry> rows = clips.getAllWithDuration();
        clips.close();
        assertEquals(1, rows.size());
        assertEquals(clip, rows.get(0).getFilePath());

        assertEquals(new File(clip).getName(), sharedStream(share).getLastPathSegment());

        // The Clips tab lists the clip, and a tap plays it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_menu_clips).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView clipList = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":3")
                .getView().findViewById(R.id.recordingList);
        clipList.getChildAt(0).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(play.getComponent().getClassName()).asSubclass(Activity.class), play).setup();
        await("playing the clip", () -> clip.equals(playerService.getCurrentFilePath()));
    }

    @Test
    public void aClipOfARecordingWithAnUpperCaseExtensionIsShared() throws Exception {
        Activity player = openRecording(entry(record(app, "5559876", "Bob", 2000, "AMR")));
        await("playing", playerService::isReady);
        Uri stream = sharedStream(cutClip(player));
        assertNotNull("shared", stream);
        assertTrue(stream.getLastPathSegment(), stream.getLastPathSegment().endsWith("_5559876_part_1.amr"));
    }

    @Test
    public void withTheExternalPlayerChosenATapHandsTheFileToAnotherApp() {
        AppSettings.putBooleanPref(app, "external_player", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) main.findViewById(R.id.recordingList)).getChildAt(0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getScheme());
        assertEquals(new File(path).getName(), view.getData().getLastPathSegment());
    }
}
