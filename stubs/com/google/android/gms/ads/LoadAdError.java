// Stand-in for com.google.android.gms.ads.LoadAdError of Google Mobile Ads 19.x (not served here).
package com.google.android.gms.ads;

/**
 * The error a failed load reports. Without the real SDK no ad is ever served, so every load of
 * this stand-in fails with it.
 */
public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
