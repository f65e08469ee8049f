/*
 * Reads the display metrics from the application's resources on each call rather than caching
 * them, then converts dp to whole pixels or reports the density and the screen size from them.
 */
package app.util2;

import android.util.DisplayMetrics;

import com.mt.framework.application.FrameworkApplication;

public class DisplayUtils {

    private static DisplayMetrics getMetrics() {
        return FrameworkApplication.getApplication().getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 2.75, 10 dp gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * getMetrics().density + 0.5f);
    }

    public static float getDensity() {
        return getMetrics().density;
    }

    /**
     * Width of the screen in px.
     */
    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    /**
     * Height of the screen in px.
     */
    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }
}
