/*
 * Shows a first-run settings dialog with a cloud button, a volume checkbox and a Done button, each
 * wired to a listener that is given this fragment. onCreateView builds the view and loads the
 * checkbox from AppSettings, and onDismiss writes the checkbox state back, so the view must exist
 * before the dialog is dismissed.
 */
package com.solsalia.callrecordercore;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.solsalia.callrecorderpro.R;

public class WelcomeDialog extends DialogFragment
{
	private ImageButton	initSettingsCloudButton;
	private CheckBox initSettingsVolumeCheckBox;
	private Button initSettingsDone;
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.welcome);
		View v = inflater.inflate(R.layout.welcome_dialog, container, false);
		initSettingsCloudButton = (ImageButton)v.findViewById(R.id.initSettingsCloudButton);
		initSettingsVolumeCheckBox = (CheckBox)v.findViewById(R.id.initSettingsVolumeCheckBox);
		initSettingsDone = (Button)v.findViewById(R.id.initSettingsDone);
		
		initSettingsCloudButton.setOnClickListener(new CloudButtonListener(this));
		// The checkbox is set from the stored option before its listener is attached, so this
		// first load does not trigger the listener.
		initSettingsVolumeCheckBox.setChecked(AppSettings.getVolumeOption(getActivity()));
		initSettingsVolumeCheckBox.setOnCheckedChangeListener(new VolumeCheckedChangeListener(this));
		initSettingsDone.setOnClickListener(new DoneListener(this));
		
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Every dismissal, whether by Done, back or outside touch, stores the volume option from
	 * the current checkbox state.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		FragmentActivity activity = getActivity();
		// With no attached activity there is no context to write to, and the checkbox state is not
		// saved.
		if( activity != null) {
			AppSettings.setVolumeOption(activity, initSettingsVolumeCheckBox.isChecked());
		}
		super.onDismiss(dialog);
	}
	
	
}
