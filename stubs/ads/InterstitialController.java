/*
 * Stand-in for the app's ad-SDK wrapper (ads.InterstitialController): there is never an ad to
 * show, so show() does nothing and the listeners are only kept.
 */
package ads;

public class InterstitialController extends AdController {

    private AdLoadListener loadListener;
    private AdShowListener showListener;

    /** There is nothing to load, so the listener hears at once that loading is over. */
    public void setLoadListener(AdLoadListener listener) {
        loadListener = listener;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void setShowListener(AdShowListener listener) {
        showListener = listener;
    }

    public void show() {
    }
}
