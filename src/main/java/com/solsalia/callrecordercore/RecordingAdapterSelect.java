/*
 * Extends the recording list adapter so that each row's check box shows, and writes back to, the
 * per-position checked state kept in SearchCallsActivity.hMap, notifying that activity after every
 * toggle.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.viewpagerindicator.R;

import java.util.ArrayList;

public class RecordingAdapterSelect extends RecordingAdapter {

	boolean CheckBoxFlag = false;
	boolean CheckBoxFlagEnable = false;

	public RecordingAdapterSelect(Context context, int textViewResourceId,
			ArrayList<RecordingEntry> items, boolean checkBoxFlag,
			boolean checkBoxFlagEnable) {
		super(context, textViewResourceId, items);
		layoutID = textViewResourceId;
		CheckBoxFlag = checkBoxFlag;
		CheckBoxFlagEnable = checkBoxFlagEnable;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View currentView = super.getView(position, convertView, parent);
				
		CheckBox chkBox = (CheckBox) currentView.findViewById(R.id.check1);
		// The tag must be set before setChecked, because a recycled view still carries its
		// previous listener; that listener reads this tag, so it writes to the new position.
		chkBox.setTag(new Integer(position));
        // hMap needs an entry for every position, or unboxing a null here throws a
        // NullPointerException.
        chkBox.setChecked((boolean)SearchCallsActivity.hMap.get(position));
        chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int posSelected = (Integer) buttonView.getTag();
				SearchCallsActivity.hMap.put(posSelected,isChecked);
				SearchCallsActivity.CheckBoxCheckedChanged();
				
			}
			
		});   
		return currentView;
		
	}
}
