/*
 * Stand-in for the app's ad-SDK wrapper (ads.InterstitialController): there is never an ad to
 * show, so show() does nothing.
 */
package ads;

public class InterstitialController extends AdController {

    /** There is nothing to load, so the listener hears at once that loading is over. */
    public void setLoadListener(AdLoadListener listener) {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void setShowListener(AdShowListener listener) {
    }

    public void show() {
    }
}
