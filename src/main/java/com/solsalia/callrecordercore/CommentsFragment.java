/*
 * Shows and edits the subject and body comments of one recording, chosen by the "id" extra of the
 * host activity's intent. onCreateView reads both texts from the recording database into two
 * static EditText fields, and the static getters read those fields, so other code can fetch the
 * current text without a fragment reference. onResume records the trimmed texts as a baseline, and
 * onPause saves through CallRecorderSettings only when either trimmed text differs from it.
 */
package com.solsalia.callrecordercore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.solsalia.callrecorderpro.R;

public class CommentsFragment extends SherlockFragment {
	
	/**
	 * Static so that getCommentSubject and getCommentBody work from anywhere; they hold the views
	 * of the most recently created fragment view.
	 */
	public static EditText myCommentSubject = null;
	private static EditText myCommentBody = null;
	public static CommentsFragment commentsFragment = null;
	private Button closeButton;
	int Id = 0 ;
	private RecordingManager recordingsManager = null; 
	private String commentSubjectString = "";
	private String commentBodyString = "";
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.comments_fragment, null);	
		
		recordingsManager = new RecordingManager(getActivity());
		// A missing extra gives 0.
		Id =getActivity().getIntent().getIntExtra("id", 0); 

		myCommentSubject = (EditText)myFragmentView.findViewById(R.id.editTextCommentSubjectFragment);	
		myCommentBody = (EditText)myFragmentView.findViewById(R.id.editTextCommentBodyFragment);	
		
		// The manager is opened only around the two reads and closed again, so it is not held open
		// while the fragment is shown.
		recordingsManager.open();
		String  commentSubject	= recordingsManager.getCommentSubject(Id);
		String  commentBody 	= recordingsManager.getCommentBody(Id);
		recordingsManager.close();
		
		if ( ""!=commentSubject) myCommentSubject.setText(commentSubject);
		if ( ""!=commentBody) myCommentBody.setText(commentBody);
		return myFragmentView;
	}
	
	public static String getCommentSubject(){
		if (myCommentSubject == null) return "";
		return myCommentSubject.getText().toString();
	}

	public static String getCommentBody(){
		if (myCommentBody == null) return "";
		return myCommentBody.getText().toString();
	}
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		commentsFragment = this;
    }
	
	@Override
	public void onPause() {
		super.onPause();
			
			// The comparison is on trimmed text, so adding only leading or trailing spaces, e.g.
			// "note " against "note", triggers no save.
			boolean needSave = !getCommentSubject().trim().equals(commentSubjectString.trim() ) || 
					 !getCommentBody().trim().equals(commentBodyString.trim() );
			if (needSave) 
				CallRecorderSettings.saveComments(getActivity().getBaseContext(), recordingsManager, Id, getCommentSubject(), getCommentBody());
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Store the original comment to decide later weather to save it
		commentSubjectString = getCommentSubject().trim();
		commentBodyString = getCommentBody().trim();
	}
	
}
