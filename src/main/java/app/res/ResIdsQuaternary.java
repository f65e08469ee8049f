package app.res;

/**
 * Holds one fixed int constant, quaternaryResId, that other code can read statically.
 */
public final class ResIdsQuaternary {
    public static final int quaternaryResId = 0x7f0f0002;
}
