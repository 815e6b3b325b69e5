package phonecontacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecorderpro.R;

import java.util.List;

/**
 * Rows of DeviceContactsActivity: photo, name and number of each contact in the given list (the
 * activity refills that same list when filtering). A tap reports the row and the contact id.
 */
public class DeviceContactsAdapter extends RecyclerView.Adapter<DeviceContactsAdapter.ContactViewHolder> {

    public interface OnContactClickListener {
        void onContactClick(int adapterPosition, long contactID);
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView number;

        ContactViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.device_contact_photo);
            name = view.findViewById(R.id.device_contact_name);
            number = view.findViewById(R.id.device_contact_number);
        }
    }

    private final List<DeviceContact> contacts;
    private final Context context;
    private final OnContactClickListener listener;

    public DeviceContactsAdapter(List<DeviceContact> contacts, Context context, OnContactClickListener listener) {
        this.contacts = contacts;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.device_contact_item, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        DeviceContact contact = contacts.get(position);
        holder.name.setText(contact.getName());
        holder.number.setText(contact.getNumber());
        if (contact.getPhoto() != null)
            holder.photo.setImageBitmap(contact.getPhoto());
        else
            holder.photo.setImageResource(R.drawable.device_contact_no_photo);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION)
                    listener.onContactClick(pos, contacts.get(pos).getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }
}
