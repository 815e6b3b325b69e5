package app.recordings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.ContactSetFragment;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecorderpro.R;

import app.header.MultiselectHeader;
import cloud.RecordingAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One list of recordings: a tab of the main screen or the list of RecordingListActivity2. The
 * rows come from the host's data source for the list type in the "type" argument (0 inbox,
 * 1 saved, 2 history of the "phone-number" argument, 3 trash, 4 spam, 5 alert, 6 clips, 7 voice).
 */
public class RecordingListFragment extends Fragment implements ListActionListener {

    /**
     * Reads and writes the recordings of one list. HostActivity creates one per list type.
     */
    public interface RecordingDataSource {
        RecordingAccount getAccount();
        boolean isCloudAvailable();
        int getCloudType();
        void saveRecordings(List<RecordingEntry> recordings);
        void updateRecordings(List<RecordingEntry> recordings, boolean saved);
        ArrayList<RecordingEntry> loadRecordings();
        Map<String, String> loadNameMap();
        void trashRecordings(List<RecordingEntry> recordings, boolean trash, boolean applyToAll);
        boolean deleteRecordings(List<RecordingEntry> recordings, boolean delete, boolean applyToAll);
        void updateName(String phoneNumber, String name);
    }

    /**
     * The recording the last contact pick was started for; the contact-set picker and the pick
     * result act on it.
     */
    private static RecordingEntry lastRecording;

    private int listType;
    private String listName;
    private RecordingDataSource dataSource;
    private final RecordingSelection selection = new RecordingSelection();
    private DateSectionHelper dateSections;
    private RecordingAdapter adapter;
    private RecyclerView listView;
    private TextView emptyText;
    private EditText searchText;
    private ViewGroup headerContainer;
    private ActionMode actionMode;

    public static RecordingEntry getLastRecording() {
        return lastRecording;
    }

    public static RecordingListFragment newInstance(int type, String name, Bundle args) {
        RecordingListFragment fragment = new RecordingListFragment();
        Bundle arguments = args != null ? new Bundle(args) : new Bundle();
        arguments.putInt("type", type);
        arguments.putString("name", name);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        listType = args.getInt("type", 0);
        listName = args.getString("name", "");
        HostActivity host = (HostActivity) requireActivity();
        String phoneNumber = args.getString("phone-number");
        dataSource = (listType == 2 && phoneNumber != null) ? host.createCallbackForNumber(phoneNumber)
                                                            : host.createCallback(listType);
        dateSections = new DateSectionHelper(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recording_list, container, false);
        headerContainer = view.findViewById(R.id.listHeader);
        emptyText = view.findViewById(R.id.emptyText);
        searchText = view.findViewById(R.id.searchText);
        listView = view.findViewById(R.id.recordingList);
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new RecordingAdapter();
        listView.setAdapter(adapter);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (selection.setFilterText(s)) {
                    showRecordings();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadRecordings();
        if (((HostActivity) requireActivity()).isMultiSelectEnabled(listType)) {
            startMultiSelect(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host asks for the search once (e.g. the widget's search action).
        if (((HostActivity) requireActivity()).shouldOpenSearch(listType)) {
            openSearch();
        }
    }

    // -----------------------------------------------------------------------------
    // loading

    /**
     * Reads the list again from the data source, keeps the search filter and refreshes the rows,
     * then brings contact names up to date in the background (with the contacts permission).
     */
    public void reloadRecordings() {
        if (dataSource == null || listView == null) {
            return;
        }
        final ArrayList<RecordingEntry> recordings = dataSource.loadRecordings();
        selection.setRecordings(recordings);
        showRecordings();
        if (actionMode != null) {
            actionMode.invalidate();
        }

        final Activity activity = getActivity();
        if (activity != null && !recordings.isEmpty() && AudioSupport.hasContactsPermission(activity)) {
            AppSettings.postToExecutor(activity, new Runnable() {
                @Override
                public void run() {
                    ContactSync contactSync = new ContactSync(String.valueOf(listType));
                    contactSync.updateContactNames(activity, dataSource, recordings, dataSource.loadNameMap());
                    contactSync.finishUpdate();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        }
    }

    private void showRecordings() {
        dateSections.setRecordings(selection.getFilteredRecordings());
        adapter.notifyDataSetChanged();
        if (selection.hasNoRecordings()) {
            emptyText.setText(getString(R.string.empty_list, listName));
            emptyText.setVisibility(View.VISIBLE);
        } else if (selection.getFilteredCount() == 0) {
            emptyText.setText(R.string.no_matching_recordings);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    // -----------------------------------------------------------------------------
    // search

    public void openSearch() {
        if (searchText == null) {
            return;
        }
        searchText.setVisibility(View.VISIBLE);
        searchText.requestFocus();
    }

    public void closeSearch() {
        if (searchText == null || searchText.getVisibility() != View.VISIBLE) {
            return;
        }
        searchText.setText("");
        searchText.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recording_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            if (searchText.getVisibility() == View.VISIBLE) {
                closeSearch();
            } else {
                openSearch();
            }
            return true;
        }
        if (item.getItemId() == R.id.action_select) {
            startMultiSelect(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // -----------------------------------------------------------------------------
    // actions

    private void onRecordingClicked(RecordingEntry recording, View view) {
        if (actionMode != null) {
            selection.toggleSelection(recording);
            adapter.notifyDataSetChanged();
            updateActionMode();
            return;
        }
        lastRecording = recording;
        if (AppSettings.getBooleanSetting(requireContext(), "external_player", false)) {
            AppSettings.openWithExternalPlayer(requireActivity(), recording.getFilePath());
        } else {
            AppSettings.playRecordingItem(requireContext(), recording);
        }
        AppSettings.showEditCallDetailsHint(requireActivity(), this, view, recording);
    }

    private void showItemMenu(final RecordingEntry recording, View anchor) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        popup.inflate(R.menu.recording_item_menu);
        prepareActions(popup.getMenu(), true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                List<RecordingEntry> recordings = new ArrayList<>();
                recordings.add(recording);
                lastRecording = recording;
                return applyAction(item.getItemId(), recordings);
            }
        });
        popup.show();
    }

    /**
     * Shows the actions that apply to this list type: the trash restores and deletes for good,
     * the other lists save (not the saved lists) and move to the trash.
     */
    private void prepareActions(Menu menu, boolean single) {
        boolean trash = listType == 3;
        boolean savedList = listType == 1 || listType == 7;
        setVisible(menu, R.id.action_save, !trash && !savedList);
        setVisible(menu, R.id.action_trash, !trash);
        setVisible(menu, R.id.action_restore, trash);
        setVisible(menu, R.id.action_delete, trash);
        setVisible(menu, R.id.action_edit_contact, single && !trash);
        setVisible(menu, R.id.action_history, single && listType != 2);
    }

    private static void setVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Runs one list action on the given recordings; returns false for an unknown action.
     */
    boolean applyAction(int actionId, List<RecordingEntry> recordings) {
        // Select all also starts from an empty selection (the list menu's Select)
        if (recordings.isEmpty() && actionId != R.id.action_select_all) {
            return false;
        }
        if (actionId == R.id.action_save) {
            dataSource.updateRecordings(recordings, true);
            List<RecordingEntry> cloudOnly = new ArrayList<>();
            for (RecordingEntry recording : recordings) {
                if (recording.getState() == 1 || recording.getState() == 4) {
                    cloudOnly.add(recording);
                }
            }
            if (!cloudOnly.isEmpty() && dataSource.isCloudAvailable()) {
                dataSource.saveRecordings(cloudOnly);
            }
        } else if (actionId == R.id.action_restore) {
            dataSource.trashRecordings(recordings, false, false);
            refreshHost();
        } else if (actionId == R.id.action_trash) {
            dataSource.trashRecordings(recordings, true, false);
            refreshHost();
            if (getView() != null) {
                AppSettings.showTrashSnackbar(requireActivity(), getView());
            }
        } else if (actionId == R.id.action_delete) {
            dataSource.deleteRecordings(recordings, true, false);
            refreshHost();
        } else if (actionId == R.id.action_share) {
            List<String> files = new ArrayList<>();
            for (RecordingEntry recording : recordings) {
                files.add(AppSettings.resolveStoragePath(recording.getFilePath()));
            }
            String subject = recordings.size() == 1 ? RecordingEntry.getDisplayName(requireContext(), recordings.get(0)) : "";
            AppSettings.shareRecordings(requireContext(), subject, "", files);
        } else if (actionId == R.id.action_edit_contact) {
            lastRecording = recordings.get(0);
            CallRecord.launchContactPicker(requireActivity(), this, lastRecording, ContactSetFragment.contactList, 1);
        } else if (actionId == R.id.action_history) {
            Intent intent = new Intent(requireContext(), RecordingListActivity2.class);
            intent.setAction("history");
            intent.putExtra("phone-number", recordings.get(0).getLookupKey());
            AppSettings.startActivitySafely(requireContext(), intent, "RecordingListFragment");
        } else if (actionId == R.id.action_select_all) {
            selection.selectAll();
            adapter.notifyDataSetChanged();
            updateActionMode();
            return true;
        } else {
            return false;
        }
        if (actionMode != null) {
            actionMode.finish();
        }
        return true;
    }

    /**
     * Reloads every list of the host, since a moved recording leaves one list for another.
     */
    private void refreshHost() {
        HostActivity host = (HostActivity) getActivity();
        if (host != null) {
            host.refreshLists();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && data != null) {
            CallRecord.handlePickResult(requireActivity(), requestCode, resultCode, data, lastRecording,
                    new RecordingController(requireContext()));
            reloadRecordings();
        }
    }

    // -----------------------------------------------------------------------------
    // multi-select

    private void startMultiSelect(RecordingEntry first) {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(new SelectionCallback());
            showMultiselectHeader();
        }
        if (first != null && !selection.isSelected(first)) {
            selection.toggleSelection(first);
        }
        adapter.notifyDataSetChanged();
        updateActionMode();
    }

    private void showMultiselectHeader() {
        if (headerContainer == null || !AppSettings.getBooleanSetting(requireContext(), "multiselect-message-show", true)) {
            return;
        }
        MultiselectHeader header = new MultiselectHeader(requireActivity(), 0);
        header.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerContainer.removeAllViews();
            }
        });
        headerContainer.removeAllViews();
        headerContainer.addView(header.createView(headerContainer));
    }

    private void updateActionMode() {
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selection.getSelectedCount()));
            actionMode.invalidate();
        }
    }

    private class SelectionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.recording_item_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            prepareActions(menu, selection.getSelectedCount() == 1);
            setVisible(menu, R.id.action_select_all, true);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return applyAction(item.getItemId(), selection.getSelectedRecordings());
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selection.clearSelection();
            if (headerContainer != null) {
                headerContainer.removeAllViews();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // -----------------------------------------------------------------------------
    // ListActionListener: the host's page changes

    /**
     * A page swipe started: leave multi-select.
     */
    @Override
    public void onActionStart() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * The pages scrolled; the list keeps its state.
     */
    @Override
    public void onActionStop() {
    }

    /**
     * This page was selected: open the search when the host asks for it.
     */
    @Override
    public void onRestoreState(Bundle bundle) {
        if (getActivity() != null && ((HostActivity) getActivity()).shouldOpenSearch(listType)) {
            openSearch();
        }
    }

    @Override
    public void onReset() {
        reloadRecordings();
    }

    /**
     * Another page was selected: leave multi-select and the search.
     */
    @Override
    public void onCompleted() {
        if (actionMode != null) {
            actionMode.finish();
        }
        closeSearch();
    }

    // -----------------------------------------------------------------------------
    // rows

    private class RecordingViewHolder extends RecyclerView.ViewHolder {
        final TextView sectionHeader;
        final CheckBox selectCheck;
        final TextView nameText;
        final TextView subjectText;
        final TextView dateText;
        final TextView durationText;
        final ImageButton moreButton;

        RecordingViewHolder(View view) {
            super(view);
            sectionHeader = view.findViewById(R.id.sectionHeader);
            selectCheck = view.findViewById(R.id.selectCheck);
            nameText = view.findViewById(R.id.nameText);
            subjectText = view.findViewById(R.id.subjectText);
            dateText = view.findViewById(R.id.dateText);
            durationText = view.findViewById(R.id.durationText);
            moreButton = view.findViewById(R.id.moreButton);
        }
    }

    private class RecordingAdapter extends RecyclerView.Adapter<RecordingViewHolder> {

        @Override
        public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_list_item, parent, false);
            return new RecordingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecordingViewHolder holder, int position) {
            final RecordingEntry recording = selection.getRecording(position);
            String section = dateSections.getSectionLabel(recording.getRecordingNumber());
            holder.sectionHeader.setText(section);
            holder.sectionHeader.setVisibility(section != null ? View.VISIBLE : View.GONE);

            holder.nameText.setText(RecordingEntry.getListName(holder.itemView.getContext(), recording));
            String subject = recording.getOrigin();
            holder.subjectText.setText(subject);
            holder.subjectText.setVisibility(subject != null && !subject.isEmpty() ? View.VISIBLE : View.GONE);
            holder.dateText.setText(recording.getDateText(holder.itemView.getContext(), false));
            holder.durationText.setText(recording.getKindLabel());

            holder.selectCheck.setVisibility(actionMode != null ? View.VISIBLE : View.GONE);
            holder.selectCheck.setChecked(selection.isSelected(recording));
            holder.selectCheck.setClickable(false);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecordingClicked(recording, v);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startMultiSelect(recording);
                    return true;
                }
            });
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(recording, v);
                }
            });
        }

        @Override
        public int getItemCount() {
            return selection.getFilteredCount();
        }
    }
}
