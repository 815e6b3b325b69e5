/*
 * Stand-in for the app's ad-SDK wrapper (ads.ContactPhotoLoader, the ad shown in the player's
 * contact-photo area): it loads nothing and leaves its container as it is.
 */
package ads;

import android.view.ViewGroup;

public class ContactPhotoLoader extends AdController {

    public ContactPhotoLoader(ViewGroup container) {
    }

    public void load() {
        start();
    }
}
