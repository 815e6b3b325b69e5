package app.recordings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.y_2;

import com.solsalia.callrecordercore.RecordingDetailsActivity;
import com.solsalia.callrecorderpro.R;

public class RecordingDetailsFragment extends y_2 
{
	
    private View rootView;
    
	@Override
	public void h1() 
	{
		// Any other non-null host type throws ClassCastException. A null value skips the refresh.
		RecordingDetailsActivity activity = (RecordingDetailsActivity)C();
		if (activity != null) activity.refreshDetails();

		super.h1();
	}
	
	@Override
	public View O0(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
	    // attachToRoot is false, so the view is returned rather than added to container here.
	    this.rootView = inflater.inflate(R.layout.recording_detail, container, 
				false);
	    
	    return rootView;		
	}
	
	public View findViewInLayout(int viewId)
	{
	    return super.n0().findViewById(viewId);
	}
}
