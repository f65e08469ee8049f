// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd of Google Mobile Ads 19.x (not served here).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * A rewarded ad. No ad is served here: a load reports a failure on the main looper, so the ad is
 * never loaded, and show reports that it failed to show, as the real one does when not loaded.
 */
public class RewardedAd {
    private final String adUnitId;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onRewardedAdFailedToLoad(
                new LoadAdError("No ad config for " + adUnitId)));
    }

    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        callback.onRewardedAdFailedToShow(new AdError("The ad is not ready."));
    }
}
