package com.solsalia.callrecordercore;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ui.player.CommentsFragment;

/**
 * The notes screen of one recording: the player's comments page on its own, opened from the
 * new-call notification and the manual recording dialog. CommentsFragment reads the "id",
 * "is_clip" and "recordingmode" extras of this activity's intent and saves on pause.
 */
public class CommentsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new CommentsFragment())
					.commit();
		}
	}
}
