// Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads 19.x (not served here).
package com.google.android.gms.ads;

/**
 * A request for one ad; built by {@link Builder}.
 */
public class AdRequest {

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
