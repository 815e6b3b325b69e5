/*
 * Shows settings entries as list rows, each with a text label and an icon, pairing the string at a
 * position with the drawable resource id at the same position of a second list. Recycled row views
 * are reused when Android passes one in; otherwise a new row is inflated from the settings layout.
 */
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

public class SettingsAdapter extends ArrayAdapter<String> {

    private ArrayList<String> items;
    private ArrayList<Integer> icons;
    
    /**
     * icons must have an entry for each position in items, because getView indexes both lists by
     * the same position.
     */
    public SettingsAdapter(Context context, int textViewResourceId, ArrayList<String> items, ArrayList<Integer> icons) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.settings, null);
            }
            String text = items.get(position);
            int icon_id = icons.get(position);
            // A null label skips binding, so a recycled view keeps its old text and icon.
            if (text != null) {
                    TextView tt = (TextView) v.findViewById(R.id.toptext);
                    ImageView image = (ImageView) v.findViewById(R.id.icon);
                    
                    if (tt != null) {
                    	tt.setTextSize(20 );
                		tt.setText(text);
                    }
                    if (image != null) {
                    	// The bitmap is decoded from the resource each time a row is bound.
                    	Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources() ,  icon_id);
                    	image.setImageBitmap(bitmap);
                    }
            }
            return v;
    }
    @Override
    public String getItem(int position) {
            return items.get(position);
    }
}
