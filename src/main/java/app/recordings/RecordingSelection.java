/*
 * Tracks a list of recordings, the subset that matches a text filter, and the selected entries
 * within that subset. It also counts the selected entries whose isActiveStatus is true. Positions
 * passed to the getters and selection setters index the filtered list. Changing the list or the
 * filter runs applyFilter again, which rebuilds the filtered list and drops selections that no
 * longer match.
 */
package app.recordings;

import com.solsalia.callrecordercore.RecordingEntry;

import java.util.ArrayList;
import java.util.List;

public class RecordingSelection {
    private ArrayList<RecordingEntry> recordings = new ArrayList<>();
    private ArrayList<RecordingEntry> selectedRecordings = new ArrayList<>();
    private ArrayList<RecordingEntry> filteredRecordings = new ArrayList<>();
    private String filterText = "";
    private int selectedPlayableCount;

    /**
     * Matches the filter as a case-insensitive substring of the note, lookup key or origin; an
     * empty filter matches every entry. A selection carries over only for entries still visible,
     * and the playable count is recomputed from those. Example: the filter "ann" keeps an entry
     * noted "Anna", and keeps it selected if it was.
     */
    private void applyFilter() {
        ArrayList<RecordingEntry> oldSelection = selectedRecordings;
        selectedRecordings = new ArrayList<>();
        selectedPlayableCount = 0;
        ArrayList<RecordingEntry> newFiltered = new ArrayList<>();
        if (recordings != null) {
            for (RecordingEntry recording : recordings) {
                if (recording.getNote().toLowerCase().contains(filterText.toLowerCase())
                        || recording.getLookupKey().toLowerCase().contains(filterText.toLowerCase())
                        || recording.getOrigin().toLowerCase().contains(filterText.toLowerCase())) {
                    newFiltered.add(recording);
                    if (oldSelection.contains(recording)) {
                        selectedRecordings.add(recording);
                        if (recording.isActiveStatus()) {
                            ++selectedPlayableCount;
                        }
                    }
                }
            }
        }
        filteredRecordings = newFiltered;
    }

    public void clearSelection() {
        selectedRecordings.clear();
        selectedPlayableCount = 0;
    }

    /**
     * A null entry at the position counts as selected.
     */
    public boolean isPositionSelected(int position) {
        RecordingEntry entry = filteredRecordings.get(position);
        return entry == null || selectedRecordings.contains(entry);
    }

    /**
     * Selects only the filtered entries, never the hidden ones.
     */
    public void selectAll() {
        selectedRecordings.clear();
        selectedPlayableCount = 0;
        selectedRecordings.addAll(filteredRecordings);

        for (RecordingEntry entry : filteredRecordings) {
            if (entry.isActiveStatus()) {
                ++selectedPlayableCount;
            }
        }
    }

    public void setRecordings(ArrayList<RecordingEntry> recordings) {
        this.recordings = recordings;
        applyFilter();
    }

    /**
     * Returns whether the filter changed; unchanged text skips filtering again and keeps the
     * selection as it is.
     */
    public boolean setFilterText(CharSequence newText) {
        String filter = newText.toString();
        if (!filterText.equals(filter)) {
            filterText = filter;
            applyFilter();
            return true;
        }
        return false;
    }

    public void setPositionSelected(int id, boolean checked) {
        RecordingEntry recordingEntry = filteredRecordings.get(id);
        // Checking the current state first keeps selectedPlayableCount from being counted twice
        // when nothing changes.
        if (checked && !isPositionSelected(id)) {
            selectedRecordings.add(recordingEntry);
            if (recordingEntry.isActiveStatus()) {
                ++selectedPlayableCount;
            }
        } else if (!checked && isPositionSelected(id)) {
            selectedRecordings.remove(recordingEntry);
            if (recordingEntry.isActiveStatus()) {
                --selectedPlayableCount;
            }
        }
    }

    public void toggleSelection(RecordingEntry recordingEntry) {
        if (selectedRecordings.contains(recordingEntry)) {
            selectedRecordings.remove(recordingEntry);
            if (recordingEntry.isActiveStatus()) {
                --selectedPlayableCount;
            }
        } else {
            selectedRecordings.add(recordingEntry);
            if (recordingEntry.isActiveStatus()) {
                ++selectedPlayableCount;
            }
        }
    }

    public RecordingEntry getRecording(int id) {
        return filteredRecordings.get(id);
    }

    public int getFilteredCount() {
        return filteredRecordings.size();
    }

    /**
     * Returns a copy, so a caller can change it without touching the selection.
     */
    public List<RecordingEntry> getSelectedRecordings() {
        return new ArrayList<>(selectedRecordings);
    }

    public int getSelectedCount() {
        return selectedRecordings.size();
    }

    public boolean hasSelectedPlayable() {
        return selectedPlayableCount > 0;
    }

    public boolean hasNoRecordings() {
        return recordings == null || recordings.isEmpty();
    }

    public boolean isSelected(RecordingEntry guid) {
        return selectedRecordings.contains(guid);
    }

    /**
     * Returns the live list, which applyFilter replaces rather than edits.
     */
    public List<RecordingEntry> getFilteredRecordings() {
        return filteredRecordings;
    }
}
