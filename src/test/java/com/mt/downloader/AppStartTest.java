/*
 * Starts the app as the system does: Robolectric creates the configured application, whose
 * onCreate sets up the shared singletons, the database session, the preference store and the night
 * mode, and each test then launches MainActivity from the package's launch intent. The first test
 * checks those services and the default day-mode screen. The second swaps in NightApplication so
 * the theme preference is already saved when the application's setup runs. Night mode is a static
 * of AppCompatDelegate shared by every test in the JVM, so the @After step resets it after each
 * test.
 */
package com.mt.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import app.proxy.AppProxyFactory;
import app.ui.common.Toaster;

import com.fbtake.downloader.R;
import com.mt.framework.application.FrameworkApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 1: the app starts as Android starts it, InsApplication first, then the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The application of a device where night mode was chosen before: the preference is on disk
     * when the process starts.
     */
    public static class NightApplication extends InsApplication {
        @Override
        public void onCreate() {
            // commit writes the preference synchronously, so the value is stored before
            // super.onCreate runs; the file name and key are the same ones the app's preference
            // store uses elsewhere in these tests.
            getSharedPreferences("pref_ins_download", Context.MODE_PRIVATE).edit()
                    .putBoolean("theme_night", true).commit();
            // Cleared before super.onCreate, because setting night mode there would otherwise
            // recreate activities left over from earlier tests.
            DayNight.forgetEarlierActivities();
            super.onCreate();
        }
    }

    @After
    public void restoreDayMode() {
        // Later tests in the same JVM expect MODE_NIGHT_NO as their starting mode.
        DayNight.restoreDayMode();
    }

    @Test
    public void startSetsUpServicesAndShowsMainScreen() {
        InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();
        // The main process ran the whole setup.
        assertSame(app, InsApplication.getInsApplication());
        assertSame(app, FrameworkApplication.getApplication());
        assertNotNull(Toaster.getInstance());
        // A count of zero shows the database session opened and a fresh application starts with no
        // saved items.
        assertEquals(0, app.getDaoSession().getInsBeanDao().count());
        // Written through the proxy's store and read back from the named SharedPreferences file,
        // which shows that the store is backed by "pref_ins_download".
        AppProxyFactory.getProxy().getPreferences().put("download_task", "[]");
        assertEquals("[]", app.getSharedPreferences("pref_ins_download", Context.MODE_PRIVATE)
                .getString("download_task", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        MainActivity activity = launch(app);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_home_header).getVisibility());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Two pages, home and downloads, with home selected at start.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    @Config(application = NightApplication.class)
    public void startTakesNightModeFromPreferences() {
        MainActivity activity = launch(RuntimeEnvironment.getApplication());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    private static MainActivity launch(Application app) {
        // The manifest's launch intent is used so the activity receives the same intent a launcher
        // start would give it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the tasks posted during setup before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the activity finished itself while starting.
        assertTrue(!activity.isFinishing());
        return activity;
    }
}
