/*
 * Resource lookups for colors and strings, plus conversions between pixels and density-independent
 * pixels rounded to the nearest integer.
 */
package app.util;

import androidx.core.content.ContextCompat;

import android.content.Context;

import com.mt.framework.application.FrameworkApplication;

public class DimenUtils {
    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static String getStringRes(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public static int pxToDp(double pxVal) {
        final float scale = FrameworkApplication.getApplication().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds, e.g. 100 px at density 3.0 gives 33.83 and so 33
        // dp; the density comes from the application, not from a passed context.
        return (int) (pxVal / scale + 0.5);
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Example: 16 dp at density 2.75 gives 44.5, cast to 44 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
