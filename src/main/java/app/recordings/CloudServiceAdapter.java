/*
 * Array adapter for a list of cloud services, where each row shows the label and the logo found at
 * the same position in two parallel arrays. The label array also gives the adapter its count, so
 * the logo array must be at least as long.
 */
package app.recordings;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsalia.callrecorderpro.R;

import java.util.Arrays;
import java.util.List;

import device.DeviceInfo;

public class CloudServiceAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    
    private List<Integer> logoIds;
    
    private List<String> labels;

    public CloudServiceAdapter(Context context, int layoutResourceId, String[] labels,
            Integer[] logoIds) {

        super(context, layoutResourceId, labels);
        this.logoIds = Arrays.asList(logoIds);
        this.labels = Arrays.asList(labels);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated from R.layout.cloud_select for every position.
        View row = inflater.inflate(R.layout.cloud_select, null);
        
        TextView titleText = (TextView) row.findViewById(R.id.text1);
        ImageView logo = (ImageView) row.findViewById(R.id.cloudServiceLogo);

        titleText.setText(labels.get(position));
        logo.setImageResource(logoIds.get(position));

        // Before API 11 (Honeycomb) the row gets a fixed white background and black text.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
            row.setBackgroundColor(Color.WHITE);
            titleText.setTextColor(Color.BLACK);
        }

        return row;
    }

}
