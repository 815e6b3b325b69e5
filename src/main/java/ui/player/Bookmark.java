/*
 * Value holder for a playback bookmark: the constructor fixes mode, size, index, duration and
 * title, and only the flagged marker can change afterwards through setFlagged.
 */
package ui.player;

public class Bookmark {
    private int mode;
    private long duration;
    private int size;
    private String title;
    private int index;
    /**
     * Every bookmark starts unflagged, whatever the constructor arguments.
     */
    private boolean flagged = false;


    /**
     * The argument order differs from the field order: duration comes after index and before
     * title.
     */
    public Bookmark(int mode, int size, int index, long duration, String title) {
        this.mode = mode;
        this.size = size;
        this.index = index;
        this.duration = duration;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getMode() {
        return mode;
    }

    public long getDuration() {
        return duration;
    }

    public int getSize() {
        return size;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
