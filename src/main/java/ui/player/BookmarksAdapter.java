package ui.player;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecorderpro.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of the bookmarks of one recording (the entry's items). A tap plays from the bookmark's
 * time, a long press starts selecting rows (for Delete / Select all), the edit button renames it.
 * The flagged bookmark (the latest added) is shown in bold.
 */
public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.BookmarkHolder> {

    private final List<Bookmark> bookmarks;
    private final int layoutId;
    private final BookmarkActions.BookmarkActionsListener listener;
    private final Activity activity;
    private final Set<Bookmark> selected = new LinkedHashSet<>();

    public BookmarksAdapter(RecordingEntry entry, int layoutId, BookmarkActions.BookmarkActionsListener listener, Activity activity) {
        List<Bookmark> items = entry.getItems();
        this.bookmarks = items != null ? items : new ArrayList<Bookmark>();
        this.layoutId = layoutId;
        this.listener = listener;
        this.activity = activity;
    }

    static class BookmarkHolder extends RecyclerView.ViewHolder {
        final TextView timeView;
        final TextView commentView;
        final View editButton;

        BookmarkHolder(View view) {
            super(view);
            timeView = view.findViewById(R.id.bookmarkTime);
            commentView = view.findViewById(R.id.bookmarkComment);
            editButton = view.findViewById(R.id.bookmarkEditButton);
        }
    }

    @Override
    public BookmarkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookmarkHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(BookmarkHolder holder, int position) {
        final Bookmark bookmark = bookmarks.get(position);
        holder.timeView.setText(AppSettings.formatDurationHms(bookmark.getDuration()));
        holder.commentView.setText(bookmark.getTitle());
        holder.commentView.setTypeface(null, bookmark.isFlagged() ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(selected.contains(bookmark)
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.bookmark_selected_row) : Color.TRANSPARENT);

        holder.itemView.setOnClickListener(v -> {
            if (!selected.isEmpty()) {
                toggle(bookmark);
            } else if (activity instanceof PlayerHost) {
                ((PlayerHost) activity).setPlaybackPosition((int) (bookmark.getDuration() / 1000));
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (selected.isEmpty()) {
                listener.startActionMode();
            }
            toggle(bookmark);
            return true;
        });
        holder.editButton.setOnClickListener(v ->
                listener.editBookmark(bookmark.getMode(), bookmark.getTitle() == null ? "" : bookmark.getTitle()));
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    private void toggle(Bookmark bookmark) {
        if (!selected.remove(bookmark)) {
            selected.add(bookmark);
        }
        notifyDataSetChanged();
        if (selected.isEmpty()) {
            listener.finishActionMode();
        }
    }

    public List<Bookmark> getSelectedBookmarks() {
        return new ArrayList<>(selected);
    }

    public void selectAll() {
        selected.addAll(bookmarks);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }
}
