// Stand-in for com.google.android.gms.ads.rewarded.RewardItem of Google Mobile Ads 19.x (not served here).
package com.google.android.gms.ads.rewarded;

/**
 * The reward a watched rewarded ad grants (never granted here: no ad is served).
 */
public interface RewardItem {
}
