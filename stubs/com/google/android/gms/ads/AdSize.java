// Stand-in for com.google.android.gms.ads.AdSize of Google Mobile Ads 19.x (not served here).
package com.google.android.gms.ads;

/**
 * The size of a banner in dp; {@link #FULL_WIDTH} takes the width of the container.
 */
public final class AdSize {
    public static final int FULL_WIDTH = -1;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
