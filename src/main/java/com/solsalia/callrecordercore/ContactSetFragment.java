package com.solsalia.callrecordercore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecorderpro.R;

/**
 * The contact set: recent and starred contacts to pick from for a recording. The set is kept in
 * contactList (SyncService refreshes it after contact changes) and loaded here on first use.
 */
public class ContactSetFragment extends Fragment {

    public static ContactList contactList;

    /**
     * ContactSetAdapter mode: 1 returns the tapped contact at once, any other mode selects it on
     * the last recording.
     */
    private int mode;

    public static ContactSetFragment newInstance(int mode) {
        ContactSetFragment fragment = new ContactSetFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    public static ContactList loadContactSet(android.content.Context context) {
        if (contactList == null) {
            contactList = ContactList.openList(context, "contacts_list_contact_set", new CallDatabase(context));
        }
        return contactList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mode = getArguments() != null ? getArguments().getInt("mode", 1) : 1;
        View view = inflater.inflate(R.layout.fragment_contact_set, container, false);
        RecyclerView list = view.findViewById(R.id.contactSetList);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(new ContactSetAdapter(requireActivity(), loadContactSet(requireContext()).getEntries(), null, mode));
        return view;
    }
}
