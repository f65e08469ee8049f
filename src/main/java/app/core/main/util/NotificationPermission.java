package app.core.main.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the app may post notifications, and the system page where the user allows it.
 */
public class NotificationPermission {

    public static boolean isGranted(Context context) {
        // This is the app-wide switch; a single channel turned off still counts as granted.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the app's notification settings; the caller gets onActivityResult with requestCode.
     */
    public static void request(Activity activity, int requestCode) {
        Intent intent;
        // The per-app notification page exists only from Android O. Older versions open the app
        // details page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        // The settings page returns no grant result, so check isGranted again in onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }
}
