package app.common.downloader.util;

import android.app.Activity;

public class ActivityUtils {

    /**
     * False for a null, finishing or destroyed activity.
     */
    public static boolean isActivityAlive(Activity activity) {
        // The null check must come first, or the calls after it would throw.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
