package app.util2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mt.framework.application.FrameworkApplication;

/**
 * Facts about the device and this app, as the crash log and the settings screen show them.
 */
public class DeviceInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The versionName of this app; empty if it cannot be read.
     */
    public static String getVersionName() {
        Context context = FrameworkApplication.getApplication();
        try {
            // Flags 0 asks for no extra package data. The app's own package exists while it runs,
            // so the catch only meets the checked exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
