package com.mt.downloader;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Robolectric never destroys the activities of earlier tests in the same JVM, and AppCompat keeps
 * them in its static list: a night-mode change would recreate them. Tests that change the mode
 * forget them first and go back to day mode after.
 */
public final class DayNight {

    /**
     * Reads AppCompat's private static field by name; if the field is not found, the test fails
     * with an AssertionError.
     */
    public static void forgetEarlierActivities() {
        try {
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Forgets the activities first so the mode reset recreates none of the leftovers.
     */
    public static void restoreDayMode() {
        forgetEarlierActivities();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
