/*
 * Shows and edits the subject and body text attached to one recording, reading both from the
 * recording database when the view is built or when reloadRecording switches to another entry. The
 * recording id and clip flag come from the host activity's intent, and the clip flag selects which
 * database CallDatabase.open returns. onResume snapshots the trimmed texts and onPause compares
 * against that snapshot, saving through RecordSettings only when something differs. The two text
 * fields are static, so the static getters read whichever view was built last and return an empty
 * string before any view exists.
 */
package ui.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecorderpro.R;

public class CommentsFragment extends Fragment {


    /**
     * Id of the recording being edited; 0 when the intent carries no id.
     */
    int recordingId = 0;

    private CallDatabase database = null;

    private String savedSubject = "";
    private String savedBody = "";

    public static EditText subjectField;
    private static EditText bodyField;

    private boolean isClip = false;

    /**
     * Assigned in onCreate, so it holds the most recently created instance.
     */
    public static CommentsFragment instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comments_fragment, null);
        Intent intent = getActivity().getIntent();
        recordingId = intent.getIntExtra("id", 0);
        isClip = intent.getBooleanExtra("is_clip", false);
        // -1 when the intent has no mode; here the mode only chooses the subject hint.
        int mode = intent.getIntExtra("recordingmode", -1);

        subjectField = (EditText) view.findViewById(R.id.editTextCommentSubjectFragment);
        bodyField = (EditText) view.findViewById(R.id.editTextCommentBodyFragment);

        if (RecordingEntry.isTypeThree(mode)) {
            subjectField.setHint(R.string.recording_name);
        } else {
            subjectField.setHint(R.string.comment_subject);
        }

        // The database is closed in finally even if a query throws, and the field keeps the handle
        // so onPause can pass it to the autosave.
        database = CallDatabase.open(getActivity(), isClip);
        String subject;
        String body;
        try {
            database.openWritable();
            subject = database.getCommentSubject(recordingId);
            body = database.getComment(recordingId);
        } finally {
            database.close();
        }

        if ("" != subject) {
            subjectField.setText(subject);
        }

        if ("" != body) {
            bodyField.setText(body);
        }
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();

        // Autosave Changes
        String subject = getSubjectText().trim();
        String body = getBodyText().trim();

        // The comparison is on trimmed text, so whitespace-only edits do not trigger a save. Until
        // onResume has run the snapshot is empty, so any non-blank text counts as a change.
        boolean hasChanged = !(subject.equals(savedSubject.trim()) && body.equals(savedBody.trim()));

        if (hasChanged) {
            // Saves the untrimmed field text, although the change test above used trimmed text.
            RecordSettings.saveRecording(getActivity().getBaseContext(), database, recordingId, getSubjectText(), getBodyText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Snapshot against which onPause decides whether to autosave.
        savedSubject = getSubjectText().trim();
        savedBody = getBodyText().trim();
    }

    /**
     * Switches the fragment to another recording without rebuilding the view; the text fields must
     * already exist, since only onCreateView assigns them.
     */
    public void reloadRecording(RecordingEntry recording) {

        recordingId = recording.getRecordingNumber();
        // The clip flag comes from whether the entry has a position set, and picks the database
        // opened next.
        isClip = recording.isPositionSet();

        database = CallDatabase.open(getActivity(), isClip);
        String subject = null;
        String body = null;
        try {
            database.openWritable();
            subject = database.getCommentSubject(recordingId);
            body = database.getComment(recordingId);
        } finally {
            database.close();
        }

        // Unlike onCreateView, the texts are set here without an empty-string check.
        subjectField.setText(subject);
        bodyField.setText(body);
        if (recording.hasSourceThree()) {
            subjectField.setHint(R.string.recording_name);
        } else {
            subjectField.setHint(R.string.comment_subject);
        }
    }

    /**
     * Returns an empty string until onCreateView has created the body field.
     */
    public static String getBodyText() {
        if (bodyField == null) return "";
        return bodyField.getText().toString();
    }

    public static String getSubjectText() {
        return (subjectField == null ? "" : subjectField.getText().toString());
    }
}
