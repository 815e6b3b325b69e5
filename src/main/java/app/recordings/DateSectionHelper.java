/*
 * Works out date-section headers for a list of recordings, keyed by each entry's recording number.
 * setRecordings clears the map and walks the list once. When an entry's short locale date differs
 * from the one before it, that entry gets a label: "yesterday" for the previous day, otherwise the
 * weekday, six spaces and the date. Today's group gets no label. Each entry caches its day offset,
 * with -2 meaning not yet computed.
 */
package app.recordings;

import android.content.Context;

import com.solsalia.callrecorderpro.R;
import com.solsalia.callrecordercore.RecordingEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DateSectionHelper {
    private Context context;
    private List<RecordingEntry> recordings;
    private String lastLabel;
    private HashMap<Integer, String> sectionLabels;
    public DateSectionHelper(Context context) {
        this.context = context;
        this.sectionLabels = new HashMap<>();
        this.recordings = null;
        lastLabel = "";
    }

    /**
     * Compares yyyy/MM/dd strings for now, yesterday and inputDate. It returns 0 for today, -1 for
     * yesterday and -100 for any other day.
     */
    public static long getDayOffset(long inputDate, int daysOffset, Context context) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        String formattedToday = df.format(c.getTime());
        c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        df = new SimpleDateFormat("yyyy/MM/dd");
        String formattedYesterday = df.format(c.getTime());
        df = new SimpleDateFormat("yyyy/MM/dd");
        c = Calendar.getInstance();
        c.setTimeInMillis(inputDate);
        String formattedInputDate = df.format(c.getTime());
        if (formattedToday.compareToIgnoreCase(formattedInputDate) == 0) return 0L;
        if (formattedYesterday.compareToIgnoreCase(formattedInputDate) == 0) return -1L;
        return -100L;
    }

    private long getCachedDayOffset(RecordingEntry item) {
        if (item.getCachedDate() == -2L) {
            long dayOffset = getDayOffset(item.getDate().getTime(), 6, this.context);
            item.setCachedDate(dayOffset);
            return dayOffset;
        }
        return item.getCachedDate();
    }

    private void buildSectionLabels() {
        if (this.recordings == null) {
            this.sectionLabels.clear();
            return;
        }
        for (int i = 0; i < this.recordings.size(); i++) {
            RecordingEntry item = this.recordings.get(i);
            // At index 0 the map is cleared when the first entry is not already a key or is not
            // from today.
            if (i == 0 && (!this.sectionLabels.containsKey(item.getRecordingNumber()) || getCachedDayOffset(item) != 0L)) {
                this.sectionLabels.clear();
                this.lastLabel = "";
            }
            String formattedDate = DateFormat.getDateInstance(3, Locale.getDefault()).format(item.getDate());
            if (this.lastLabel.compareToIgnoreCase(formattedDate) != 0) {
                this.lastLabel = formattedDate;
                long dayOffset = getCachedDayOffset(item);
                // Example: a recording from two days ago is labelled with its weekday name, six
                // spaces, then its short date.
                String sectionName = -1L == dayOffset ? this.context.getResources().getString(R.string.yesterday) : String.format("%s %s %s", new SimpleDateFormat("EEEE", Locale.getDefault()).format(item.getDate()), new String(new char[6]).replace((char) 0, ' '), formattedDate);
                if (dayOffset != 0L) {
                    this.sectionLabels.put(item.getRecordingNumber(), sectionName);
                }
            }
        }
    }

    public void setRecordings(List<RecordingEntry> recordings) {
        this.sectionLabels.clear();
        this.recordings = recordings;
        this.lastLabel = "";
        buildSectionLabels();
    }

    /**
     * The map is filled by getRecordingNumber, so the argument is looked up as a recording number.
     * The result is null when no section starts there.
     */
    public String getSectionLabel(int listIndex) {
        return this.sectionLabels.get(Integer.valueOf(listIndex));
    }
}
