/*
 * Stand-in for the app's ad-SDK wrapper (ads.AdLoadListener): told about ad loading; the stand-in
 * never loads an ad.
 */
package ads;

public interface AdLoadListener {
    /** The ad request is over: the screen need not wait for an ad any longer. */
    void onAdLoaded();
}
