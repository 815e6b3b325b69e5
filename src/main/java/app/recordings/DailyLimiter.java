/*
 * Grants at most one claim per calendar day by storing the day of the year in a long preference
 * under the caller's key and comparing today's day against it on each claim. On SDK versions below
 * 29 every claim is refused.
 */
package app.recordings;

import android.content.Context;

import com.solsalia.callrecordercore.AppSettings;
import device.DeviceInfo;

import java.time.LocalDate;

public class DailyLimiter {

    Context context;
    String prefKey;

    public DailyLimiter(Context context, String prefKey)
    {
        this.context = context;
        this.prefKey = prefKey;
    }

    public boolean claimDailyRun()
    {
        // Allows at most one run per calendar day, on API 29 and later

        if(DeviceInfo.getSdkVersion() < 29)
        {
            return false;
        }

        long last_run_date = AppSettings.getLongPref(context,prefKey,0L);
        LocalDate today_date = LocalDate.now();
        long day = today_date.getDayOfYear();

        if(last_run_date != day)
        {
            AppSettings.putLongPref(context,prefKey, day);
            return true;
        }

        return false;
    }

    public void reset()
    {
        // Zero lies outside the 1 to 366 day-of-year range, so on API 29 or later the next claim
        // after a reset succeeds.
        AppSettings.putLongPref(context,prefKey,0L);
    }
}
