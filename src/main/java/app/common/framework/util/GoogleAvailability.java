/*
 * Tells whether the Play Store package is installed by looking it up through the application's
 * package manager.
 */
package app.common.framework.util;

import android.content.pm.PackageManager;

import com.mt.framework.application.FrameworkApplication;

public class GoogleAvailability {

    /**
     * Whether Google Play (com.android.vending) is installed on the device.
     */
    public static boolean isAvailable() {
        try {
            // Flags 0 asks for no extra details, because only the lookup's success matters.
            FrameworkApplication.getApplication().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
