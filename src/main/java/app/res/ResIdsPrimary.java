package app.res;

/**
 * Holds one fixed int constant, primaryResId, that other code can read statically.
 */
public final class ResIdsPrimary {
    public static final int primaryResId = 0x7f05006a;
}
