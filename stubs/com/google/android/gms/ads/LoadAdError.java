// Stand-in for com.google.android.gms.ads.LoadAdError of Google Mobile Ads 19.x (not served here).
package com.google.android.gms.ads;

/**
 * The error a failed load reports. Without the real SDK no ad is ever served, so every load of
 * this stand-in ends in ERROR_CODE_NO_FILL.
 */
public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
