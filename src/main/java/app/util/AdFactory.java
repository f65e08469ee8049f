package app.util;

import android.content.Context;
import android.view.ViewGroup;

import app.core.feature.model.DownloadRecord;
import app.util2.log.Logger;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the banners, interstitials and rewarded ads and starts loading them; the outcome is
 * reported through AdCallback, which may be null.
 */
public class AdFactory {

    /**
     * In the downloads list every AD_ROW_INTERVAL-th row carries an ad.
     */
    private static final int AD_ROW_INTERVAL = 5;

    /**
     * Adds a banner of the given height in dp, as wide as the container, and loads it.
     */
    public static AdView createBannerAd(ViewGroup container, int dp, String unitId, AdCallback callback) {
        AdView adView = new AdView(container.getContext());
        // FULL_WIDTH takes the container's width; only the height comes from dp.
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, dp));
        adView.setAdUnitId(unitId);
        adView.setAdListener(newAdListener(callback));
        container.addView(adView);
        // Loading starts right away; the result arrives later through the listener.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static InterstitialAd createInterstitialAd(Context context, String unitId, AdCallback callback) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(newAdListener(callback));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    /**
     * The rewarded unit is AdConfig.getExitAdUnitId(). Its close is reported to the callback given
     * when it is shown, not here.
     */
    public static RewardedAd createRewardedAd(Context context, AdCallback callback) {
        // The unit id comes from AdConfig, never from the caller.
        RewardedAd rewardedAd = new RewardedAd(context, AdConfig.getExitAdUnitId());
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // With a null callback, load results are simply dropped.
                if (callback != null) {
                    callback.onLoadAdSuccess();
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError error) {
                Logger.tag("AdFactory").log("rewarded ad failed to load: " + error.getMessage());
                if (callback != null) {
                    callback.onLoadAdFail();
                }
            }
        });
        return rewardedAd;
    }

    /**
     * One flag per record, true where the row shows an ad: none for a user who is not
     * ad-eligible.
     */
    public static List<Boolean> computeAdFlags(List<DownloadRecord> records) {
        // Read once per call, so the flags match the status at that moment and must be computed
        // again after it changes.
        boolean adEligible = PremiumStatus.isAdEligible();
        List<Boolean> flags = new ArrayList<>(records.size());
        for (int i = 0; i < records.size(); i++) {
            // Indices 4, 9, 14 and so on carry ads. A list of 12 records has 2 ad rows; fewer than
            // 5 records have none.
            flags.add(adEligible && (i + 1) % AD_ROW_INTERVAL == 0);
        }
        return flags;
    }

    private static AdListener newAdListener(AdCallback callback) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                if (callback != null) {
                    callback.onLoadAdSuccess();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // Always logged, even when there is no callback.
                Logger.tag("AdFactory").log("ad failed to load: " + error.getMessage());
                if (callback != null) {
                    callback.onLoadAdFail();
                }
            }

            @Override
            public void onAdClosed() {
                if (callback != null) {
                    callback.onAdClose();
                }
            }
        };
    }

    public interface AdCallback {
        void onLoadAdSuccess();

        void onLoadAdFail();

        /**
         * Called for banners and interstitials only; a rewarded ad reports its close through the
         * callback given when it is shown.
         */
        void onAdClose();
    }
}
