package com.solsalia.callrecordercore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsalia.callrecorderpro.R;

import java.util.ArrayList;

// defining the Adapter class
public class RecordingDetailsAdapter extends ArrayAdapter<String> {
	private ArrayList<String> items; // store the items list
	private ArrayList<Integer> icons; // store the icons list
	public RecordingDetailsAdapter(Context context, int textViewResourceId,
			ArrayList<String> items, ArrayList<Integer> icons) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater l =  (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			v = l.inflate(R.layout.rec_details_entry, null); // inflate the layout file
		}
		// assign the views from the layout file
		String text = items.get(position); // get the list item
		// The icons list must be at least as long as items, matched by index.
		int icon_id = icons.get(position); // get the corresponding icon res id
		// A null item leaves a recycled row showing its previous text and icon.
		if (text != null) { // check for the nullity of the list item
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			ImageView image = (ImageView) v.findViewById(R.id.icon);
			if (tt != null) { // set the item name on the TextView
				tt.setTextSize(20);
				tt.setText(text);				
			} 

			if (image != null) { // set the item icon on the ImageView
				// Decodes the bitmap again on every bind; nothing is cached here.
				Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), icon_id);
				image.setImageBitmap(bitmap);			
			}
		}
		return v; // return the view
	}
	public String getItem(int position) {
		return items.get(position);
	}
}
