package phonecontacts;

import android.graphics.Bitmap;

/**
 * One phone entry of the device contacts: the contact's id, its name, the number and its photo
 * (null when the contact has none).
 */
public class DeviceContact {
    private long id;
    private String name = "";
    private String number = "";
    private Bitmap photo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
