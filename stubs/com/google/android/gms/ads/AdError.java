// Stand-in for com.google.android.gms.ads.AdError of Google Mobile Ads 19.x (not served here).
package com.google.android.gms.ads;

/**
 * Why an ad could not be loaded or shown.
 */
public class AdError {
    private final String message;

    /**
     * The SDK's AdError also carries a code and a domain.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
