/*
 * Value holder for a contact that implements ContactInfo. The no-argument constructor sets every
 * field to empty or 0, while the three-argument one leaves lookupKey null until setLookupKey is
 * called.
 */
package app.recordings;

public class Contact implements ContactInfo {
    private String lookupKey;
    private long id;
    private String name;
    private String number;

    public Contact() {
        number = "";
        id = 0L;
        name = "";
        lookupKey = "";
    }

    public Contact(String number, long id, String name) {
        this.number = number;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getPhoneNumber() {
        return number;
    }
    @Override
    public String getFilePath() {
        return lookupKey;
    }
    public void setLookupKey(String lookupKey) { this.lookupKey = lookupKey; }
    @Override
    public String getComment() { return getName(); }
    public void setNumber(String d) { number = d; }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
