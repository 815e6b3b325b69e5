package ui.player;

/**
 * What a bookmark list (BookmarksAdapter) asks of the screen that shows it.
 */
public interface BookmarkActions {

    interface BookmarkActionsListener {
        void finishActionMode();

        void startActionMode();

        void editBookmark(int bookmarkNumber, String bookmarkComment);
    }
}
