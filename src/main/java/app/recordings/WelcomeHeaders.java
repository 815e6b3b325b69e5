/*
 * Stores whether each numbered welcome header is shown, as a boolean app setting keyed by header
 * number.
 */
package app.recordings;

import android.content.Context;

import com.solsalia.callrecordercore.AppSettings;

import java.util.HashMap;

public class WelcomeHeaders {

    public static final Integer HEADER_ONE = 1;

    public static final Integer HEADER_TWO = 2;

    public static final Integer HEADER_THREE = 3;
    private static HashMap<Integer, Boolean> headerCache = new HashMap<>();

    /**
     * Reads the key "welcom_header" plus the number, so header 2 reads "welcom_header2"; an unset
     * key counts as shown.
     */
    public static boolean isWelcomeHeaderShown(Context context, int header) {
        return AppSettings.getBooleanSetting(context,
                String.format("welcom_header%d", header),
                true);
    }

    public static void setWelcomeHeaderShown(Context context, int header, boolean value) {
        AppSettings.putBooleanPref(context,
                String.format("welcom_header%d", header),
                value);
    }
}
