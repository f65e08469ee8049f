/*
 * Wraps the debug, info and verbose calls of android.util.Log under a fixed tag per instance, with
 * a static debug call that takes its tag each time.
 */
package app.util2.log;

import android.util.Log;

/**
 * Tagged debug log over android.util.Log.
 */
public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public static void log(String tag, String msg) {
        // String.valueOf makes a null message log as the text "null" instead of reaching Log with
        // null.
        Log.d(tag, String.valueOf(msg));
    }

    public void log(String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void verbose(String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
