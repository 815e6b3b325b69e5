/*
 * Forwards show and dismiss calls straight to the dialog passed in, holding the activity it was
 * built with.
 */
package app.recordings;

import android.app.Activity;
import android.app.Dialog;

public class DialogWrapper {

    private Activity activity;

    public DialogWrapper(Activity activity) {
        this.activity = activity;
    }

    public void dismissDialog(Dialog d) {
        d.dismiss();
    }

    public void showDialog(Dialog dialog) {
        dialog.show();
    }
}
