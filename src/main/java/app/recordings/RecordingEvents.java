/*
 * Shows the manual recording controls: a dialog with a start/stop button, a button that opens
 * comments for the newest call, and a close button. State lives in a lazily created singleton, and
 * show must run before showDialog because only show sets the resources that showDialog reads. The
 * start/stop button only sends a local broadcast; its label changes later, when setRecording is
 * called. Closing or hiding the dialog sends a sync-finished broadcast.
 */
package app.recordings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.CommentsActivity;
import com.solsalia.callrecordercore.CallRecorderService;
import com.solsalia.callrecorderpro.R;

public class RecordingEvents {

    private static RecordingEvents instance = null;

    private Context context = null;
    private Resources res = null;

    /**
     * Kept across dialogs so that a rebuilt dialog shows the right label; only setRecording
     * changes it.
     */
    private boolean recording = false;

    private Dialog dialog;

    /**
     * Static and replaced by each showDialog call, so setRecording relabels only the most recently
     * built button.
     */
    public static Button recordButton;

    private RecordingEvents() {

    }

    public static RecordingEvents getInstance() {

        if (instance == null) {
            instance = new RecordingEvents();
        }
        return instance;
    }

    public static void sendStartStopBroadcast(Context context) {
        Intent actionIntent = new Intent();
        actionIntent.setAction("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
        AppSettings.sendLocalBroadcast(context, actionIntent);
    }

    private void sendSyncFinishedBroadcast() {
        if(context==null)
            return;

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("com.solsalia.broadcast.sync.finished");
        lbm.sendBroadcast(intent);
    }

    public void show(Context context) {

        res = context.getResources();
        this.context = context;

        hide();

        // With auto recording on, show only records the context and hides any earlier dialog.
        if (!CallRecorderService.getInstance().isAutoRecordEnabled())
            showDialog(context);
    }

    public void hide() {
        if (dialog != null) {
            // The sync-finished broadcast is sent whenever a dialog has ever been built, even if
            // it is no longer showing.
            sendSyncFinishedBroadcast();
            if (dialog.isShowing())
                dialog.hide();
        }
    }


    /**
     * Reads res, which only show assigns, so calling this before any show throws a
     * NullPointerException.
     */
    public void showDialog(final Context context) {

        this.context = context;
        dialog = new Dialog(context);

        dialog.setTitle(res.getString(R.string.manual_recording));

        LinearLayout lay = new LinearLayout(context);

        lay.setOrientation(LinearLayout.VERTICAL);

        recordButton = new Button(context);
        String text;
        if (recording)
            text = res.getString(R.string.manual_recording_stop_record);
        else
            text = res.getString(R.string.manual_recording_start_record);
        recordButton.setText(text);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendStartStopBroadcast(context);
                // The flag still holds the state from before this tap, so pressing stop also sends
                // sync-finished.
                if(recording)
                    sendSyncFinishedBroadcast();
            }
        });
        lay.addView(recordButton);

        Button commentButton = new Button(context);
        commentButton.setText(res.getString(R.string.edit_comment));
        commentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent openCommentIntent = new Intent(context, CommentsActivity.class);
                CallDatabase db = new CallDatabase(context);
                db.openReadable();
                // The highest id in the call database is taken as the newest call, and its
                // comments are opened.
                int callId = db.getMaxId();
                db.close();
                openCommentIntent.putExtra("id", callId);
                // NEW_TASK lets the start succeed when the context is a service or another
                // non-Activity context.
                openCommentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppSettings.startActivitySafely(context, openCommentIntent, "ManualRecording");
                dialog.dismiss();
            }
        });
        lay.addView(commentButton);

        Button cancelButton = new Button(context);
        cancelButton.setText(res.getString(R.string.close));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendSyncFinishedBroadcast();
                dialog.dismiss();
            }
        });
        lay.addView(cancelButton);


        dialog.setContentView(lay);
        // Shown from the recording service, the dialog is the overlay controls drawn over the
        // in-call screen.
        if (!(context instanceof Activity) && AppSettings.isOreoOrLater() && Settings.canDrawOverlays(context))
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        try
        {
           dialog.show();
        }
        catch (RuntimeException e)
        {
            // A failed show is only logged; the dialog field still points at the unshown dialog,
            // so a later hide still sends sync-finished.
            AppLog.logError("ManualRecording", "Can't show dialog");
        }
    }

    public void setRecording(boolean recording) {
        this.recording = recording;

        // Before any show call there is no context, so only the flag is stored and the next dialog
        // built picks it up.
        if (context == null)
            return;

        String text;
        if (recording)
            text = context.getResources().getString(R.string.manual_recording_stop_record);
        else
            text = context.getResources().getString(R.string.manual_recording_start_record);

        if (recordButton != null)
            recordButton.setText(text);
    }
}
