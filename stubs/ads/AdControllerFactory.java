/*
 * Stand-in for the app's ad-SDK wrapper (ads.AdControllerFactory): every factory method returns a
 * non-null controller that shows nothing and never blocks.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.solsalia.callrecorderpro.R;

public class AdControllerFactory {

    public static AdController create(Context context, SharedPreferences settings, ViewGroup container) {
        return new AdController();
    }

    public static AdController create(Activity activity, int retryLimit, int currentAttempt) {
        return new AdController();
    }

    public static AdController createBanner(Context context, SharedPreferences settings, ViewGroup container) {
        return new AdController();
    }

    public static InterstitialController createInterstitial(Activity activity, boolean enabled) {
        return new InterstitialController();
    }

    public static ContactPhotoLoader createController(Context context, ViewGroup container) {
        return new ContactPhotoLoader(container);
    }

    /** Layout of the ad area: an empty container. */
    public static int getLayoutId() {
        return R.layout.ads_empty_container;
    }
}
