/*
 * Shows the photo of the contact named by the "contactid" extra in the player screen. onCreate
 * resolves the theme's contactBigIcon attribute to a drawable id before the view is built.
 * onCreateView then shows the contact's photo, or the themed icon when there is no photo.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.solsalia.callrecorderpro.R;

public class PlayerContactFragment extends SherlockFragment {
	private int contactResourceId;
	private Button closeButton;
	private int Id = 0 ;
	private EditText CommentSubject = null;
	private EditText CommentBody = null;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.player_contact_photo, container, false);	
		
		long contactId =getActivity().getIntent().getExtras().getLong("contactid",0); 
		Bitmap bitmap = null;
		ImageView imview = (ImageView) myFragmentView.findViewById( R.id.imageViewPlayer) ; 
		// Any id of 0 or more tries a photo, including the default 0 when the extra is absent; a
		// negative id goes straight to the themed icon.
		if ((-1< contactId) ) {
			bitmap = Recording.getContactPhoto(contactId, getActivity().getBaseContext(), 2);
			if (null != bitmap ) {
				imview.setImageBitmap(bitmap);
			} else { 
				imview.setImageResource(contactResourceId);
			}
		} else { 
			imview.setImageResource(contactResourceId);
		} 
		return myFragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
		Context ctx=getActivity();
		TypedArray attrs = ctx.getTheme().obtainStyledAttributes(new int[] { R.attr.contactBigIcon });
		// Gives 0 when the theme does not define the attribute.
		contactResourceId = attrs.getResourceId(0, 0);
	}
}
