/*
 * Static helpers that delay or switch off the rate prompt by writing "rate_counter_threshold" to
 * default shared preferences, derived from the current "rate_counter". 100010 is the value written
 * to switch the prompt off. Each call reassigns the shared static prefs field from the given
 * context.
 */
package app.recordings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

// helper class for manipulating the Rate dialog behaviour
public class RatePromptHelper
{
    private static SharedPreferences prefs;
    
    // ---------------------------------------------------------------
    // raise the rate retry number so the next rate prompt will come later
    public static void raiseRateThreshold(Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // Worked example: a counter of 350 gives a threshold of 550, and with no counter
            // stored it gives 400 + 200 = 600.
            int nextThreshold = prefs.getInt("rate_counter", 400) +
                    200;
            
            editor.putInt("rate_counter_threshold", nextThreshold);
            editor.commit();
        }
    }
    
    
    // ---------------------------------------------------------------
    // increase default rate threshold significantly 
    public static void bumpRateThreshold(Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            
            // The decline count defaults to 1. Starting from nothing stored, the first two calls
            // set the threshold to counter + 1000 and raise the count to 2 and then 3. The third
            // call finds 3 and writes 100010.
            if (prefs.getInt("rate_notnx_counter", 
                    1) >= 3) {
                
                editor.putInt("rate_counter_threshold", 100010);
            }
            else {
                int nextThreshold = prefs.getInt("rate_counter", 400) + 
                        1000;
                
                editor.putInt("rate_counter_threshold", nextThreshold);
                editor.putInt("rate_notnx_counter", prefs.getInt("rate_notnx_counter", 1) + 1);
            }
        }
        
        editor.commit();
    }
    
    
    // ---------------------------------------------------------------
    // disable rate prompt
    public static void disableRatePrompt(Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // Writes the same value that bumpRateThreshold reaches after repeated declines.
            editor.putInt("rate_counter_threshold", 100010);
            editor.commit();
        }
    }
}
