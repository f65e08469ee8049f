package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateFormatter {

    /**
     * Whole days elapsed from the given time in milliseconds until now.
     */
    public static long toDays(long since) {
        // Truncates toward zero: 47 hours ago gives 1, and a time up to a day ahead gives 0.
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - since);
    }

    /**
     * The date and minute of the time, e.g. "2021-09-13 08:05", in the default time zone.
     */
    public static String format(long time) {
        // A new format on each call, because SimpleDateFormat must not be shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * The date and second of the time, e.g. "2021-09-13 08:05:59", in the default time zone.
     */
    public static String formatTimestamp(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }
}
