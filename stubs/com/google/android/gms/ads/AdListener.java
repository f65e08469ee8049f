// Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads 19.x (not served here).
package com.google.android.gms.ads;

/**
 * Hears the load and close events of a banner or an interstitial.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClosed() {
    }
}
