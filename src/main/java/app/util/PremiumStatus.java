/*
 * Reads and updates preference flags that decide whether ads apply and whether high quality is
 * available. A stored deadline, "show_quality_ad_time" in epoch milliseconds, is pushed forward by
 * updateQualityAdTime and compared with the current time by isHighQuality and shouldShowQualityAd.
 */
package app.util;

import app.proxy.AppProxyFactory;

public class PremiumStatus {
    // pushes the quality-ad deadline 6 minutes ahead, at most 5 hours from now
    public static void updateQualityAdTime(boolean isHighQuality) {
        long qualityAdTime = AppProxyFactory.getProxy().getPreferences().get("show_quality_ad_time", 0L);
        if (isHighQuality) {
            if (qualityAdTime > System.currentTimeMillis()) {
                // Example: with 4 h 58 min left, the deadline moves to 5 h 04 min ahead; after
                // that the remaining time is no longer under 5 hours, so later calls leave it
                // alone until it drops back under.
                if (qualityAdTime - System.currentTimeMillis() < (1000 * 60 * 60 * 5)) {
                    AppProxyFactory.getProxy().getPreferences().put("show_quality_ad_time", qualityAdTime + (1000 * 60 * 6));
                }
            } else {
                AppProxyFactory.getProxy().getPreferences().put("show_quality_ad_time", System.currentTimeMillis() + (1000 * 60 * 6));
            }
        } else {
            // Without high quality, a future deadline is kept and only an expired one is reset to
            // six minutes from now.
            if (System.currentTimeMillis() > qualityAdTime) {
                AppProxyFactory.getProxy().getPreferences().put("show_quality_ad_time", System.currentTimeMillis() + (1000 * 60 *6));
            }
        }
    }

    public static boolean isFirstLaunch() {
        // Zero, the default, means no first download time was stored.
        return AppProxyFactory.getProxy().getPreferences().get("first_download_time", 0L) == 0;
    }

    public static boolean isHighQuality() {
        if (PremiumStatus.isAdEligible()) {
            long qualityAdTime = AppProxyFactory.getProxy().getPreferences().get("show_quality_ad_time", 0L);
            return AppProxyFactory.getProxy().getPreferences().get("high_quality", false) && qualityAdTime > System.currentTimeMillis();
        }
        // Users who aren't ad-eligible get the stored flag, which defaults to true.
        return AppProxyFactory.getProxy().getPreferences().get("high_quality", true);
    }

    public static boolean canUseHighQuality() {
        return PremiumStatus.isFirstLaunch() || !PremiumStatus.isAdEligible() || PremiumStatus.isHighQuality();
    }

    public static boolean isAdEligible() {
        // Eligible only when none of three boolean preferences is set: the test purchase key and
        // the two config version strings from AdConfig.
        return !AppProxyFactory.getProxy().getPreferences().get("android.test.purchased", false) && !AppProxyFactory.getProxy().getPreferences().get(AdConfig.getConfigVersionOld(), false) && !AppProxyFactory.getProxy().getPreferences().get(AdConfig.getConfigVersionMid(), false);
    }

    public static boolean shouldShowQualityAd() {
        long qualityAdTime = AppProxyFactory.getProxy().getPreferences().get("show_quality_ad_time", 0L);
        // Due once the deadline has passed, but never on first launch and never for users who
        // aren't ad-eligible.
        return !PremiumStatus.isFirstLaunch() && PremiumStatus.isAdEligible() && System.currentTimeMillis() > qualityAdTime;
    }
}
