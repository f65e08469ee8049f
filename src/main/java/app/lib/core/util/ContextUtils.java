package app.lib.core.util;

import android.app.Activity;
import android.content.Context;

public class ContextUtils {

    /**
     * False for a null context and for an activity that is finishing or destroyed.
     */
    public static boolean isAvailable(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        // Any context that is not an activity, such as the application, counts as available.
        return true;
    }
}
