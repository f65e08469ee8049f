// Stand-in for com.google.android.gms.ads.rewarded.RewardedAdCallback of Google Mobile Ads 19.x (not served here).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

/**
 * Hears what happens while a rewarded ad is shown.
 */
public abstract class RewardedAdCallback {
    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public void onRewardedAdFailedToShow(AdError error) {
    }
}
