/*
 * Serializable record of one stored number, its name and its type, plus the display name and
 * formatted number found by a phone lookup. Its accessors map fields in their own way: getFilePath
 * gives the raw stored number, getPhoneNumber gives the looked-up name, and getComment gives the
 * formatted number, falling back to the raw one.
 */
package app.contact;

import java.io.Serializable;

import app.recordings.ContactInfo;

public class SpamEntry implements Serializable, ContactInfo {
    private long id;
    private String name;
    private String phoneNumber;
    private String displayLabel;
    private String formattedNumber;
    private int type;

    /**
     * Package-private, so entries are built only inside this package, as Alerts does from query
     * rows.
     */
    SpamEntry(long id, int type, String name, String phoneNumber, String name_lookup, String formattedNumber) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.displayLabel = name_lookup;
        this.formattedNumber = formattedNumber;
    }

    @Override
    public String getComment() {
        // A null or empty formatted number falls back to the raw stored number.
        if (formattedNumber != null && !formattedNumber.isEmpty())
            return this.formattedNumber;

        return phoneNumber;
    }

    @Override
    public String getFilePath() {
        return this.phoneNumber;
    }

    public int getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getPhoneNumber() {
        return this.displayLabel;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public String getName() { return this.name; }
}
