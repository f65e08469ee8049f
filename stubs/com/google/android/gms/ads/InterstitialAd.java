// Stand-in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads 19.x (not served here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. No ad is served here: a load reports a failure to the listener on the main
 * looper, so the ad is never loaded and show does nothing, as the real one does when not loaded.
 */
public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, this does not throw when the ad unit is unset.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError("No ad config for " + adUnitId));
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
