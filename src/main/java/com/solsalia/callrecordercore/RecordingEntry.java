/*
 * Holds the metadata for one recording, such as the dialled number, file path, date, lookup key
 * and an integer state code, and derives display text from it. Contact details are fetched lazily
 * through CallRecord.queryPhoneLookup, and the resolved flag makes that lookup run only once per
 * entry. Date text is memoised in cachedDate and displayText. Contact photos are decoded, scaled
 * and stored in a static cache shared by every instance. Bookmarks are read from CallDatabase on
 * first request and then kept on the entry.
 */
package com.solsalia.callrecordercore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.recordings.BitmapLoader;
import app.recordings.CallRecord;
import app.recordings.DateSectionHelper;
import app.recordings.AudioSupport;
import ui.player.Bookmark;

public class RecordingEntry {
  /**
   * Set to -1 by the context-free constructor, and equals treats -1 as having no database number.
   */
  private int recordingNumber;
  private String number;
  private String filePath;
  private Date date;
  private int callType;
  private String lookupKey;
  /**
   * Set once resolveContactInfo finishes or markResolved is called; after that resolveContactInfo
   * returns at once.
   */
  private boolean resolved;
  private String resolvedName;
  private String prefix;
  private String relativePath;
  private long duration;
  /**
   * Changed only by advanceStatus, retreatStatus, toggleStatus, resetStatus and setState; the
   * is*Status methods test it against fixed code sets.
   */
  private int state;
  private int category = 0;
  private int kind = -1;
  private String label;
  /**
   * The first and third constructors set this to an empty string, while the second leaves it null
   * until setNote is called.
   */
  private String note;
  private int mediaKind;
  private String summary = "";
  private String origin = "";
  /**
   * Needed by loadItems to open CallDatabase, and null when the entry comes from the context-free
   * constructor.
   */
  private Context context = null;
  private List<Bookmark> items;
  private String key = null;
  private int source = -1;
  private int flags = 0;
  /**
   * Stays -1 until setPosition is called; positionSet picks the flag that loadItems passes to
   * getBookmarks.
   */
  private Integer position = -1;
  private boolean positionSet = false;
  /**
   * -2 means the day offset has not been computed yet; getDateText fills it, and the values 0 or
   * -1 select the relative date format.
   */
  private long cachedDate = -2;
  /**
   * Once this is non-empty, getDateText returns it regardless of the context or isTablet passed
   * later.
   */
  private String displayText = "";

  /**
   * The name the lists show: the contact name stored with the recording, else getDisplayName.
   */
  public static String getListName(Context cx, RecordingEntry rentry) {
    // A null note and an empty note both fall through to getDisplayName.
    String note = rentry.getNote();
    return note != null && !note.isEmpty() ? note : getDisplayName(cx, rentry);
  }

  public static String getDisplayName(Context cx, RecordingEntry rentry) {
    // Resolving first makes getName return the looked-up contact name when one exists.
    rentry.resolveDisplayName(cx);

    String name = rentry.getName();
    String lookup = rentry.getLookupKey();
    int category = rentry.getCategory();

    // Reached only when both resolvedName and lookupKey are null or empty, because getName falls
    // back to lookupKey. A null key fails isDialString and yields the settings label, while an
    // empty key matches the pattern and is returned as an empty string.
    if ( name == null || name.equals("") ) {
      if (isDialString(lookup)) {
        return lookup;
      } else {
        return AppSettings.getRecordingLabel(cx, rentry, category);
      }
    } else {
      return name;
    }
  }

  private static boolean isDialString(String str) {
    // The class accepts only digits, '#', '*' and '+', repeated; "+15551234" matches, "John" does
    // not, and an empty string matches.
    return (str != null) && (str.matches("[[0-9][#][*][+]]*"));
  }

  public static String getMetadataDir() {
    return "/.metadata";
  }

  /**
   * Keyed first by the width in dp after the 0 to 3 codes are mapped, then by lookup key.
   */
  private static Map<Integer, Map<String, Bitmap>> thumbnailCache =
      new HashMap<Integer, Map<String, Bitmap>>();

  /**
   * prefix and duration keep their defaults (null and 0) until resolveContactInfo or the setters
   * fill them.
   */
  public RecordingEntry(Context cx, int rnumber, String num, String path,
      String lookupKey,
      long date,
      int callType,
      int category,
      int kind,
      String origin,
      String key,
      int state, String relativePath, String label, int mediaKind, int source, int flags) {

    recordingNumber = rnumber;
    context = cx;
    number = num;
    filePath = path;
    this.date = new Date(date);
    this.callType = callType;
    this.lookupKey = lookupKey;
    this.category = category;
    this.kind = kind;
    this.origin = origin;
    this.key = key;

    resolved = false;
    this.state = state;
    this.relativePath = relativePath;
    this.label = label;
    this.mediaKind = mediaKind;
    this.source = source;
    this.flags = flags;

    note = "";

  }

  /**
   * callType is fixed at 1 and context stays null, so loadItems cannot be used on entries built
   * this way.
   */
  public RecordingEntry(String num, String path, String lookupKey, long date,
      int category, int kind, String origin, String key, int state,
      String relativePath, String label, int mediaKind, int source, int flags) {

    recordingNumber = -1;
    context = null;
    number = num;
    filePath = path;
    this.date = new Date(date);
    this.callType = 1;
    this.lookupKey = lookupKey;
    this.category = category;
    this.kind = kind;
    this.origin = origin;
    this.key = key;

    resolved = false;
    this.state = state;
    this.relativePath = relativePath;
    this.label = label;
    this.mediaKind = mediaKind;
    this.source = source;
    this.flags = flags;

  }

  /**
   * source stays -1, flags stays 0 and key stays null with this constructor.
   */
  public RecordingEntry(Context cx, int rnumber, String num, String path,
      String lookupKey, long date,
      int callType, String prefix, long duration,
      int category, int kind, String origin,
      int state, String relativePath, String label, int mediaKind) {

    context = cx;
    recordingNumber = rnumber;
    number = num;
    filePath = path;
    this.date = new Date(date);
    this.callType = callType;
    this.lookupKey = lookupKey;
    this.category = category;
    this.kind = kind;
    this.origin = origin;

    resolved = false;
    this.state = state;
    this.relativePath = relativePath;
    this.label = label;
    note = "";

    this.prefix = prefix;
    this.duration = duration;
    this.mediaKind = mediaKind;

  }

  /**
   * Returns null for null or empty input, an empty list when the query gives no cursor, and a
   * one-element list holding the input when contacts permission is missing or no contact matches.
   * Otherwise it returns every number that CallRecord.getPhoneNumbers gives for the lookup key of
   * the first matching contact.
   */
  public static ArrayList<String> getContactNumbers(Context cx, String number) {
    if (number == null)
      return null;

    if (number.length() == 0)
      return null;

    // without access to the contacts the number is returned as is
    if (!AudioSupport.hasContactsPermission(cx)) {
      ArrayList<String> numbers = new ArrayList<String>();
      numbers.add(number);
      return numbers;
    }

    Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(number));
    Cursor cursor = cx.getContentResolver().query(lookupUri,
        new String[] { "number", "lookup" }, null, null, null);

    if (cursor == null)
      return new ArrayList<String>();

    ArrayList<String> numbers;
    try {
      String lookup;
      // Only the first matching row is used.
      if (cursor.moveToNext()) {
        lookup = cursor.getString(cursor.getColumnIndexOrThrow("lookup"));
      } else {
        lookup = "";
      }

      if (lookup.isEmpty()) {
        numbers = new ArrayList<String>();
        numbers.add(number);
      } else {
        numbers = CallRecord.getPhoneNumbers(cx, lookup, false);
      }
    } finally {
      // The cursor is closed even if getPhoneNumbers throws.
      cursor.close();
    }

    return numbers;
  }

  public String getExtension() {
    // Without a dot the index is -1, so the whole path is returned; "/a/b.amr" gives "amr".
    int lastIndex = filePath.lastIndexOf('.');
    return filePath.substring(lastIndex+1);
  }

  private String toHex(String input) {
    // Uses the platform default charset. Each byte becomes hex with no zero padding, but ASCII
    // digits 0x30 to 0x39 always give two characters.
    byte[] nbytes = input.getBytes();
    StringBuilder sbuff = new StringBuilder();
    for ( int i = 0; i < nbytes.length; i++ ) {
      sbuff.append(Integer.toHexString(0xFF & nbytes[i]));
    }

    return sbuff.toString();
  }

  private String getTimeString() {
    return String.valueOf(date.getTime());
  }

  /**
   * Locked: 1 becomes 2, 4 becomes 5, 8 becomes 2. Unlocked: 0 becomes 6, 2 becomes 1, 3 becomes
   * 6, 5 becomes 4. Codes 6, 9 and 10 stay as they are, and any other code is left unchanged.
   */
  public void advanceStatus(boolean isLocked) {

    if (isLocked) {

      if (state == 1) {
        state = 2;
      } else if (state == 4) {
        state = 5;
      } else if (state == 8) {
        state = 2;
      }

    } else {

      if (state == 0) {
        state = 6;
      } else if (state == 2) {
        state = 1;
      } else if (state == 3) {
        state = 6;
      } else if (state == 5) {
        state = 4;
      } else if (state == 6) {
        state = 6;
      } else if (state == 9) {
        state = 9;
      } else if (state == 10) {
        state = 10;
      }

    }
  }

  /**
   * Locked: 0 becomes 5, 1 becomes 4, 2 becomes 5, 6 becomes 7. Unlocked: 4 becomes 1, 5 becomes
   * 2. All other codes are left unchanged.
   */
  public void retreatStatus(boolean isLocked) {

    if (isLocked) {

      switch ( state ) {

        case 0:
          state = 5;
          break;

        case 1:

          state = 4;
          break;

        case 2:

          state = 5;
          break;

        case 6:

          state = 7;
          break;
      }

    } else {

      if (state == 4) {
        state = 1;
      } else if (state == 5) {
        state = 2;
      }
    }
  }

  public String getParentName() {
    String[] components = filePath.split("/");

    // "/sdcard/Calls/a.amr" gives "Calls"; a path with no '/' throws
    // ArrayIndexOutOfBoundsException at index -1.
    return components[components.length - 2];
  }

  public String getFileName() {
    String[] components = filePath.split("/");

    return components[components.length - 1];
  }

  public String getShortPath() {
    String[] path = filePath.split("/");

    // "/sdcard/Calls/a.amr" gives "/Calls/a.amr".
    return String.format("/%s/%s",
        path[path.length - 2],
        path[path.length - 1]);
  }

  public String getBaseName() {
    String path = getFileName();

    // The file name must contain a dot, or substring(0, -1) throws; "a.amr" gives "a".
    return path.substring(0, path.lastIndexOf('.'));
  }

  public String getSizeText() {
    // File.length is 0 for a missing file, so that case shows "0Bytes".
    return formatFileSize(new File(filePath).length());
  }

  /**
   * Only relativePath and label are copied; every other field keeps its own value.
   */
  public void copyPathsFrom(RecordingEntry rentry) {
    relativePath = rentry.getRelativePath();
    label = rentry.getLabel();
  }

  public String getMimeType() {
    return String.format("%s/%s",
        (getExtension().equalsIgnoreCase("3GP".toLowerCase()) ? "video" : "audio"), getExtension());
  }

  public String getDateText(Context context, boolean isTablet) {

    // The day offset is computed once from DateSectionHelper with argument 6 and then reused;
    // setCachedDate can replace it.
    if(cachedDate == -2){
      cachedDate = DateSectionHelper.getDayOffset(date.getTime(), 6, context);
    }

    if (!displayText.isEmpty()) {
      return displayText;
    }

    // we need to detect if this is a low resolution device
    boolean isLowRes = false;
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int resolution = windowManager.getDefaultDisplay().getWidth();
    // A reported width of 0 is not treated as low resolution.
    if (resolution <= 320 && resolution != 0) {
      isLowRes = true;
    }

    // compare the app locale language with the device language
    String localeLang = RecordSettings.currentLocale != null ? RecordSettings.currentLocale
        .getLanguage() : "";
    String devLang = Locale.getDefault().getLanguage();

    String fullLocale = "";
    if (localeLang.length() >= 2) {
      try {
        // Keeps only the first two letters, e.g. "en".
        fullLocale = RecordSettings.currentLocale.getLanguage().substring(0, 2);
      } catch (StringIndexOutOfBoundsException e) {
        fullLocale = "";
      }
    }

    String fullLang = "";
    if (devLang.length() >= 2) {
      try {
        fullLang = Locale.getDefault().getLanguage().substring(0, 2);
      } catch (StringIndexOutOfBoundsException e) {
        fullLang = "";
      }
    }

    String dateStr = "";

    // Relative text is used only for offsets 0 or -1, on screens wider than 320 px, when the app
    // and device languages match. DateUtils is given minute resolution, a one-week transition and
    // no flags.
    if ( (cachedDate == 0 || cachedDate == -1)
        && !isLowRes && fullLocale.equals(fullLang) ) {

      dateStr = (String) DateUtils.getRelativeDateTimeString(context,
          date.getTime(),
          DateUtils.MINUTE_IN_MILLIS,
          DateUtils.WEEK_IN_MILLIS,
          0);
    } else {
      if (isTablet) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        dateStr = df.format(date);
      }

      // "kk" counts hours 1 to 24, so half past midnight prints "24:30"; SimpleDateFormat here
      // uses the default locale.
      String format = "kk:mm";
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      String timeStr = sdf.format(date.getTime());

      // Tablets get the short date, two spaces, then the time; phones get the time only.
      dateStr = isTablet ? dateStr + "  " + timeStr : timeStr;
    }

    displayText = dateStr;
    return displayText;
  }

  public String getFullDateTime() {
    // Same layout as the tablet branch of getDateText, but without its caching or relative text.
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    String dateStr = df.format(date);

    String format = "kk:mm";
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    String timeStr = sdf.format(date.getTime());

    return dateStr + "  " + timeStr;
  }

  public double square(int d) {
    // square(1024) gives 1048576.0, the divisor that turns bytes into MB.
    return Math.pow(d, 2.0);
  }

  public String formatNumber(String format, double d) {
    DecimalFormat formatter = new DecimalFormat(format);
    return formatter.format(d);
  }

  public String formatFileSize(long fileSize) {
    String format = "#.##";
    String byteVal = "Bytes";
    String kbVal = "KB";
    String mbVal = "MB";

    String sizeStr;

    // No space separates the number from the unit: 500 gives "500Bytes".
    if (fileSize < 1024)
      sizeStr = fileSize + byteVal;

    else if (fileSize < 1048576) {
      // Integer division truncates, so 2047 gives "1KB" and 2048 gives "2KB".
      fileSize = fileSize / 1024;
      sizeStr = fileSize + kbVal;
    } else if (fileSize < 1073741824L) {
      double fileSizeDouble = fileSize;
      fileSizeDouble = (fileSizeDouble / square(1024));
      // 1572864 bytes divided by 1048576.0 is 1.5, formatted as "1.5MB"; "#.##" keeps at most two
      // decimals and uses the default locale's separator.
      sizeStr = formatNumber(format, fileSizeDouble) + mbVal;
    } else
      sizeStr = "";

    return sizeStr;
  }

  public static boolean isTypeThree(int callType) {
    return callType == 3;
  }

  Uri buildUri(String title) {
    // Builds a Uri that has only a path, with no scheme or authority.
    Uri.Builder uriBuilder = new Uri.Builder();
    uriBuilder.path(title);
    Uri uri = uriBuilder.build();
    return uri;
  }

  public static Bitmap loadContactPhoto(String lookupKey, Context cx, int width) {
    // Cached and square; loadRoundedContactPhoto below passes the rounding flag with caching on.
    return RecordingEntry.loadContactPhotoWithCache(lookupKey, cx, width, true);
  }

  public static Bitmap loadRoundedContactPhoto(String lookupKey,
      Context cx, int width) {
    return RecordingEntry.decodeContactPhoto(lookupKey, cx, width, true, true);
  }

  public static Bitmap loadContactPhotoWithCache(String lookupKey,
      Context cx, int width, boolean useCache) {

    return RecordingEntry.decodeContactPhoto(lookupKey, cx, width, useCache, false);

  }

  public static Bitmap loadRoundedContactPhotoWithCache(String lookupKey,
      Context cx, int width, boolean useCache) {

    return RecordingEntry.decodeContactPhoto(lookupKey, cx, width, useCache, true);

  }

  /**
   * Width codes 0, 1, 2 and 3 map to 54, 68, 200 and 36 dp; any other value is used as dp
   * directly.
   */
  public static Bitmap decodeContactPhoto(final String lookupKey, Context cx, int width,
                                                final boolean useCache, boolean diminish) {
    if (width == 0)
      width = 54;

    if (width == 1)
      width = 68;

    if (width == 2)
      width = 200;

    if (width == 3)
      width = 36;

    Bitmap bitmap = null;

    // The per-width map is created on first use and is never replaced.
    if (!thumbnailCache.containsKey(width))
      thumbnailCache.put(width, new HashMap<String, Bitmap>());

    Map<String, Bitmap> thumbs = thumbnailCache.get(width);

    // A hit returns the stored bitmap whatever diminish is, because rounded and square bitmaps
    // share one map per width.
    if (thumbs.containsKey(lookupKey)) {
      return thumbs.get(lookupKey);
    } else {
      InputStream istream = null;
      try {
        ContentResolver resolver = cx.getContentResolver();

        Uri photoUri = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);


        istream = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                photoUri);

        // No photo gives null, which is not cached, so the next call queries the provider again.
        if (istream == null)
          return null;

        // decode the photo and scale it to the requested size in dp
        bitmap = BitmapFactory.decodeStream(istream);
        // Converts dp to px, e.g. 54 dp at density 2.0 gives 108 px. The x and y scales are set
        // separately, so a non-square photo is stretched to px by px.
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width, cx.getResources()
                        .getDisplayMetrics());

        // determine x and y scales
        float xscale = px / (float) bitmap.getWidth();
        float yscale = px / (float) bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(xscale, yscale);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);

        if(diminish){
          bitmap = BitmapLoader.toRoundBitmap(bitmap);
        }

        // With useCache false the result is not stored, though an existing entry is still returned
        // by the check above.
        if (useCache)
          thumbs.put(lookupKey, bitmap);

        return bitmap;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      } finally {
        if (istream != null) {
          try {
            istream.close();
          } catch (Exception ignored) {
          }
        }
      }
    }
  }

  @Override
  public boolean equals(Object o) {

    try {
      RecordingEntry other = (RecordingEntry) o;

      if (this.getRecordingNumber() == -1 || other.getRecordingNumber() == -1) {

        if (this.getLabel() != null && other.getLabel() != null) {
          if (this.getLabel().length() != 0 && other.getLabel().length() != 0) {
            if (this.getLabel().equals(other.getLabel()))
              return true;
          }
        }

        if (this.getFilePath().equals(other.getFilePath())) {
          return true;
        }

        return false;
      } else {
        return (this.getRecordingNumber() == other.getRecordingNumber());
      }
    } catch (Exception ex) {
      Log.e("RecordingEntry", "Failed to compare ids.", ex);
    }

    return super.equals(o);
  }

  public void resetStatus() {

    // 2 and 5 become 0, 8 becomes 6, and every other code is left unchanged.
    if (state == 2 || state == 5)
      state = 0;
    else if (state == 8)
      state = 6;

  }

  public void setPosition(int pos) {
    // Once set, loadItems passes 1 instead of 0 to getBookmarks.
    positionSet = true;
    position = pos;
  }

  /**
   * Locked: 0 and 3 become 2, 6 becomes 7. Unlocked: 1, 2 and 4 become 7; 3 and 5 become 0; 7 and
   * 8 become 6.
   */
  public void toggleStatus(boolean isLocked) {
    if (isLocked) {
      switch (state) {

        case 0:

          state = 2;
          break;

        case 3:

          state = 2;
          break;

        case 6:

          state = 7;
          break;

      }
    } else {
      switch (state) {

        case 1:
          state = 7;
          break;

        case 2:
          state = 7;
          break;

        case 3:
          state = 0;
          break;

        case 4:
          state = 7;
          break;

        case 5:
          state = 0;
          break;

        case 7:
          state = 6;
          break;

        case 8:
          state = 6;
          break;
      }
    }
  }

  public String getName() {
    // Falls back to lookupKey, which may be null, when no name has been resolved.
    if (resolvedName != null && !resolvedName.equals("")) {
      return resolvedName;
    } else {
      return lookupKey;
    }
  }

  public String getKindLabel() {
    return AppSettings.getKindLabel(kind);
  }

  public void markResolved() { resolved = true; }

  public boolean isPositionSet() { return positionSet; }

  public boolean isActiveStatus() {
    // Codes 2 and 5 also count as completed in isCompletedStatus, so the two sets overlap.
    return state == 1
        || state == 2
        || state == 4
        || state == 5
        || state == 8;
  }

  public boolean isCompletedStatus() {
    return state == 0
        || state == 11
        || state == 2
        || state == 3
        || state == 5
        || state == 6
        || state == 9
        || state == 10;
  }

  public String getParentDir() {
    // "Calls/in/a.amr" gives "/Calls/in" and "/a.amr" gives "/". A relativePath with no '/' throws
    // on substring(0, -1).
    int lastIndex = relativePath.lastIndexOf("/");

    String parentDir = relativePath.substring(0, lastIndex);

    if (!parentDir.startsWith("/")) {
      parentDir = "/" + parentDir;
    }

    return parentDir;
  }

  public String resolvePath(Context cx) {
    StringBuilder prefix = new StringBuilder();
    StringBuilder duration = new StringBuilder();

    // Returns the lookup result and discards the prefix and duration; it changes no fields.
    return CallRecord.queryPhoneLookup(cx, lookupKey, prefix, duration);
  }

  public void resolveDisplayName(Context cx) {
    resolveContactInfo(cx, null);
  }

  /**
   * The early returns leave resolved false, so a later call with a usable context tries the lookup
   * again.
   */
  public void resolveContactInfo(Context cx, Map<String, String> cache) {
    if (lookupKey == null)
      return;

    if (resolved)
      return;

    if (cx == null)
      return;

    StringBuilder prefix = new StringBuilder();
    StringBuilder duration = new StringBuilder();

    if (cx.getResources() == null)
      return;

    // queryPhoneLookup writes into the prefix and duration builders; its result must not be null,
    // because length() is called on it next.
    resolvedName = CallRecord.queryPhoneLookup(cx, lookupKey, prefix, duration);
    if (resolvedName.length() == 0) {
      this.prefix = "";

      // The caller's cache is used only when the provider lookup finds nothing.
      if (cache != null && cache.containsKey(lookupKey)) {
        resolvedName = cache.get(lookupKey);
      } else {
        if (lookupKey.length() == 0)
          resolvedName = AppSettings.getRecordingLabel(cx, this, category);
        else
          resolvedName = "";
      }

      // A failed lookup overwrites any duration set earlier with -1.
      this.duration = -1;
    } else {
      this.prefix = prefix.toString();
      // Long.parseLong throws NumberFormatException if the builder does not hold a number, for
      // example when it is empty.
      this.duration = Long.parseLong(duration.toString());
    }

    resolved = true;
  }

  public void setItems(List<Bookmark> items) {
    this.items = items;
  }

  public List<Bookmark> loadItems() {
    // Any non-null list is reused, including an empty one, so the database is read at most once
    // per entry unless setItems(null) is called.
    if (items != null) {
      return items;
    }

    CallDatabase dbHelper = new CallDatabase(context);
    dbHelper.openReadable();
    ArrayList<Bookmark> list;
    try {
      // The database is closed even if getBookmarks throws.
      list = dbHelper.getBookmarks(recordingNumber, positionSet ? 1 : 0);
    } finally {
      dbHelper.close();
    }

    setItems(list);
    return list;
  }

  public String getFilePath() { return filePath; }

  public void setLabel(String str) {
    label = str;
  }

  public int getRecordingNumber() { return recordingNumber; }

  public String getOrigin() {
    return origin;
  }

  public String getKey() {
    return key;
  }

  public String getLookupKey() {
    return lookupKey;
  }

  public String getLabel() {
    return label;
  }

  public String getRelativePath() {
    return relativePath;
  }

  public long getDuration() {
    return duration;
  }

  public Integer getPosition() {
    return position;
  }

  public int getMediaType() { return mediaKind; }

  public String getPrefix() {
    return prefix;
  }

  public boolean isVideo() { return mediaKind == 1; }

  public int getFlags() { return flags; }

  public int getState() { return state; }

  public long getCachedDate() {
    return cachedDate;
  }

  public int getCategory() { return category; }
  public String getSummary() { return summary; }

  public List<Bookmark> getItems() { return items; }
  public void setRecordingNumber(int recordingNumber) { this.recordingNumber = recordingNumber; }

  public int getCallType() { return callType; }

  public Date getDate() { return date; }

  public void setNote(String note) { this.note = note; }

  /**
   * The date's milliseconds are written as decimal digits, each turned into two hex characters;
   * millis 12 gives "/.metadata/3132".
   */
  public String getMetadataPath() {

    return getMetadataDir() + "/" + toHex(getTimeString());
  }

  public boolean isStatusThree() {
    return state == 3;
  }

  public boolean isCallTypeOne() {
    return callType == 1;
  }

  public boolean hasSourceTwo() {
    return source == 2;
  }

  public boolean isStatusFourOrFive() {
    return state == 4
        || state == 5;
  }

  public boolean hasSourceThree() {
    return source == 3;
  }

  /**
   * Setting -2 forces getDateText to recompute the offset, but text already held in displayText is
   * still returned.
   */
  public void setCachedDate(long headerDate) { this.cachedDate = headerDate; }

  public int getKind() { return kind; }

  public int getSource() { return source; }
  /**
   * Sets the code directly, without the transition tables used by the advance, retreat and toggle
   * methods.
   */
  public void setState(int state) { this.state = state; }

  public String getNote() { return note; }
  public void setLookupKey(String lookup) { lookupKey = lookup; }

  public void setOrigin(String origin) { this.origin = origin; }
  public void setRelativePath(String relativePath) { this.relativePath = relativePath; }

  public void setCallType(int callType) { this.callType = callType; }

  public void setDuration(long duration) { this.duration = duration; }

  /**
   * Does not set resolved, so a later resolveContactInfo call overwrites this name.
   */
  public void setResolvedName(String newName) { this.resolvedName = newName; }

  public void setSummary(String summary) { this.summary = summary; }
  public void setPrefix(String prefix) { this.prefix = prefix; }
  public boolean isResolved() { return resolved; }

  // Contact chosen for this recording in the contact-set picker; 0 when none.
  private long contactSetId = 0L;
  public void setContactSetId(long contactSetId) { this.contactSetId = contactSetId; }
  public long getContactSetId() { return contactSetId; }
}
