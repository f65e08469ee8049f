/*
 * Compares a millisecond timestamp with the current moment by formatting both with the pattern in
 * the default time zone. With "yyyy-MM-dd", any moment earlier today matches.
 */
package app.util2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static boolean isSameDate(long timestamp, String pattern) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String nowTime = sdf.format(new Date());
        String itemTime = sdf.format(date);
        return itemTime.equals(nowTime);
    }
}
