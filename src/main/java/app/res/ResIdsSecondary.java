package app.res;

/**
 * Holds one fixed int constant, secondaryResId, that other code can read statically.
 */
public final class ResIdsSecondary {
    public static final int secondaryResId = 0x7f07008f;
}
