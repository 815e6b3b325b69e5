/*
 * Stand-in for the app's ad-SDK wrapper (ads.AdShowListener): told about a shown ad; the stand-in
 * never shows one.
 */
package ads;

public interface AdShowListener {
}
