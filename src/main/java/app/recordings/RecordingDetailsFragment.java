/*
 * Fragment that inflates the recording detail layout and, each time it starts, asks its host to
 * refresh the details, so the host activity must be a RecordingDetailsActivity.
 */
package app.recordings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solsalia.callrecordercore.RecordingDetailsActivity;
import com.solsalia.callrecorderpro.R;

public class RecordingDetailsFragment extends Fragment 
{
	
    private View rootView;
    
	@Override
	public void onStart() 
	{
		RecordingDetailsActivity activity = (RecordingDetailsActivity)getActivity();
		// The activity is null while detached. The refresh runs before super.onStart.
		if (activity != null) activity.refreshDetails();

		super.onStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
	    this.rootView = inflater.inflate(R.layout.recording_detail, container, 
				false);
	    
	    return rootView;		
	}
	
	public View findViewInLayout(int viewId)
	{
	    // Works only after onCreateView has returned, because getView yields the inflated
	    // rootView.
	    return super.getView().findViewById(viewId);
	}
}
