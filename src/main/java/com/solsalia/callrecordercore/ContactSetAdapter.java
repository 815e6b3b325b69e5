/*
 * Lists contacts for choosing a contact set, in one of two modes. In mode 1 a tap finishes the
 * activity with the picked contact's id as its result; in any other mode the list keeps a single
 * selection and writes the chosen id, or 0 when cleared, to the last recording held by
 * RecordingListFragment. Row taps, long presses and icon taps all go through onItemClicked, and
 * binding shows the selected icon for a selected row or the contact's photo otherwise.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.recordings.ContactInfo;
import app.recordings.RecordingListFragment;

import com.solsalia.callrecorderpro.R;

import java.util.List;

public class ContactSetAdapter extends RecyclerView.Adapter<ContactSetAdapter.ContactSetViewHolder> {

    public class ContactSetViewHolder extends RecyclerView.ViewHolder {
        public ContactInfo contact;
        public final TextView nameText;
        public final ImageView icon;
        public final View view;

        public ContactSetViewHolder(View view) {
            super(view);
            this.view = view;
            nameText = (TextView) view.findViewById(R.id.bottomtext);
            icon = (ImageView) view.findViewById(R.id.icon);
        }
    }

    /**
     * Position of the one selected row in single-selection mode, or null when no row is selected.
     */
    private Integer selectedPosition;
    private final List<ContactInfo> items;
    private FragmentActivity activity;
    private Context context;
    private boolean[] selected;
    private int normalIconRes;
    private int selectedIconRes;
    /**
     * The value 1 gives pick-and-return behaviour; any other value gives single selection.
     */
    private int mode;

    public ContactSetAdapter(FragmentActivity act, List<ContactInfo> items, ContactFragment.OnContactClickListener callback, int mode) {
        activity = act;
        context = act;
        this.items = items;
        selected = new boolean[items.size()];

        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                new int[] { R.attr.contactActionIcon,
                        R.attr.contactActionSelectedIcon,
                        R.attr.searchSelectAllColor});
        normalIconRes  = attributes.getResourceId(0, 0);
        selectedIconRes = attributes.getResourceId(1, 0);
        this.mode = mode;
    }

    private boolean isSelected(int i) {
        // In mode 1 no row ever counts as selected, so the flags are ignored and every row shows a
        // photo or the normal icon.
        if (mode == 1) {
            return false;
        }
        return selected[i];
    }

    private void onItemClicked(View v) {
        int position = (int)v.getTag();
        if (mode == 1) {
            // Return the picked contact to the calling activity
            long id = items.get(position).getId();
            Intent data = new Intent();
            data.putExtra("result", 14);
            // The same id is also written to the last recording before the activity finishes.
            data.putExtra("contact_id", id);
            RecordingListFragment.getLastRecording().setContactSetId(id);
            activity.setResult(FragmentActivity.RESULT_OK, data);
            activity.finish();
        }
        else {
            // Single selection: selecting an item deselects the previous one
            selected[position] = !selected[position];
            if (selected[position]) {
                long id = items.get(position).getId();
                RecordingListFragment.getLastRecording().setContactSetId(id);
                // Example: with row 2 selected, tapping row 5 sets flag 5, clears flag 2 and
                // re-binds row 2, then points selectedPosition at 5 and stores row 5's id; tapping
                // row 5 again clears it and stores 0.
                if (selectedPosition == null) {
                    selectedPosition = position;
                } else if (selectedPosition != null && selectedPosition != position) {
                    selected[selectedPosition] = false;
                    notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                }
            } else {
                selectedPosition = null;
                RecordingListFragment.getLastRecording().setContactSetId(0L);
            }
            // Re-binds the tapped row so its icon switches between the selected icon and the
            // photo.
            notifyItemChanged(position);
        }
    }

    @Override
    public void onBindViewHolder(final ContactSetViewHolder holder, int position) {
        holder.contact = items.get(position);
        holder.nameText.setText(items.get(position).getName());
        // Mode 1 always starts from the normal icon; the photo lookup below then replaces it where
        // a photo exists.
        if (mode == 1) {
            holder.icon.setImageResource(normalIconRes);
        } else {
            holder.icon.setImageResource(isSelected(position) ? selectedIconRes : normalIconRes);
        }
        holder.icon.setTag(position);
        holder.view.setTag(position);

        ContactInfo contact = items.get(position);
        // Selected rows skip this and keep the selected icon; unselected rows get the rounded
        // photo, falling back to the normal icon when there is no number or no photo.
        if (contact != null && !isSelected(position)) {
            String phone = contact.getPhoneNumber();
            if (phone != null && !phone.isEmpty()) {
                Bitmap bitmap = RecordingEntry.loadRoundedContactPhoto(phone, context, 55);
                if (bitmap != null) {
                    holder.icon.setImageBitmap(bitmap);
                } else {
                    holder.icon.setImageResource(normalIconRes);
                }
            } else {
                holder.icon.setImageResource(normalIconRes);
            }
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(v);
            }
        });

        // Returning true consumes the long press so the click listener does not also fire.
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemClicked(v);
                return true;
            }
        });

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(v);
            }
        });
    }

    @Override
    public ContactSetAdapter.ContactSetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_set, parent, false);
        return new ContactSetViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
