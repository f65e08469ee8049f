package com.mt.framework.application;

import android.app.Application;

import app.ui.common.Toaster;

/**
 * Base application of the framework: keeps the application instance for code without a context
 * and sets up the process-wide toast helper.
 */
public class FrameworkApplication extends Application {

    /**
     * Debug flag; subclasses set it before calling super.onCreate().
     */
    public static boolean isDebug;

    /**
     * Null until the application's onCreate has run.
     */
    private static Application sApplication;

    @Override
    public void onCreate() {
        // Called first so the platform's setup of the application is done before the fields are
        // set.
        super.onCreate();
        // Set here, in every process, because subclasses may return early in other processes.
        sApplication = this;
        // onCreate runs on the main thread, so the toast handler binds to the main looper.
        Toaster.init(this);
    }

    /**
     * Returns null if called before the application's onCreate.
     */
    public static Application getApplication() {
        return sApplication;
    }

    /**
     * This app registers no filter screen.
     */
    public static boolean isHasFilter() {
        return false;
    }
}
