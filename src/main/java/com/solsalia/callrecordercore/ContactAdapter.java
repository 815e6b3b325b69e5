/*
 * Shows a list of ContactInfo rows in a RecyclerView and keeps a multi-selection over them in a
 * boolean array indexed by adapter position, with selectedCount tracking how many flags are set.
 * Row taps, long presses and icon taps all toggle a row's flag, re-bind the row and tell the
 * SelectionListener when the count rises from zero to one or falls back to zero. A row tap on a
 * SpamEntry while nothing is selected opens a ContactAlertDialog instead of toggling.
 * clearSelection and getSelectedContacts let the owner reset the flags or read the chosen
 * contacts, and the click callback hears of every row tap.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.contact.ContactAlertDialog;
import app.contact.SpamEntry;
import app.recordings.ContactInfo;

import com.solsalia.callrecorderpro.R;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    /**
     * Holds one inflated row, the views that binding writes into, and the contact last bound to
     * it, which the row-tap callback passes on.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public ContactInfo contact;
        public final TextView topText;
        public final TextView bottomText;
        public final ImageView icon;
        public final View view;

        public ContactViewHolder(View view) {
            super(view);
            this.view = view;
            topText = (TextView) view.findViewById(R.id.toptext);
            bottomText = (TextView) view.findViewById(R.id.bottomtext);
            icon = (ImageView) view.findViewById(R.id.icon);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + topText.getText() + "'";
        }
    }

    /**
     * Told when a selection begins (the count goes from 0 to 1) and when it ends (the count
     * reaches 0); changes between nonzero counts, such as 2 to 3, are not reported.
     */
    public interface SelectionListener {
        public void onSelectionStarted();
        public void onSelectionCleared();
    }


    private final List<ContactInfo> contacts;
    private ContactAlertDialog.DialogHost listener;
    private Activity activity;
    private final ContactFragment.OnContactClickListener callback;
    private SelectionListener selectionListener;
    /**
     * One flag per item, sized from the list length at construction and indexed by adapter
     * position; selectedCount is kept equal to the number of true flags.
     */
    private boolean[] selected;
    private int selectedCount;
    /**
     * Resource ids read from the theme in the constructor; each is 0 when the theme does not
     * define the attribute.
     */
    private int normalIconRes;
    private int selectedIconRes;
    private int selectedColorRes;

    public ContactAdapter(Activity act, ContactAlertDialog.DialogHost dialogListener, List<ContactInfo> items, SelectionListener listener, ContactFragment.OnContactClickListener callback) {
        activity = act;
        this.listener = dialogListener;
        contacts = items;
        selected = new boolean[items.size()];
        selectedCount = 0;
        this.callback = callback;
        this.selectionListener = listener;

        TypedArray attributes = activity.getTheme().obtainStyledAttributes(
                new int[] { R.attr.contactActionIcon,
                        R.attr.contactActionSelectedIcon,
                        R.attr.searchSelectAllColor});
        // Indexes 0, 1 and 2 follow the order of the attribute array above.
        normalIconRes  = attributes.getResourceId(0, 0);
        selectedIconRes = attributes.getResourceId(1, 0);
        selectedColorRes = attributes.getResourceId(2, 0);
    }

    private boolean isSelected(int i) {
        return selected[i];
    }

    /**
     * Always calls notifyDataSetChanged, even when nothing was selected, so every visible row is
     * re-bound with the unselected icon and background; the SelectionListener is not told here.
     */
    void clearSelection() {
        if (selectedCount > 0) {
            for(int i = 0; i < selected.length; ++i) selected[i] = false;
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * The result follows list order, not the order in which rows were picked, and is empty when
     * nothing is selected.
     */
    List<ContactInfo> getSelectedContacts() {
        List<ContactInfo> contacts = new ArrayList<ContactInfo>(selectedCount);
        for(int i = 0; i < selected.length; ++i) {
            if (selected[i]) {
                contacts.add(this.contacts.get(i));
            }
        }
        return contacts;
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        ContactInfo contact = contacts.get(position);
        holder.contact = contact;
        holder.topText.setText(contact.getComment());
        // The name line is filled only when the contact has a file path; otherwise it is blanked,
        // which also clears text left over from a recycled row.
        holder.bottomText.setText(contact.getFilePath() != null ? contact.getName(): "");
        holder.icon.setImageResource(isSelected(position) ? selectedIconRes : normalIconRes);
        // The position is stored as a tag on both views so the listeners below can read the row's
        // position from the clicked view.
        holder.icon.setTag(position);
        holder.view.setTag(position);

        // Unselected rows replace the icon set above with the contact's rounded photo when the
        // number yields one; selected rows keep the selected icon.
        if (!isSelected(position)) {
            String phone = contact.getPhoneNumber();
            if (phone != null && !phone.isEmpty()) {
                Bitmap bitmap = RecordingEntry.loadRoundedContactPhoto(phone, activity, 48);
                if (bitmap != null) {
                    holder.icon.setImageBitmap(bitmap);
                } else {
                    holder.icon.setImageResource(normalIconRes);
                }
            } else {
                holder.icon.setImageResource(normalIconRes);
            }
        }

        if (isSelected(position)) {
            holder.view.setBackgroundColor(ContextCompat.getColor(activity, selectedColorRes));
        } else {
            holder.view.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = position;
                ContactInfo contactInfo = contacts.get(pos);
                int prevSelectedCount = selectedCount;
                // With no selection active, tapping a SpamEntry opens the alert dialog for it and
                // leaves the selection alone; once anything is selected, the same tap toggles the
                // row like any other.
                if (selectedCount <= 0 && contactInfo instanceof SpamEntry) {
                    try {
                        SpamEntry entry = (SpamEntry)contacts.get(pos);
                        ContactAlertDialog dialog = new ContactAlertDialog();
                        dialog.setHost(listener);
                        Bundle args = new Bundle();
                        // The entry is handed to the dialog under the "contact" argument, and the
                        // dialog reports to the DialogHost given to the adapter.
                        args.putSerializable("contact", entry);
                        dialog.setArguments(args);
                        dialog.show(activity.getFragmentManager(), "filter_contact");
                    }
                    catch(ClassCastException ex) {
                    }
                }
                else {
                    int position = (int)v.getTag();
                    selected[position] = !selected[position];
                    // Example: with two rows selected, tapping a third gives a count of 3, and
                    // later tapping one of them gives 2; neither change fires the listener.
                    prevSelectedCount = selectedCount;
                    if (selected[position]) {
                        selectedCount += 1;
                    } else {
                        selectedCount -= 1;
                    }

                    notifyItemChanged(position);
                    if (selectedCount == 1 && prevSelectedCount == 0) {
                        selectionListener.onSelectionStarted();
                    } else if (selectedCount == 0) {
                        selectionListener.onSelectionCleared();
                    }
                }
                // Runs after either branch, so the callback also hears taps that opened the
                // dialog.
                if (callback != null)
                    callback.onContactClick(holder.contact);
            }
        });

        // A long press always toggles, even on a SpamEntry while nothing is selected, so it is how
        // selection of such rows starts. Returning true consumes the press so the click listener
        // does not also fire.
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = (int)v.getTag();
                selected[position] = !selected[position];

                int prevSelectedCount = selectedCount;
                if (selected[position]) {
                    selectedCount += 1;
                } else {
                    selectedCount -= 1;
                }

                notifyItemChanged( position);
                if (selectedCount == 1 && prevSelectedCount == 0) {
                    selectionListener.onSelectionStarted();
                } else if (selectedCount == 0) {
                    selectionListener.onSelectionCleared();
                }
                return true;
            }
        });

        // Tapping the icon toggles the same way as a long press, but it never opens the dialog or
        // calls the click callback.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                selected[position] = !selected[position];
                int prevSelectedCount = selectedCount;
                if (selected[position]) {
                    selectedCount += 1;
                } else {
                    selectedCount -= 1;
                }
                notifyItemChanged(position);

                if (selectedCount == 1 && prevSelectedCount == 0) {
                    selectionListener.onSelectionStarted();
                } else if (selectedCount == 0) {
                    selectionListener.onSelectionCleared();
                }
            }
        });
    }

    @Override
    public ContactAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }
}
