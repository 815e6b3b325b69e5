/*
 * BaseAdapter over two parallel lists: text entries, and drawable resource ids at the same index.
 * Rows reuse the recycled view when one is given, show the text at size 20 and decode the drawable
 * into a bitmap for the icon. The count comes from the text list, so the id list must be at least
 * as long. setData swaps both lists at once.
 */
package app.recordings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsalia.callrecorderpro.R;

import java.util.ArrayList;

public class RecordingEntryAdapter extends BaseAdapter{

    // ----------------------------------------------------------------------------------------
    private Context context;
    private ArrayList<String> audioPaths;
    private ArrayList<Integer> drawble;

    // ----------------------------------------------------------------------------------------
    public RecordingEntryAdapter(Context c, int number,
                     ArrayList<String> theList, ArrayList<Integer> theDrawbles){      
        context = c; 
        audioPaths = theList; 
        drawble = theDrawbles;
    }

    
    // ----------------------------------------------------------------------------------------
    public void setData(ArrayList<String> theList, ArrayList<Integer> theDrawbles)
    {
        // Only the references change; visible rows update after notifyDataSetChanged is called on
        // this adapter.
        audioPaths = theList;
        drawble = theDrawbles;
    }

    // ----------------------------------------------------------------------------------------
    @Override
    public View getView(final int pos,  View inView, ViewGroup arg2) 
    {
        View v = inView;
        // Inflates a row only when there is no recycled view to reuse.
        if(v==null) 
        {
            LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v =(View)inflater.inflate(R.layout.rec_details_entry, null);
        }  

        // get the data  
        String title = audioPaths.get(pos);
        int icon = drawble.get(pos);

        // update the data
        if (title != null)  
        {
            // get the UI elements
            TextView topText = (TextView) v.findViewById(R.id.toptext);
            ImageView iconImage=(ImageView)v.findViewById(R.id.icon);

            // update UI elements
            if (topText != null) {
                // A plain float size is taken in scaled pixels (sp).
                topText.setTextSize(20);
                topText.setText(title);
            }
            
            if (iconImage != null) {
                try {
                    // The resource is decoded on each getView call. An OutOfMemoryError is caught
                    // and logged, leaving the image view as it was.
                    Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), icon);
                    iconImage.setImageBitmap(iconBitmap);
                } catch (OutOfMemoryError error) {
                    Log.e(RecordingEntryAdapter.class.getName(), "OutOfMemory error occured while decoding resource", error);
                }
            }
        }

        return v;
    }

    // ----------------------------------------------------------------------------------------
    @Override
    public String getItem(int i) 
    {
        return audioPaths.get(i);
    }

    // ----------------------------------------------------------------------------------------
    @Override
    public long getItemId(int i) 
    {
        // The row position doubles as the item id.
        return i;
    }

    // ----------------------------------------------------------------------------------------
    @Override
    public int getCount() 
    {
        return audioPaths.size();
    }
    
}
