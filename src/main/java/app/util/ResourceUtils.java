package app.util;

public class ResourceUtils {

    /**
     * The resource id written as a decimal string (as the sample accounts store their icon);
     * 0 when the text is not a number.
     */
    public static int getResId(String value) {
        try {
            // A null value also gives 0, because parseInt throws NumberFormatException for it.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
